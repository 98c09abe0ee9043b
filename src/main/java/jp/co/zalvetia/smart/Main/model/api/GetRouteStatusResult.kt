/*
 * Maps the route status response: the shared response base plus one nested object carrying route,
 * fare, fee and midnight-hour fields, with unknown JSON properties ignored at both levels.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 *ルート状態情報取得レスポンス
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GetRouteStatusResult : CommonArgs.ResponseArgs() {
    /**
     * Null when the body carries no response object, so check it before reading any fare.
     */
    var response: GetRouteStatusResponseObject? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetRouteStatusResponseObject : Serializable {
        var routeId: String? = null
        var pickupFee: Int? = null
        var normalFare: Int? = null
        var normalFareForDisabilities: Int? = null
        var midnightFare: Int? = null
        var midnightFareForDisabilities: Int? = null
        var prearrangedFare: Int? = null
        var prearrangedFareForDisabilities: Int? = null
        /**
         * Unlike the nullable fare fields, both midnight hours default to an empty string, so a
         * missing value reads as "" rather than null.
         */
        var midnightStartHour: String = ""
        var midnightEndHour: String = ""
        var reservationFee: Int? = null
        var useTollRoad: Boolean? = null
        var routeInfo: String? = null
        var requireMinute: Int? = null
    }
}
