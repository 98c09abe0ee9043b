/*
 * Holds one order: pickup and destination, schedule strings, charter options and fare amounts.
 * Status, mode and charter driver type are stored as enums, and each enum's getType turns a raw
 * code back into a constant or gives null. The charter driver type is stored as an Int in a
 * private field, and a public property turns it into the enum and back. The member function
 * OrderDto(dto) copies another instance's values into this one field by field. It uses the public
 * properties, so the charter driver type passes through that conversion.
 */
package jp.co.zalvetia.smart.Main.model.database

class OrderDto {
    var OdrInfoNo : String = ""                  //   予約番号
    var CompanyCd : String = ""                  //   会社コード
    var OdrNo : String = ""                      //   web予約番号
    var SyncKbn : String = ""                     //   同期済み区分
    var ProcStatus : String = ""                  //   処理状態
    var OrderStatusKbn : OrderStatus? = null          //   注文状態区分
    var OdrYMD : String = ""                     //   注文日
    var OdrYMDToDisp : String = ""               //   表示用注文日
    var PickUpAddr : String = ""                 //   出発地の住所
    var PickUpLat : Double = 0.0                    //   出発地緯度
    var PickUpLong : Double = 0.0                   //   出発地経度
    var TaxiCnt : Int = 0                    //   車台数
    var Tuke : String = ""                       //   同行者名
    var DestAddr : String = ""                   //   目的地住所
    var DestLat : Double = 0.0                      //   目的地緯度
    var DestLong : Double = 0.0                     //   目的地経度
    var ReserveYMD : String = ""                   //   配車時間日
    var ReserTranYMD :  String = ""              //   予約登録変更日
    var CarTyp : String = ""                       //   カータイプ
    var DriverTyp : String = ""                    //   ドライバータイプ
    var Memo : String = ""                       //   要望
    var orderMode: OrderMode? = null
    var OdrCode : String = ""                    //   自社側予約番号
    var CompanyTel : String = ""                 //   問合せ先電話番号
    var Tacpo : String = ""                      //   担当者用
    var SurveyKbn : String = "0"                    //   アンケート区分
    var PayNum : String = ""                      //   支払い回数
    var luggage: Int? = null                       // 荷物個数
    var flightNumber: String = ""                       // 便名
    /**
     * Java callers see this getter as isFromAirport() instead of getFromAirport().
     */
    @get:JvmName("isFromAirport")
    var fromAirport: Boolean? = null            // 空港からか
    var ReserEndYMD : String = ""                // 貸切の利用終了日
    /**
     * Starts at 0, so driverTypeForCharter reads NotSpecified until it is set.
     */
    private var mDriverTypeForCharter: Int = DriverTypeOfCharter.NotSpecified.value        // 貸切用のドライバータイプ
    private var mTouristSpotForCharter : String = ""             // 貸切用の観光地
    var passengers: Int? = null             // 貸切用の乗車人数
    var useMeetService: String = ""       // 貸切用のミートサービス
    var usePredeterminedFare: Boolean? = null   // 貸切用の予定運賃使うか
    var route: String = ""                 // 貸切用のルート
    var totalFare: Int? = null                     // 乗車中
    var pickupFee: Int? = null                     // 空車中現在地迎料金
    var reservedFee: Int? = null                     // 空車中予約料金
    var fare: Int? = null                     // 乗車中
    var useTollRoad: Boolean? = null            // 乗車中

    enum class OrderStatus(val value: String) {
        Pending("1"),
        Waiting("2"),
        Dispatching("3"),
        Arrived("4"),
        Ridden("5"),
        Cancelled("6"),
        PartiallyDispatching("7"),
        Reserved("8"),
        Substituted("9");

        companion object {
            /**
             * Looks up the constant by its string code, for example "5" gives Ridden. An unknown
             * code such as "0" or "" gives null.
             */
            fun getType(id: String): OrderStatus? {
                return values().find { it.value == id }
            }
        }
    }

    enum class OrderMode(val value: String) {
        DetailOrder("2"),
        FavoriteOrder("3"),
        RepeatedOrder("4"),
        FixedOrder("5"),
        CharteredOrder("6"),
        GolfPack("7"),
        OtherCharter("8");

        companion object {
            /**
             * Codes begin at "2"; any code with no constant, for example "1", gives null.
             */
            fun getType(id: String): OrderMode? {
                return values().find { it.value == id }
            }
        }
    }

    /**
     * These constants are keyed by Int, not by String, because the value is kept in the Int field
     * mDriverTypeForCharter.
     */
    enum class DriverTypeOfCharter(val value: Int) {
        NotSpecified(0),
        EnglishDriver(1),
        JapaneseDriver(2),
        JapaneseDriverWithGuide(3);

        companion object{
            /**
             * Gives null for any Int outside 0..3.
             */
            fun getType(id: Int): DriverTypeOfCharter? { return values().find { it.value == id }
            }}
    }

    /**
     * This is a member function, not a constructor. It runs on an existing instance and overwrites
     * all of its properties with dto's values. The properties are assigned one by one, so a
     * property added later must be added here too, or it will not be copied.
     */
    fun OrderDto(dto: OrderDto){
        OdrInfoNo  = dto.OdrInfoNo
        CompanyCd  = dto.CompanyCd
        OdrNo  = dto.OdrNo
        SyncKbn  = dto.SyncKbn
        ProcStatus  = dto.ProcStatus
        OrderStatusKbn  = dto.OrderStatusKbn
        OdrYMD  = dto.OdrYMD
        OdrYMDToDisp  = dto.OdrYMDToDisp
        PickUpAddr  = dto.PickUpAddr
        PickUpLat  = dto.PickUpLat
        PickUpLong  = dto.PickUpLong
        TaxiCnt  = dto.TaxiCnt
        Tuke  = dto.Tuke
        DestAddr  = dto.DestAddr
        DestLat  = dto.DestLat
        DestLong  = dto.DestLong
        ReserveYMD  = dto.ReserveYMD
        ReserTranYMD  = dto.ReserTranYMD
        CarTyp  = dto.CarTyp
        DriverTyp  = dto.DriverTyp
        Memo  = dto.Memo
        orderMode  = dto.orderMode
        OdrCode  = dto.OdrCode
        CompanyTel  = dto.CompanyTel
        Tacpo  = dto.Tacpo
        SurveyKbn  = dto.SurveyKbn
        PayNum  = dto.PayNum
        luggage  = dto.luggage
        flightNumber  = dto.flightNumber
        fromAirport  = dto.fromAirport
        ReserEndYMD  = dto.ReserEndYMD
        // This goes through the getter and setter: dto's stored Int becomes an enum and then an
        // Int again. If that Int matches no constant, the getter gives null and the setter's !!
        // throws NullPointerException.
        driverTypeForCharter  = dto.driverTypeForCharter
        touristSpotForCharter  = dto.touristSpotForCharter
        passengers  = dto.passengers
        useMeetService  = dto.useMeetService
        usePredeterminedFare = dto.usePredeterminedFare
        route  = dto.route
        totalFare  = dto.totalFare
        pickupFee  = dto.pickupFee
        reservedFee  = dto.reservedFee
        fare  = dto.fare
        useTollRoad  = dto.useTollRoad
    }

    /**
     * The getter converts the stored Int on every read, for example 3 gives
     * JapaneseDriverWithGuide. The setter stores value.value and throws NullPointerException when
     * it is given null.
     */
    var driverTypeForCharter: DriverTypeOfCharter?
        get() {return DriverTypeOfCharter.getType(mDriverTypeForCharter)}
        set(value){ mDriverTypeForCharter = value!!.value}

    /**
     * Reads and writes mTouristSpotForCharter directly, with no conversion.
     */
    var touristSpotForCharter: String
        get() {return mTouristSpotForCharter}
        set(value){ mTouristSpotForCharter = value}

    fun OrderDto() {}

}
