/*
 * Request body for fetching notifications, with all fields nested under one getNotificationList
 * property.
 */
package jp.co.zalvetia.smart.Main.model.api

class GetNotificationListRequest : java.io.Serializable {
  var getNotificationList: GetNotificationList = GetNotificationList()

  class GetNotificationList : java.io.Serializable {
    var maxCount: Int? = null
    var pagingIndex: Int? = null
    var appKey: String = ""
  }
}
