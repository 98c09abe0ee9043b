/*
 * Request body for fetching stored credit cards, with appKey and languageCode wrapped under a
 * getCreditCard property.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class GetCreditCardRequest :  Serializable
{
    // クレジットカード取得
    var getCreditCard = GetCreditCard()

    // クレジットカード取得
    class GetCreditCard : Serializable
    {
        // アプリキー
        var appKey: String = ""
        // 言語コード
        var languageCode: String = ""
    }
}
