/*
 * Holds the result of an empty-car lookup, with shared response fields inherited from
 * CommonArgs.ResponseArgs. The response carries a list of cars, which is null when absent, and a
 * request status. Each car has its company code, radio number, position and distance, plus an
 * optional heading, rating, arrival time, type and colour.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.util.ArrayList

import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GetEmptyCarsRsltResult : CommonArgs.ResponseArgs() {
    var response = GetEmptyCarsRsltResultObject()

    class GetEmptyCarsRsltResultObject {
        var cars: ArrayList<CarsObject>? = null
        // Stays -1 when the JSON has no requestStatus key.
        var requestStatus = -1
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class CarsObject {
        var companyCode = ""
        var radioNo = ""
        var carPoint = Location()
        var directionDegree: Int? = null
        var distance = -1
        var driverRating: Double? = null
        var predictedArrivalDate: String? = null
        var carTypeCode: String? = null
        var carColorRgb: String? = null
    }
}
