/*
 * Serializable request body for a flight-info lookup, whose string fields all start out empty.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class GetFlightInfoRequest : Serializable {

    val getFlightInfo = GetFightInfoRequestObject()

    class GetFightInfoRequestObject : Serializable {
        var appCompanyCode = ""
        var appKey = ""
        var flightCode = ""
        var flightDateTime = ""
        var airportIataCode = ""
    }
}
