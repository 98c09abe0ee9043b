/*
 * Request body that wraps the phone country code, the number, the language and the app identifiers
 * under registerPhoneNumber. Every field starts empty, and both classes are Serializable.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class RegisterPhoneNumberRequest: Serializable {
    var registerPhoneNumber: RequestPhoneNumber = RequestPhoneNumber()

    class RequestPhoneNumber: Serializable {
        var appCompanyCode = ""
        var appKey = ""
        var phoneCountryCode = ""
        var phoneNumber = ""
        var languageCode = ""
    }
}
