/*
 * Request body for the airport transfer spot call: one RequestObject carries the app key, language
 * code and two optional sub-requests, for margin time and for additional fee, which share pickup
 * fields but differ in using the current or the reserved datetime.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.api.common.Location

class GetAirportTransferSpotRequest : Serializable {
    /**
     * Declared val, so the wrapper object is fixed and callers fill in its fields in place.
     */
    val getAirportTransferSpot: RequestObject = RequestObject()


    class RequestObject : Serializable {
        var appKey: String? = null
        var languageCode: String? = null
        var getMarginTime: GetMarginTime? = null
        var getAdditionalFee: GetAdditionalFee? = null
    }

    /**
     * GetMarginTimeRequest
     */
    class GetMarginTime : Serializable {
        var taxiCompanyCode: String = ""
        var nowDatetime: String = ""
        /**
         * landmarkId and pickupPattern stay -1 unless the caller sets them.
         */
        var landmarkId: Int = -1
        var pickupPattern: Int = -1
        var address: String = ""
        var locationPoint: Location = Location()
    }

    /**
     * GetAdditionalFeeRequest
     */
    class GetAdditionalFee : Serializable {
        var taxiCompanyCode: String = ""
        var reserveDatetime: String = ""
        var landmarkId: Int = -1
        var pickupPattern: Int = -1
        var address: String = ""
        var locationPoint: Location = Location()
    }
}
