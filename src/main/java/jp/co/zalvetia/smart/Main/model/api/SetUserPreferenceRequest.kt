/*
 * Request body that stores one preference for the app user as a string key and a string value.
 */
package jp.co.zalvetia.smart.Main.model.api

class SetUserPreferenceRequest {
    class SetUserPreference {
        var appCompanyCode: String = ""
        var appKey: String = ""
        var key: String = ""
        var value: String = ""
    }

    var setUserPreference: SetUserPreference = SetUserPreference()
}
