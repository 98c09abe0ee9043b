/*
 * Reply model for the unread notification check: the common ResponseArgs fields plus a nested
 * response whose isUnread flag may be null.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class CheckUnreadNotificationResult : CommonArgs.ResponseArgs() {

    var response: CheckUnreadNotificationResponse? = null

    class CheckUnreadNotificationResponse: Serializable {
        var isUnread: Boolean? = null
    }
}
