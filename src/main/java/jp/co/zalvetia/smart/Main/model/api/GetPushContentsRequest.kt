/*
 * Request body for fetching push contents, paged by maxCount and pagingIndex, optionally limited
 * to unexecuted entries.
 */
package jp.co.zalvetia.smart.Main.model.api

class GetPushContentsRequest : java.io.Serializable {
  var getPushContents: GetPushContents = GetPushContents()

  class GetPushContents : java.io.Serializable {
    var maxCount: Int? = null
    var pagingIndex: Int? = null
    var unexecutedOnly: Boolean = false
    var appKey: String = ""
  }
}
