/*
 * Reply to the airport transfer fare request, with its own success and error fields instead of
 * ResponseArgs. On success it gives a fare breakdown, listing fees for car type, pickup, time
 * designation and midnight plus named additional fees, and ignores unknown JSON keys at every
 * level.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

/**
 * Response for 空港送迎 料金取得.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GetAirportTransferFareResult : Serializable {
    var errorCode: String? = null
    var errorMessage: String? = null
    var response: GetAirportTransferFareResponseObject? = null
    /**
     * False by default, so a reply without this key counts as failed.
     */
    var success: Boolean = false

    /**
     * 空港送迎 料金取得成功時に返却されるJSONデータ
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetAirportTransferFareResponseObject : Serializable {
        var additionalFeeSettings: List<AdditionalFeeSettingsObject>? = null
        var airportTransferFare: Int? = null
        var carTypeFee: Int? = null
        var conditionMemo: String? = null
        var fareType: Int? = null
        var isMidnight: Boolean? = null
            /**
             * Only this class can assign isMidnight; other code may only read it.
             */
            private set
        var midnightFare: Int? = null
        var pickupFee: Int? = null
        var timeDesignationFee: Int? = null

        @JsonIgnoreProperties(ignoreUnknown = true)
        class AdditionalFeeSettingsObject : Serializable {
            var airportTransferOptionName: String? = null
            var fee: Int? = null
        }
    }
}
