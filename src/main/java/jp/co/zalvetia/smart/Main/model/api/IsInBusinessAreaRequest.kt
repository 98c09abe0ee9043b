/*
 * Request body for a business area check. Jackson writes the outer object under the key
 * isInBusinessArea, wrapping the location, the app identifiers, the order type and optional
 * company, landmark, car and reservation fields.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonProperty

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class IsInBusinessAreaRequest {
    @JsonProperty("isInBusinessArea") var isInBusinessArea: BusinessAreaRequest = BusinessAreaRequest()

    // Callers read the nested request Java-style; the JVM name keeps it apart from the property's getter.
    @JvmName("businessAreaRequest") fun isInBusinessArea() = isInBusinessArea

    class BusinessAreaRequest {
        var address: String? = null
        var carTypeId: Int? = null
        var currentLocationTaxiCompanyCode: String? = null
        var departureTaxiCompanyCode: String? = null
        var landmarkId: Int? = null
        var locationType: Int? = null
        var numbarCar: Int? = null
        var pickupPattern: Int? = null
        var reserveDatetime: String? = null
        var appCompanyCode: String = ""
        var appKey: String = ""
        /**
         * Starts as an empty LatLngData, so callers can set coordinates without first creating the
         * object.
         */
        @JsonProperty("location") var location: CommonArgs.LatLngData = CommonArgs.LatLngData()
        /**
         * -1 stays in place until a caller sets a real order type, and it is sent as is if never
         * changed.
         */
        var orderType: Int = -1
    }
}
