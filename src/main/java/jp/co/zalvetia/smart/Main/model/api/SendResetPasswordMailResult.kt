/*
 * Reply to the password reset mail request, holding the common response fields and an optional
 * result code.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class SendResetPasswordMailResult : CommonArgs.ResponseArgs() {
    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResultResetPasswordMail {
        /**
         * Stays -1 if the reply omits the code.
         */
        var resultCode: Int = -1
    }

    var response: ResultResetPasswordMail? = null
}
