/*
 * Holds one vehicle dispatch record as mutable fields that default to empty strings or zero. It
 * also holds a dispatch-status enum whose string codes map back to entries through getType. A
 * member function copies another record's fields into this one.
 */
package jp.co.zalvetia.smart.Main.model.database

class TaxiInfoDto {

    var lstNum = 0

    var carStatus: TaxiInfoDto.CarStatus? = null

    var odrInfoNo = ""

    var companyCd = ""

    var odrNo = ""

    var carNo = ""

    var arrvYMD = ""

    var arrvYMDToDisp = ""

    var carTyp = ""

    var fleetNo = ""

    var carTel = ""


    /**
     * This is an ordinary member function, not a constructor. It overwrites each field of this
     * instance with the value from dto, and carStatus ends up pointing at the same enum entry.
     */
    fun TaxiInfoDto(dto: TaxiInfoDto) {
        this@TaxiInfoDto.odrInfoNo = dto.odrInfoNo
        this@TaxiInfoDto.companyCd = dto.companyCd
        this@TaxiInfoDto.lstNum = dto.lstNum
        this@TaxiInfoDto.odrNo = dto.odrNo
        this@TaxiInfoDto.carNo = dto.carNo
        this@TaxiInfoDto.arrvYMD = dto.arrvYMD
        this@TaxiInfoDto.arrvYMDToDisp = dto.arrvYMDToDisp
        this@TaxiInfoDto.carTyp = dto.carTyp
        this@TaxiInfoDto.carStatus = dto.carStatus
        this@TaxiInfoDto.fleetNo = dto.fleetNo
        this@TaxiInfoDto.carTel = dto.carTel
    }

    fun TaxiInfoDto() {}

    /** 配車状況  */
    enum class CarStatus(val value: String) {

        /**  受付  */
        Pending("1"),

        /**  待機  */
        Waiting("2"),

        /**  配車  */
        Dispatching("3"),

        /**  到着  */
        Arrived("4"),

        /**  乗車  */
        Ridden("5"),

        /**  キャンセル  */
        Cancelled("6"),

        /**  予約中  */
        Reserved("7"),

        /**  代替  */
        Substituted("9");

        companion object {
            /**
             * Scans the entries in declaration order and returns the first whose code equals id.
             * An id that matches no code, such as "8", returns null.
             */
            fun getType(id: String): CarStatus? {
                for (type in entries) {
                    if (type.value == id) {
                        return type
                    }
                }
                return null
            }
        }
    }
}
