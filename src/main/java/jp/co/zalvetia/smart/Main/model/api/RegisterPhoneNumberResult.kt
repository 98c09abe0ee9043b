/*
 * Response model for phone number registration: the inherited common response fields plus an
 * optional nested object holding a user ID and password.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class RegisterPhoneNumberResult : CommonArgs.ResponseArgs() {
    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResponsePhoneNumber {
        var userId: String = ""
        var userPassword: String = ""
    }

    /**
     * Stays null when the reply carries no response object.
     */
    var response: ResponsePhoneNumber? = null
}
