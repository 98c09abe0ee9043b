/*
 * Request body for registering a credit card by token, in which the outer object wraps one
 * AddCreditCardByToken under the addCreditCardByToken property for the caller to fill.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 * クレジットカード登録(トークン決済)
 */
class AddCreditCardByTokenRequest: Serializable {

    var addCreditCardByToken: AddCreditCardByToken = AddCreditCardByToken()

    class AddCreditCardByToken: Serializable {
        var description: String? = null

        // Starts as a fixed company code unless the caller overwrites it.
        var appCompanyCode: String = "000001"

        var appKey: String = ""

        var cardToken: String = ""

        var cardNoLast4Digits: String = ""

        var cardExp: String = ""

        var birthMonthDay: String = ""

        // -1 marks an unset brand, just as the String fields start empty.
        var brandType: Int = -1
    }
}
