/*
 * Request body for airport-transfer landmarks. The outer property is read-only, so callers set
 * fields on the nested object in place, and its three fields start null.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class GetLandmarksForAirportTransferRequest : Serializable {

    val getLandmarksForAirportTransfer: GetLandmarksForAirportTransferObject = GetLandmarksForAirportTransferObject()

    class GetLandmarksForAirportTransferObject : Serializable {
        var appKey: String? = null
        var landmarkId: Int? = null
        var languageCode: String? = null
    }

}
