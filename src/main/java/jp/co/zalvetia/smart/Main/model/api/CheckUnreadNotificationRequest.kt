/*
 * Request that checks for unread notifications and sends only the appKey under
 * checkUnreadNotification.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 * 未読のお知らせ確認
 */
class CheckUnreadNotificationRequest {

    var checkUnreadNotification: CheckUnreadNotification = CheckUnreadNotification()

    class CheckUnreadNotification : Serializable {
        /*アプリキー*/
        var appKey: String = ""
    }

}
