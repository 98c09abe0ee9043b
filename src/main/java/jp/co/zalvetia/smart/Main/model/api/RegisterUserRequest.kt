/*
 * Request body for user registration, nested under one registerUser property; the four required
 * strings default to empty, and the optional profile fields default to null.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class RegisterUserRequest : Serializable {
    class RegisterUser : Serializable {
        var appCompanyCode: String = ""
        var appKey: String = ""
        var passengerName: String = ""
        var languageCode: String = ""
        var kanjiName: String? = null
        var englishName: String? = null
        var gender: Int? = null
        var birthday: String? = null
        var email: String? = null
        var password: String? = null
    }

    var registerUser: RegisterUser = RegisterUser()
}
