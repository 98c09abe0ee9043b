/*
 * Request body asking the server to send a password reset mail to the given address, in the given
 * language.
 */
package jp.co.zalvetia.smart.Main.model.api

class SendResetPasswordMailRequest {
    class SendResetPasswordMail {
        var appCompanyCode: String = ""
        var appKey: String = ""
        var languageCode: String = ""
        var email: String = ""
    }

    var sendResetPasswordMail: SendResetPasswordMail = SendResetPasswordMail()
}
