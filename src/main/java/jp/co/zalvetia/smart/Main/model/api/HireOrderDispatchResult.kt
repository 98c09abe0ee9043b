/*
 * Decoded reply to a hire order dispatch; the nested response adds an order id, optional credit
 * payment number and display error text, ignoring unknown JSON fields.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class HireOrderDispatchResult : CommonArgs.ResponseArgs() {
    var response: HireResultOrder? = null
    @JsonIgnoreProperties(ignoreUnknown = true)
    class HireResultOrder : CommonArgs.ResponseArgs() {
        var creditPaymentNo: String? = null
        var displayErrorTitle: String? = null
        var displayErrorMessage: String? = null
        /**
         * Starts empty rather than null, so a reply without an order id reads as "".
         */
        var orderId: String = ""
    }
}
