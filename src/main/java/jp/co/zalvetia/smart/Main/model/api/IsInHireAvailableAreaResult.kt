/*
 * Decoded reply to a hire availability check, with an availability flag and optional forwarding
 * hours.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class IsInHireAvailableAreaResult : CommonArgs.ResponseArgs() {
    var response: IsInHireAvailableAreaResponse? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class IsInHireAvailableAreaResponse {
        var forwardingRequiredHours: Int? = null
        /**
         * Defaults to false, so a reply without the field reads as unavailable.
         */
        var isAvailable: Boolean = false
    }
}
