/*
 * Response to plain card registration, adding a registration URL payload to the shared
 * ResponseArgs fields.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * クレジットカード登録
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class AddCreditCardResult: CommonArgs.ResponseArgs() {

    var response: AddCreditCardResponse? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class AddCreditCardResponse: Serializable {
        /**
         * Keeps its empty default when the JSON omits this key.
         */
        var mpneRegistrationURL: String = ""
    }
}
