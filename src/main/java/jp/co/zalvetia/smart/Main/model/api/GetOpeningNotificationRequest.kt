/*
 * Request body for the opening notification call, keyed by app company, taxi company and app key.
 */
package jp.co.zalvetia.smart.Main.model.api

class GetOpeningNotificationRequest {
  var getOpeningNotification: RequestOpeningNotification = RequestOpeningNotification()

  class RequestOpeningNotification {
    var appCompanyCode: String = ""
    var taxiCompanyCode: String = ""
    var appKey: String = ""
  }
}
