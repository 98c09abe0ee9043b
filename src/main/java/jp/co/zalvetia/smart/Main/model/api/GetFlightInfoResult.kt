/*
 * Result of GetFlightInfo as Jackson binds it: the common response fields plus an optional
 * response object. That object holds the departure and arrival airport IATA codes, dates and
 * times, all as nullable strings. Unknown keys are ignored at both levels.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GetFlightInfoResult : CommonArgs.ResponseArgs() {
    var response: GetFlightInfoResponseObject? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetFlightInfoResponseObject {
        var departureAirportIataCode: String? = null
        var departureDate: String? = null
        var departureTime: String? = null
        var arrivalAirportIataCode: String? = null
        var arrivalDate: String? = null
        var arrivalTime: String? = null
    }
}
