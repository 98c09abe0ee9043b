/*
 * Decoded reply of the credit-card lookup. It adds a response object to the fields it inherits
 * from CommonArgs.ResponseArgs. The response carries a TACPO number, a default payment method, the
 * card list and a top message for the card screen. creditCards and viewInformation start as empty
 * objects. A reply that omits them therefore still yields an empty list and a null topMessage, not
 * a null container.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable
import java.util.ArrayList

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * defaultPaymentMethod stays -1 when the JSON lacks it, and response is null when the reply has no
 * response object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GetCreditCardResult : CommonArgs.ResponseArgs()
{
    // レスポンスオブジェクト
    var response: GetCreditCardResponse? = null

    // クレジットカード取得
    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetCreditCardResponse : Serializable
    {
        // TACPOカード番号
        var tacpoNumber: String? = null

        // デフォルト決済方法
        var defaultPaymentMethod: Int = -1

        // クレジットカード
        var creditCards: ArrayList<CreditCard> = ArrayList()

        // 表示情報
        var viewInformation: CreditCardViewInformation = CreditCardViewInformation()
    }

    // クレジットカード
    @JsonIgnoreProperties(ignoreUnknown = true)
    class CreditCard : Serializable
    {
        // カード説明
        var description: String? = null
        // 既定のカードフラグ
        var isDefault: Boolean = false
        // 認証アカウントID
        var authAccountId: String = ""
        // カード番号下4桁
        var cardNoLast4Digits: String = ""
        // カード有効期限
        var cardExp: String = ""
        // 更新日
        var updateDate: String = ""
    }

    // クレジットカード表示情報
    @JsonIgnoreProperties(ignoreUnknown = true)
    class CreditCardViewInformation : Serializable
    {
        // クレジットカード画面上部メッセージ
        var topMessage: String? = null
    }
}
