/*
 * Serializable request body that sets an account's default payment method, nested under
 * setDefaultCreditCard.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class SetDefaultCreditCardRequest : Serializable {
    class SetDefaultCreditCard : Serializable {
        var authAccountId: String? = null
        var appKey: String = ""
        /**
         * Stays -1 until the caller sets a method.
         */
        var defaultPaymentMethod: Int = -1
    }
    var setDefaultCreditCard: SetDefaultCreditCard = SetDefaultCreditCard()
}
