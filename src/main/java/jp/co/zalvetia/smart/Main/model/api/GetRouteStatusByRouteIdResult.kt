/*
 * Response model for looking up a route by its id, parsed by Jackson with unknown properties
 * ignored. Its payload object implements Serializable.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GetRouteStatusByRouteIdResult : CommonArgs.ResponseArgs() {
    var response: GetRouteStatusByRouteIdResponseObject? = null

    /**
     * The four fares and requireMinute default to -1, and the midnight hours default to empty
     * strings, so a field missing from the JSON keeps that marker. The prearranged, pickup and
     * reservation amounts use null instead.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetRouteStatusByRouteIdResponseObject : Serializable {
        /** 有料道路利用 */
        var useTollRoad = false
        /** 経路ID */
        var routeId = ""
        /** 経路情報 */
        var routeInfo = ""
        /** 通常運賃 */
        var normalFare = -1
        /** 深夜運賃 */
        var midnightFare = -1
        /** 通常運賃(障がい者割引) */
        var normalFareForDisabilities = -1
        /** 深夜運賃(障がい者割引) */
        var midnightFareForDisabilities = -1
        /** 事前確定運賃 */
        var prearrangedFare: Int? = null
        /** 障がい者割引事前確定運賃 */
        var prearrangedFareForDisabilities: Int? = null
        /** 迎車料金 */
        var pickupFee: Int? = null
        /** 予約料金 */
        var reservationFee: Int? = null
        /** 深夜開始時間 */
        var midnightStartHour: String = ""
        /** 深夜終了時間 */
        var midnightEndHour: String = ""
        /** 所要時間(分) */
        var requireMinute = -1
    }
}
