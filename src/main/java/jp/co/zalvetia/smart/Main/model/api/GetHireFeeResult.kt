/*
 * Result of a hire-fee quote, with shared response fields from CommonArgs.ResponseArgs and a
 * response that is null until parsed.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GetHireFeeResult : CommonArgs.ResponseArgs() {
    var response: GetHireFeeResponse? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetHireFeeResponse : Serializable {
        /**
         * Both fee totals start at -1.0, while the Int parts below stay null when absent.
         */
        var totalFee = -1.0
        var feeBeforeDiscount = -1.0
        var optionalFee: Int? = null
        var discountFee: Int? = null
        var discountRate: Int? = null
        var carTypeFee: Int? = null
    }
}
