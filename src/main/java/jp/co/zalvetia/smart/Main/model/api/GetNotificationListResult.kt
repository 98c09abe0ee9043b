/*
 * Parsed notification list reply: an optional response holding a list of notification items, each
 * with a read flag, link, order, title, detail, type and update time.
 */
package jp.co.zalvetia.smart.Main.model.api

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class GetNotificationListResult : CommonArgs.ResponseArgs() {

  var response: GetNotificationListResponse? = null

  class GetNotificationListResponse : java.io.Serializable {
    var notificationLists: ArrayList<NotificationItem> = ArrayList()
  }

  class NotificationItem : java.io.Serializable {
    /**お知らせ一覧**/
    var isReaded: Boolean = false
    var relativeUrl: String? = null
    var targetOrderId: String? = null
    /**
     * -1 and empty strings are the values a field keeps when the reply omits it.
     */
    var notificationIndex: Int = -1
    var notificationMmessageTitle: String = ""
    var notificationMmessageDetail: String = ""
    var notificationType: Int = -1
    var updatedAt: String = ""
  }
}
