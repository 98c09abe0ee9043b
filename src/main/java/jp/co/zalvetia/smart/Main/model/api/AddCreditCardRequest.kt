/*
 * Request that starts credit card registration, wrapping a description and appKey in the
 * AddCreditCard held by addCreditCard.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 * クレジットカード登録
 */
class AddCreditCardRequest: Serializable {

    var addCreditCard: AddCreditCard = AddCreditCard()

    class AddCreditCard: Serializable {
        var description: String? = null

        var appKey: String = ""
    }
}
