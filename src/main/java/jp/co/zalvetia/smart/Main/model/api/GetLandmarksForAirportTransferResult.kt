/*
 * Holds the decoded reply for airport-transfer landmarks: response holds landmark types, each
 * holding landmarks with a location. Unlike the other results here, it does not extend
 * CommonArgs.ResponseArgs and declares its own success, errorCode and errorMessage fields.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GetLandmarksForAirportTransferResult : Serializable {

    /**
     * Starts false, so it stays false when the payload omits it.
     */
    var success: Boolean = false
    var errorCode: String? = null
    var errorMessage: String? = null
    var response: GetLandmarksForAirportTransferResponseObject? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetLandmarksForAirportTransferResponseObject : Serializable {
        var landmarkTypes: List<LandmarkType> = arrayListOf()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class LandmarkType : Serializable {
        var landmarkTypeId: Int = 0
        var landmarkTypeName: String = ""
        var landmarks: List<Landmark> = arrayListOf()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Landmark : Serializable {
        var landmarkId: Int = 0
        /**
         * The subtype id and name are nullable and stay null when absent.
         */
        var landmarkSubtypeId: Int? = null
        var landmarkSubtypeName: String? = null
        var displayName: String = ""
        var location: CommonArgs.LatLngData = CommonArgs.LatLngData()
    }

}
