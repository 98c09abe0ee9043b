/*
 * Request body for order history; pagingIndex is a String here, and unfinishedOrderOnly defaults
 * to false.
 */
package jp.co.zalvetia.smart.Main.model.api

class GetOrderHistoryRequest {

  var getOrderHistory: GetOrderHistoryRequestObject = GetOrderHistoryRequestObject()

  class GetOrderHistoryRequestObject {
    var maxCount: Int? = null
    var pagingIndex: String? = null
    var unfinishedOrderOnly: Boolean = false
    var appCompanyCode: String = ""
    var appKey: String = ""
  }
}
