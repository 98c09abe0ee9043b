/*
 * Parsed opening notification reply carrying one settings object: an enabled flag, an optional
 * button, a title and message, a frequency and a validity period.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GetOpeningNotificationResult : CommonArgs.ResponseArgs() {

  var response: ResponseOpeningNotification? = null

  @JsonIgnoreProperties(ignoreUnknown = true)
  class ResponseOpeningNotification {
    var notificationSettingID: Int = -1
    var taxiCompanyCode: String = ""
    var enabled: Boolean = false
    var optionalButtonVisible: Boolean = false
    var optionalButtonURL: String? = null
    var optionalButtonTitle: String? = null
    var title: String? = null
    var message: String? = null
    var frequencyType: Int = -1
    var fromPeriod: String = ""
    var toPeriod: String = ""
    /**
     * Pins the JSON key to isUrgencyMessage, since bean naming would otherwise read an is-prefixed
     * Boolean property as urgencyMessage.
     */
    @field:JsonProperty("isUrgencyMessage")
    var isUrgencyMessage: Boolean = false
    var updatedAt: String = ""
  }
}
