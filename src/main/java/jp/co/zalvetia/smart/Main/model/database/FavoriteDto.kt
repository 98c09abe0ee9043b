/*
 * Holds a saved pickup and destination pair, with coordinates, car count and type settings, all as
 * mutable fields. The copy constructor makes a new object by copying each field from another one.
 * Most fields are nullable, so null values are copied as they are.
 */
package jp.co.zalvetia.smart.Main.model.database

class FavoriteDto {
    var createDt:String? = ""                 //  登録日
    var listNum:Int = 0
    var pickupAddr:String? = ""               //  出発地住所
    var pickupLat:Double? = 0.0                    //  LAT
    var pickupLong:Double? = 0.0                    //  LONG
    var taxiCnt:Int = 0                        //  車台数
    var tuke:String? = ""
    var destAddr:String? = ""                 //  目的地住所
    var destLat:Double? = 0.0                 //  LAT
    var destLong:Double? = 0.0                //  LONG
    var favName:String? = ""                  //  お気に入り名称
    var carTyp:String? = ""                   //  CARTYP
    var driverTyp:String? = ""                //  DRIVERTYP

    /**
     * The no-argument constructor sets every field to its default. The copy constructor calls it
     * through this() before it overwrites each field.
     */
    constructor()

    // copy constructor
    constructor(dto:FavoriteDto) : this() {
        this.createDt = dto.createDt             //  登録日
        this.listNum = dto.listNum
        this.pickupAddr = dto.pickupAddr          //  出発地住所
        this.pickupLat = dto.pickupLat            //  LAT
        this.pickupLong = dto.pickupLong           //  LONG
        this.taxiCnt = dto.taxiCnt              //  車台数
        this.tuke = dto.tuke
        this.destAddr = dto.destAddr             //  目的地住所
        this.destLat = dto.destLat              //  LAT
        this.destLong = dto.destLong             //  LONG
        this.favName = dto.favName             //  FAVNAME
        this.carTyp = dto.carTyp              //  CARTYP
        this.driverTyp = dto.driverTyp           //  DRIVERTYP
    }
}
