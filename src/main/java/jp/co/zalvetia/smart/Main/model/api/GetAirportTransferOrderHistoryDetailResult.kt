/*
 * Models the reply to an airport transfer order detail lookup as a tree of mutable Serializable
 * classes with no-argument constructors. The top level carries the success flag, an optional error
 * code and message, and an optional response. The response nests the order and the user-facing
 * view settings. The order in turn nests the airport transfer part, area fees, cars, and the
 * passenger, departure, destination and car type models from other classes. Every class shown is
 * marked with Jackson's ignoreUnknown, so extra server fields are skipped instead of failing
 * deserialization. Fields absent from the payload keep their initializers, so callers should check
 * success and a non-null response before reading deeper.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest

/**
 * 空港送迎注文詳細API戻り値
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GetAirportTransferOrderHistoryDetailResult: Serializable {

    /**
     * 処理結果
     */
    var success : Boolean = false

    /**
     * エラーコード
     */
    var errorCode : String? = null

    /**
     *  エラーメッセージ
     */
    var errorMessage : String? = null

    /**
     * レスポンス
     */
    var response : GetAirportTransferHistoryDetailResultObject? = null

    /**
     * The order and viewInformation properties are non-null and start as fresh objects, so a
     * response missing them still yields readable empty models. orderResult and cancelResult are
     * nullable, so an absent key stays null rather than collapsing into false or 0. For example, a
     * payload whose order only has orderId "A1" leaves orderType, orderStatus and numberCar at -1,
     * cars empty, and airportTransferOrder.flightType at 1.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetAirportTransferHistoryDetailResultObject : Serializable {

        /**
         * 注文結果
         */
        var orderResult : Boolean? = null

        /**
         * キャンセル結果 <br />
         * 0：「キャンセルできるステータスではない」<br />
         * 1：「キャンセル出来た」<br />
         * 2：「キャンセルボタン押下のタイミングが悪かった、もしくは失敗しキャンセルできなかった。」
         */
        var cancelResult : Int? = null

        /**
         * 注文
         */
        var order : Order = Order()

        /**
         * ユーザ向けメッセージ
         */
        var viewInformation : ViewInformationObject = ViewInformationObject()

    }

    /**
     * ユーザ向けメッセージ
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class ViewInformationObject : Serializable {

        /**
         * 注文確定した際のOCSからのお知らせメッセージ（スマ予の場合）
         */
        var bottomMessageForSmpOrder : String? = null

        /**
         * キャンセル料無料の経過日数
         */
        var cancelDelayDays: Int = 0

        /**
         * 確認したい時間
         * 配車からの残り時間の場合Dispatch, 受付からの残り時間の場合Accept
         */
        var cancelMarginTime: Int = 0

        /**
         * 注文登録後の OCS からの応答メッセージ
         */
        var dialogMessageWhenOrderAccepted: String? = null

        /**
         * 注文登録後の OCS からの応答タイトル
         */
        var dialogTitleWhenOrderAccepted: String? = null

        /**
         * 飛行機便名入力表示/非表示（true：表示）
         */
        var needsFlightNumber: Boolean = false

        /**
         * 配車後、車両が出ている、電話番号も取れているとき、車両表示を行う
         */
        var showCarDetails: Boolean = false

        /**
         * 注文トップメッセージ（タクシーの場合）
         */
        var topMessage: String? = null

        /**
         * 注文トップメッセージ（スマ予の場合）
         */
        var topMessageForSmpOrder: String? = null

        /**
         * コールセンター連絡先
         */
        var callcenterPhoneNumber: String = ""

        /**
         * キャンセルポリシーURI
         */
        var cancelPoricyURL: String = ""


    }

    /**
     * 注文
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Order : Serializable {

        /**
         * 認証アカウントID
         */
        var authAccountId: String? = null

        /**
         * カード有効期限
         */
        var cardExp : String? = null

        /**
         * カード下四桁
         */
        var creditCardEndNumber: String? = null

        /**
         * EPSILON信用請求番号
         */
        var creditPaymentNo: String? = null

        /**
         * 配車配送用のドライバーコード
         */
        var desiredDriverCode : String? = null

        /**
         * 指名評価
         */
        var desiredDriverRating: Int? = null

        /**
         * 概算
         */
        var estimateFare: Int? = null

        /**
         * 複数台配車フラグ
         */
        var isChecked: Boolean = false

        /**
         * 最大台数
         */
        var maxCarQuantity: Int? = null

        /**
         * 最終更新日時
         */
        var orderUpdatedAt: String? = null

        /**
         * 配車サービスAPIから返ってくるエリア料金
         */
        var otherFees: List<OtherFees>? = null

        /**
         * 支払上限額
         */
        var paymentFare: Int? = null

        /**
         * 配車配送追加料金1
         */
        var pickupFee: Int? = null

        /**
         * 配車配送備考
         */
        var remarks: String? = null

        /**
         * 配車配送追加料金2
         */
        var reservationFee: Int? = null

        // region Airport Transfer

        /**
         * 注文ID
         */
        var orderId: String = ""

        /**
         * 注文種類(サーバー側で定義)
         */
        var orderType: Int = -1

        /**
         * 申請者
         */
        var applierName: String = ""

        /**
         * 乗車人情報
         */
        var passenger: OrderDispatchRequest.Passenger = OrderDispatchRequest.Passenger()

        /**
         * 支払方法
         */
        var desiredPaymentMethod: Int = -1

        /**
         * 注文時刻
         */
        var orderAt: String = ""

        /**
         * 注文状態(タクシー/スマ予)
         */
        var orderStatus: Int = -1

        /**
         * 表示注文状態(空港送迎)
         */
        var displayOrderStatus: Int = -1

        /**
         * タクシー・空港送迎の場合yyyy-MM-dd'T'HH:mm:SS形式で渡す。(スマ予ではmobility時刻にyyyy-MM-dd HH:mm形式で時刻をセットする)
         */
        var reserveDatetime: String = ""

        /**
         * 配車方式
         */
        var fareType: Int = -1

        /**
         * リクエスト情報で配車された車（車情報はListで"Car"構造体を配列にして渡す）
         */
        var cars: List<GetTaxiOrderHistoryDetailResult.Cars> = emptyList()

        /**
         * 会社コード
         */
        var taxiCompanyCode: String = ""

        /**
         * 会社名(英語)
         */
        var taxiCompanyName: String = ""

        /**
         * 車タイプ
         */
        var carType: GetCarTypesResult.TaxiOrderingCarTypes = GetCarTypesResult.TaxiOrderingCarTypes()

        /**
         * 乗車地
         */
        var departure: OrderDispatchRequest.Departure = OrderDispatchRequest.Departure()

        /**
         * 降車地
         */
        var destination: OrderDispatchRequest.Destination = OrderDispatchRequest.Destination()

        /**
         * 配車台数
         */
        var numberCar: Int = -1

        /**
         * 言語コード
         */
        var language: String = ""

        /**
         * 空港送迎注文
         */
        var airportTransferOrder: AirportTransferOrderObject = AirportTransferOrderObject()

        // endregion
    }

    /**
     * 空港送迎注文
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class AirportTransferOrderObject : Serializable {

        /**
         * 飛行機便名
         */
        var flightCode : String? = null

        /**
         * 飛行機時刻
         */
        var flightDatetime : String? = null

        /**
         * 往復対象注文ID
         */
        var roundTripTargetOrderId: String? = null

        /**
         * 到着・出発
         */
        var flightType : Int = 1
    }

    // region sub model

    @JsonIgnoreProperties(ignoreUnknown = true)
    class OtherFees : Serializable {

        /**
         * 金額
         */
        var fee: Int? = null

        /**
         * エリア料金の種類
         */
        var otherFeeType: Int = 0

        /**
         * 表示料金名
         */
        var displayFeeName: String = ""

        /**
         * オプション料金の表示順（大きいものから表示。無い場合はnull）
         */
        var optionFessIndex: Int? = null
    }

    /**
     * Bundles one dispatched vehicle with its phone number and type name. All three properties are
     * non-null and pre-initialized, so an entry the server fills only partly gives an empty
     * carTel, an empty displayName and a Car whose carStatus is -1. This spares readers null
     * checks at this level.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Cars : Serializable {

        /**
         * 車
         */
        var car: Car = Car()

        /**
         * 車の電話番号
         */
        var carTel: String = ""

        /**
         * 車の型式
         */
        var carType: CarTypeInCars = CarTypeInCars()
    }

    /**
     * Optional identifiers such as the plate halves, the radio numbers and the heading stay null
     * when the server omits them. timestamp, companyCode and carStatus instead fall back to an
     * empty string, an empty string and -1. carPoint is nullable yet starts as a new Location. It
     * therefore reads null only when the payload sends an explicit null; a missing key keeps the
     * default object. Code that needs to tell "no position" apart from a default location must
     * account for both cases.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Car : Serializable {
        /**
         * 車方位
         */
        var directionDegree: Int? = null

        /**
         * ドライバーから発信時に表示する無線番号
         */
        var displayRadioNo: String? = null

        /**
         * 車両ナンバー下段
         */
        var plateNoButtom: String? = null

        /**
         * 車両ナンバー上段
         */
        var plateNoUpper: String? = null

        /**
         * 無線番号
         */
        var radioNo: String? = null

        /**
         * 乗車時間 yyyy-MM-dd'T'HH:mm:ss
         */
        var timestamp: String = ""

        /**
         * マスタコード
         */
        var companyCode: String = ""

        /**
         * ステータス
         */
        var carStatus: Int = -1

        /**
         * 車ポイント
         */
        var carPoint: Location? = Location()

    }

    /**
     * Only the display name of the vehicle type is kept. Because unknown properties are ignored,
     * any other fields the server sends inside this object are dropped. If displayName is missing,
     * it stays an empty string.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class CarTypeInCars : Serializable {

        /**
         * 表示名
         */
        var displayName: String = ""
    }

    // endregion
}
