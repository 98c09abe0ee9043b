/*
 * Holds the JSON result of the taxi booking history detail request as a tree of mutable
 * Jackson-bound beans. GetHireOrderingHistoryDetailResult wraps an optional response, which
 * carries one Order plus ViewInformation. Order in turn nests the passenger, car type, dispatched
 * cars, departure, destination, transit points and the optional model-course, golf-pack and
 * original-route plans. Jackson builds each nested class with its no-argument constructor and then
 * fills properties by name, so every property has a default and any field the JSON omits keeps it.
 * Non-null numbers default to -1 and strings to the empty string, while nullable fields default to
 * null. Every annotated class ignores JSON keys it does not declare.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 *
 * タクシー予約履歴詳細取得の返り値
 *
 * 処理内容
 * ユーザーのタクシー予約履歴詳細を取得します。
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GetHireOrderingHistoryDetailResult : CommonArgs.ResponseArgs() {
    /**
     * Stays null when the JSON has no response key, so readers must null-check it before reaching
     * order or viewInformation.
     */
    var response: GetHireOrderingHistoryDetailResponse? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetHireOrderingHistoryDetailResponse {
        // 受注予約結果
        var orderResult: Boolean? = null

        // キャンセル結果
        var cancelResult: Int? = null

        // オーダー情報
        var order: Order = Order()

        /**
         * As with order above, a missing key leaves a default-constructed instance here instead of
         * null, so neither order nor viewInformation needs a null check.
         */
        var viewInformation: ViewInformation = ViewInformation()
    }

    /**
     * Mixes two conventions for missing values: core fields use -1 or the empty string, while
     * later optional fields such as card details and the three plan orders are nullable. cars
     * defaults to an empty list, but transitPoints and otherFees default to null and must be
     * null-checked before iterating.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Order {
        // タクシー予約受注ID
        var orderId: String = ""

        // 会社コード
        var taxiCompanyCode: String = ""

        // 会社名
        var taxiCompanyName: String = ""

        // データ登録区分
        var orderType: Int = -1

        // 申込者名
        var applierName: String = ""

        // 乗車者情報
        var passenger: Passenger = Passenger()

        // 車種
        var carType: CarType = CarType()

        // 配車台数
        var numberCars: Int = -1

        // 予約日時
        var orderAt: String = ""

        // 予約状況
        var displayOrderStatus: Int = -1

        // 配車希望日時
        var reserveDatetime: String = ""

        // 終了日時
        var endDatetime: String = ""

        // 運賃種別
        var fareType: Int = -1

        // 概算運賃
        var estimateFare: Int = -1

        // 認証アカウントID
        var authAccountId: String? = null

        // 配車されたタクシー情報
        var cars: ArrayList<Cars> = arrayListOf()

        /**
         * Departure and destination default to empty LocationSet instances whose address strings
         * are empty, not null.
         */
        var departure: LocationSet = LocationSet()

        var destination: LocationSet = LocationSet()

        // 経由地情報
        var transitPoints: ArrayList<LocationSet>? = null

        var languageCode: String = ""

        // 希望ドライバーコード
        var desiredDriverCode: String? = null

        // 備考
        var remarks: String? = null
        // 希望ドライバー評価
        var desiredDriverRating: Int? = null
        // 希望支払方法
        var desiredPaymentMethod: Int? = null

        //カード情報
        var creditCardEndNumber: String? = null
        var cardExp: String? = null
        var creditPaymentNo: String? = null
        var paymentFare: Int? = null
        var hireSystemOrderNo: String? = null
        var orderUpdatedAt: String? = null
        // 到着可能時間
        var ensureMinute: Int? = null
        var orderStatus: Int? = null
        // タクシーモデルコースオーダー
        var hireModelCourseOrder: HireModelCourseOrder? = null
        // タクシーゴルフパックオーダー
        var hireGolfPackOrder: HireGolfPackOrder? = null
        // タクシーオリジナルルートオーダー
        var hireOriginalRouteOrder: HireOriginalRouteOrder? = null
        /**
         * Defaults to false and is mutable, so it can hold a value set after parsing as well as
         * one read from JSON.
         */
        var isChecked: Boolean = false
        var otherFees: ArrayList<OtherFees>? = null
    }

    /**
     * Only englishName, numberLaggage and gender are nullable; numberPassenger falls back to -1
     * and the text fields to empty strings.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Passenger {
        var passengerName: String = ""
        var kanjiName: String = ""
        var englishName: String? = null
        var tel1: String = ""
        var tel2: String = ""
        var phoneCountryCode: String = ""
        var numberLaggage: Int? = null
        var email: String = ""
        var numberPassenger: Int = -1
        var gender: Int? = null
    }

    /**
     * Used by Order.carType; inside Cars the name CarType resolves to the smaller nested
     * Cars.CarType instead, because the nested declaration shadows this one there.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class CarType {
        var imageUrl: String? = null

        // 車種ID
        var hireCarTypeId: Int = -1

        // 車種名
        var hireCarTypeName: String = ""

        // 車種グレードID
        var hireCarTypeGradeId: Int? = null

        // 車種グレード名
        var hireCarTypeGradeName: String? = null

        // 最大乗車人数
        var maxPassengersCapacity: Int = -1

        // 最大積載量
        var maxLuggareCapacity: Int = -1
        var priceOrverwriteText: String? = null
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class OtherFees {
        var displayFeeName: String = ""
        var fee: Int? = null
    }

    /**
     * Each element of Order.cars describes one dispatched taxi. car is null when no vehicle record
     * is supplied, and carType here is the nested Cars.CarType, which holds only a display name.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Cars {
        // タクシー配車情報
        var car: Car? = null

        // 配車するタクシーの車種
        var carType: CarType = CarType()

        // 配車するタクシーの電話番号
        var carTel: String? = null
        // 配車車種
        class CarType {
            var displayName: String = ""
        }
    }

    /**
     * carPoint is nullable, so a car without a position leaves it null, while companyCode and
     * timeStamp fall back to empty strings.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Car {
        var plateNoBottom: String? = null
        var plateNoUpper: String? = null
        var carPoint: Location? = null
        var companyCode: String = ""
        var carStatus: Int? = null
        var directionDegree: Int? = null
        var radioNo: String? = null
        var timeStamp: String = ""
    }

    /**
     * Implements Serializable, so Java serialization of an instance also writes locationPoint and
     * succeeds only if Location is serializable too. This type is used for departure, destination,
     * transit points and route spots.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class LocationSet: Serializable {
        var displayAddress: String = ""
        var address: String = ""
        var locationPoint: Location = Location()
        var isLandmark: Boolean = false
        var landmarkId: Int? = null
        var memo: String? = null
    }

    /**
     * Same shape as LocationSet except that displayAddress and address are nullable, so an absent
     * golf course address reads as null rather than an empty string.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class GolfLocationSet: Serializable {
        var displayAddress: String? = null
        var address: String? = null
        var locationPoint: Location = Location()
        var isLandmark: Boolean = false
        var landmarkId: Int? = null
        var memo: String? = null
    }

    /**
     * toGolfCourseTransitPoints is null, not an empty list, when absent; numberGolfbag is -1 when
     * the count is missing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class HireGolfPackOrder {
        //ゴルフ場
        var golfCourse: GolfLocationSet = GolfLocationSet()
        //ゴルフ場までの経由地
        var toGolfCourseTransitPoints: ArrayList<LocationSet>? = null
        //ゴルフバックの数
        var numberGolfbag: Int = -1
    }

    /**
     * hourNeeds is a Double, so fractional hours such as 2.5 are kept; -1.0 marks a missing value.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class HireModelCourseOrder {
        //モデルコースID
        var modelCourseId: Int = -1
        //モデルコース名
        var modelCourseName: String = ""
        // 所要時間
        var hourNeeds: Double = -1.0
        // 画像URL
        var imageUrl: String? = null
        // WebサイトURL
        var webUrl: String = ""
    }

    /**
     * totalHourNeeds is an Int, unlike the Double hourNeeds of model courses. routeSpots keeps the
     * order the JSON gives, and nothing here sorts it by RouteSpots.orderOfVisit.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class HireOriginalRouteOrder {

        //ルート名
        var route: String = ""
        //合計所要時間
        var totalHourNeeds: Int = -1
        //ルートオリジナル出発地から1件目観光スポットまでの所要時間
        var firstTransitMinutes: Int = -1
        //個別ルート
        var routeSpots: ArrayList<RouteSpots> = arrayListOf()
    }

    /**
     * transitMinutes is nullable, while orderOfVisit and stayMinuutes use -1 for missing values;
     * hireSightseeingSpot is null when no spot detail is supplied.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class RouteSpots {

        //観光スポット
        var spot: LocationSet = LocationSet()
        //移動所要時間
        var transitMinutes: Int? = null
        //訪問順序
        var orderOfVisit: Int = -1
        //滞在時間
        var stayMinuutes: Int = -1
        //観光スポット詳細
        var hireSightseeingSpot: HireSightseeingSpot? = null
    }

    /**
     * Latitude and longitude default to -1.0 when missing. The four picture URLs pair by number
     * with the four orientation fields, for example pictureUrl2 with pictureOrientation2.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class HireSightseeingSpot {
        //マップルコード
        var mappleCode: String = ""
        //観光スポット名
        var sightseeingSpotName: String = ""
        //ジャンルコード
        var genreCode: String = ""
        //ジャンル名
        var genreName: String = ""
        //緯度経度 緯度
        var sightseeingSpotLat: Double = -1.0
        //緯度経度 経度
        var sightseeingSpotLng: Double = -1.0
        //都道府県
        var pref: String = ""
        //市区町村
        var city: String? = null
        //郡
        var county: String? = null
        //そのほか住所
        var otherAddress: String? = null
        //建物名
        var buildingName: String? = null
        //観光スポット状況
        var sightseeingSpotStatus: Int = -1
        //駅近
        var isNearStation: Boolean? = null
        //紹介文
        var introduction: String? = null
        //コピー
        var copy: String? = null
        //画像URL1
        var pictureUrl1: String? = null
        //画像URL2
        var pictureUrl2: String? = null
        //画像URL3
        var pictureUrl3: String? = null
        //画像URL4
        var pictureUrl4: String? = null
        //画像向き1
        var pictureOrientation1: String? = null
        //画像向き2
        var pictureOrientation2: String? = null
        //画像向き3
        var pictureOrientation3: String? = null
        //画像向き4
        var pictureOrientation4: String? = null
        //電話番号１
        var sightseeingSpotTell1: String? = null
        //電話番号１備考
        var sightseeingSpotTellRemarks1: String? = null
        //電話番号２
        var sightseeingSpotTell2: String? = null
        //電話番号２備考
        var sightseeingSpotTellRemarks2: String? = null
        //交通アクセス
        var traffic: String? = null
        //駐車場
        var isExistParking: Boolean? = null
        //駐車場台数
        var numberParkingLots: Int? = null
        //駐車場料金
        var parkingFee: String? = null
        /**
         * Nullable like the neighbouring parking fields, so it reads null when the JSON omits it.
         */
        var parkingFeeDetail: String? = null
        //駐車場料金備考
        var parkingFeeRemarks: String? = null
        //クレジットカード
        var creditCard: Int? = null
        //料金
        var fee: String? = null
        //料金備考
        var feeRemarks: String? = null
        //営業期間
        var businessPeriod: String? = null
        //営業時間
        var businessHours: String? = null
        //定休日
        var closedDay: String? = null
        //定休日備考
        var closedDayRemarks: String? = null
    }

    /**
     * When the key is missing, showCarDetails stays false and the three message strings stay null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class ViewInformation {

        // 車両詳細を表示するか
        var showCarDetails: Boolean = false

        // 上部表示メッセージ
        var topMessage: String? = null

        // 予約受付時ダイアログタイトル
        var dialogTitleWhenOrderAccepted: String? = null

        // 予約受付時ダイアログメッセージ
        var dialogMessageWhenOrderAccepted: String? = null
    }
}
