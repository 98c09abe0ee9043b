/*
 * Reply to the default card change; unlike most results here it declares its own success and error
 * fields instead of inheriting the common response base.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
class SetDefaultCreditCardResult : Serializable {

    @JsonIgnoreProperties(ignoreUnknown = true)
    class SetDefaultCreditCardResponse : Serializable {
        var tacpoNumber: String? = null
        var defaultPaymentMethod: Int = -1
        /**
         * Reuses the card model from GetCreditCardResult; empty if the reply lists no cards.
         */
        var creditCards: ArrayList<GetCreditCardResult.CreditCard> = arrayListOf()
    }

    /**
     * False until the parsed reply sets it.
     */
    var success: Boolean = false
    var errorCode: String? = null
    var errorMessage: String? = null
    var response: SetDefaultCreditCardResponse? = null
}
