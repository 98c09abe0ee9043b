/*
 * Request body that nests one DeleteCreditCard object holding the appKey and authAccountId, both
 * empty by default.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class DeleteCreditCardRequest : Serializable {
    var deleteCreditCard: DeleteCreditCard = DeleteCreditCard()

    class DeleteCreditCard : Serializable {
        var appKey: String = ""
        var authAccountId: String = ""
    }
}
