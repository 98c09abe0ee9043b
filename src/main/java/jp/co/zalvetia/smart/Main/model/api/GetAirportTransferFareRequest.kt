/*
 * Request body for the airport transfer fare lookup; its nested object carries pickup place,
 * landmark, car type and count, pickup pattern, reservation date and codes.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.api.common.Location

class GetAirportTransferFareRequest : Serializable {
    var getAirportTransferFare: GetAirportTransferFareRequestObject =
        GetAirportTransferFareRequestObject()

    class GetAirportTransferFareRequestObject : Serializable {
        var address: String? = null
        var airportTransferCarTypeId: Int? = null
        var appKey: String? = null
        var landmarkId: Int? = null
        // Starts as an empty Location, so the field is never null.
        var locationPoint: Location =  Location()
        var numberCar: Int? = null
        var pickupPattern: Int? = null
        var reserveDate: String? = null
        var taxiCompanyCode: String? = null
        var languageCode: String = ""
    }
}
