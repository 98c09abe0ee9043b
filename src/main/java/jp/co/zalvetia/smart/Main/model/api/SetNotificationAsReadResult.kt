/*
 * Reply to marking notifications read, adding an optional list of notification IDs to the common
 * response fields.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class SetNotificationAsReadResult : CommonArgs.ResponseArgs() {

    class SetNotificationAsReadResponse : Serializable {
        /**
         * Declared as Long, while the request sends Int IDs.
         */
        var notificationIdList: ArrayList<Long>? = null
    }

    var response: SetNotificationAsReadResponse? = null
}
