/*
 * Holds the decoded reply of the car-type lookup: a success flag, an error code and message, and a
 * response object with separate lists for taxi ordering, airport transfer and hire cars. Jackson
 * fills these classes. Each one is annotated to skip JSON fields it does not declare, so extra
 * server fields do not stop decoding. Any field the JSON omits keeps its initializer. Every nested
 * class implements Serializable, so Java serialization of the outer result also reaches the lists.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

// 配車、空港送迎、ハイヤーの車種を取得するAPIの結果
@JsonIgnoreProperties(ignoreUnknown = true)
class GetCarTypesResult :  Serializable
{
    // Starts false, so a reply that omits the flag reads as unsuccessful.
    var success = false

    // Stays null when the reply carries no error code.
    var errorCode: String? = null

    // Stays null when the reply carries no error message.
    var errorMessage: String? = null

    // Null when the reply has no response object. Each of its three lists is also null when
    // missing, so both levels need a null check before iterating. In hire entries, omitted fields
    // keep their initializers: maxPassengersCapacity and maxLuggareCapacity stay -1 and
    // hireCarTypeGradeId stays null. In taxi and airport entries, the enabledFrom and enabledTo
    // bounds stay null when omitted.
    var response: GetCarTypesResponseObject? = null

    // 車種情報
    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetCarTypesResponseObject :  Serializable
    {
        // タクシーオーダー車種情報
        var taxiOrderingCarTypes: MutableList<TaxiOrderingCarTypes>? = null

        // 空港送迎情報
        var airportTransferCarTypes: MutableList<AirportTransferCarTypes>? = null

        // ハイヤー情報
        var hireCarTypes: MutableList<HireCarTypesObject>? = null
    }


    // 配車情報
    @JsonIgnoreProperties(ignoreUnknown = true)
    class TaxiOrderingCarTypes :  Serializable
    {
        // 配車車種ID
        var taxiOrderingCarTypeId: Int = 0

        // タクシーオーダー車種名
        var displayName: String = ""

        // 乗車人数上限
        var passengerUpperLimit: Int = 0

        // 定員
        var capacity: Int = 0

        // 配車料金
        var fare: Int = 0

        // 有効無効
        var enabled: Boolean = false

        // 有効時間開始帯
        var enabledFrom: String? = null

        // 有効時間終了帯
        var enabledTo: String? = null

        // 表示順
        var displayOrder: Int = 0

        // イメージURL
        var imageUrl: String? = null

        // 警告メッセージ表示
        var showWarningMessage: Boolean = false

        // 警告メッセージ
        var warningMessage: String? = null

        // 既定値フラグ
        var isDefault: Boolean = false

        // 予約料金要否
        var needsReservationFee: Boolean = false
    }

    // 空港送迎情報
    @JsonIgnoreProperties(ignoreUnknown = true)
    class AirportTransferCarTypes :  Serializable
    {
        // 空港送迎車種ID
        var airportTransferCarTypeId: Int = 0

        // 定員
        var capacity: Int = 0

        // 表示順
        var displayOrder: Int = 0

        // 有効無効
        var enabled: Boolean = false

        // 有効開始
        var enabledFrom: String? = null

        // 有効終了
        var enabledTo: String? = null

        // 空港送迎料金
        var fare: Int = 0

        // 車種画像URL
        var imageUrl: String? = null

        // 既定値
        var isDefault: Boolean = false

        // 予約料金要否
        var needsReservationFee: Boolean = false

        // 乗車人数上限
        var passengerUpperLimit: Int = 0

        // 料金上書きテキスト
        var priceOverwriteText: String? = null

        // 料金上書きテキストタイトル
        var priceOverwriteTextTitle: String? = null

        // 料金上書きテキストURL
        var priceOverwriteTextUrl: String? = null

        // 警告メッセージ表示
        var showWarningMessage: Boolean = false

        // 警告メッセージ
        var warningMessage: String? = null

        // 表示名
        var displayName: String = ""
    }

    // ハイヤー情報
    @JsonIgnoreProperties(ignoreUnknown = true)
    class HireCarTypesObject :  Serializable
    {
        // ハイヤー車種グレードID
        var hireCarTypeGradeId: Int? = null

        // ハイヤー車種グレード名
        var hireCarTypeGradeName: String? = null

        // ハイヤー車種ID
        var hireCarTypeId: Int = 0

        // 車種画像URL
        var imageUrl: String? = null

        // 料金上書きテキスト
        var priceOrverwriteText: String? = null

        // ハイヤー車種名
        var hireCarTypeName: String = ""

        // 最大乗車人数
        var maxPassengersCapacity: Int = -1

        // 最大荷物数
        var maxLuggareCapacity: Int = -1
    }
}
