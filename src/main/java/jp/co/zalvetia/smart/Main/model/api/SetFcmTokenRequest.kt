package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 * Request body that registers the app's Firebase Cloud Messaging token under a setFcmToken
 * property.
 */
class SetFcmTokenRequest : Serializable {

    class FcmToken {
        var appKey: String = ""
        var fcmToken: String = ""
        var appCompanyCode: String = ""
    }

    var setFcmToken: FcmToken = FcmToken()
}
