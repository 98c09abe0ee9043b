/*
 * Request body with an all-read flag and a list of notification IDs, nested under
 * setNotificationAsRead.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class SetNotificationAsReadRequest : Serializable {

    class SetNotificationAsRead : Serializable {
        var isAllRead: Boolean = false
        var appKey: String = ""
        /**
         * Nullable, but starts as an empty list.
         */
        var notificationIdList: ArrayList<Int>? = arrayListOf()
    }
    var setNotificationAsRead = SetNotificationAsRead()
}
