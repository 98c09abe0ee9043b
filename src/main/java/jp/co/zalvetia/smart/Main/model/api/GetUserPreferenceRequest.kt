/*
 * Request body that names one user preference by key; the wrapper property's name becomes the
 * outer JSON key around the fields.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class GetUserPreferenceRequest : Serializable {
    var getUserPreference: GetUserPreference = GetUserPreference()

    class GetUserPreference : Serializable {
        var appCompanyCode: String = ""
        var appKey: String = ""
        var key: String = ""
    }
}
