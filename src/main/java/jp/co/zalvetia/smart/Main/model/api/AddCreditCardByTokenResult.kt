/*
 * Response model for token-based card registration: it extends CommonArgs.ResponseArgs with a
 * nullable payload of card details and results. Both classes ignore unknown JSON properties, so
 * extra server fields do not fail deserialization.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class AddCreditCardByTokenResult: CommonArgs.ResponseArgs() {

    /**
     * Null when the server sends no payload, so readers need a null check.
     */
    var response: AddCreditCardByTokenResponse? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class AddCreditCardByTokenResponse: Serializable {

        /**
         * 認証済のアカウントID
         */
        var authAccountId: String? = null

        /**
         * Every payload field is nullable, so any of them may be missing.
         */
        var cardExp: String? = null

        var cardNoLast4Digits: String? = null

        var description: String? = null

        var mpneErrorMessage: String? = null

        var mpneResponseCode: String? = null

        var updateDate: String? = null
    }
}
