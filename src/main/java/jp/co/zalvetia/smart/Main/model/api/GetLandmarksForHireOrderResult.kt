package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable
import java.util.ArrayList

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * Unknown JSON fields are ignored rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GetLandmarksForHireOrderResult : CommonArgs.ResponseArgs() {

    var response: GetLandmarksForHireOrderResponse? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetLandmarksForHireOrderResponse {
        var landmarkTypes: ArrayList<Landmarktypes> = arrayListOf()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Landmarktypes : Serializable {
        /**
         * -1 remains when the payload omits the id.
         */
        var landmarkTypeId: Int = -1
        var landmarkTypeName: String = ""
        var landmarks: ArrayList<Landmarks> = arrayListOf()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Landmarks : Serializable {
        /**
         * Both subtype fields stay null when absent, so read them with null checks.
         */
        var landmarkSubtypeId: Int? = null
        var landmarkSubtypeName: String? = null
        var landmarkId: Int = -1
        var displayName: String = ""
        /**
         * A new LatLngData is used when the payload omits the location.
         */
        var location: CommonArgs.LatLngData = CommonArgs.LatLngData()
        /**
         * false marks a landmark that cannot be picked from the list. It stays null when the
         * payload omits it, and such a landmark can be picked.
         */
        var isSearched: Boolean? = null
    }

}
