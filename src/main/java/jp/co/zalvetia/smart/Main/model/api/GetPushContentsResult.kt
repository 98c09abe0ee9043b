/*
 * Parsed push contents reply: a response with a list of push log entries, each giving its type,
 * send time and optional order, car, status and notification details.
 */
package jp.co.zalvetia.smart.Main.model.api

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class GetPushContentsResult : CommonArgs.ResponseArgs() {
  /**getPushContents用**/

  var response: GetPushContentsResponse? = null

  class GetPushContentsResponse : java.io.Serializable {
    var pushContents: ArrayList<PushContents> = ArrayList()
  }

  class PushContents : java.io.Serializable {
    var pushLogIndex: Int = -1
    var pushType: String = ""
    var sentAt: String = ""
    /**
     * The target fields are nullable, so a push without an order or car leaves them null.
     */
    var targetDispatchOrderIndex: Int? = null
    var targetOrderId: String? = null
    var targetCarIndex: Int? = null
    var carStatusChangedFor: Int? = null
    var withNotification: Boolean = false
    var notificationIndex: Int? = null
    var notificationMessageTitle: String? = null
    var notificationMessageDetail: String? = null
  }
}
