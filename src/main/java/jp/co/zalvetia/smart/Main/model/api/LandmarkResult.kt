/*
 * Decoded landmark lookup. The response holds a list of LandmarkList entries, each with its own
 * coordinates and, optionally, groups of landmark types. Each group (Contains) nests
 * LandmarkLocation lists, which in turn hold Landmark points. Every nested class ignores unknown
 * JSON fields and implements Serializable.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class LandmarkResult : CommonArgs.ResponseArgs() {
    /**
     * Starts as an empty ResultLandmark, so a reply without a response yields an empty landmark
     * list.
     */
    var response: ResultLandmark = ResultLandmark()

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResultLandmark {
        var landmarks: ArrayList<LandmarkList> = arrayListOf()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class LandmarkList : Serializable {
        /**
         * Null when the reply has no type groups; callers must check it before walking the nested
         * lists.
         */
        var landmarkTypes: ArrayList<Contains>? = null
        var latitude: Double = 0.0
        var longitude: Double = 0.0
        var landmarkName: String = ""
        var landmarkId: String = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Contains : Serializable {
        var landmarkTypeName: String = ""
        /**
         * Starts as an empty list, but an explicit JSON null in the reply replaces it with null.
         */
        var landmarks: List<LandmarkLocation>? = ArrayList()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class LandmarkLocation : Serializable {
        var landmarkTypeName: String = ""
        var landmarks: List<Landmark> = ArrayList()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Landmark : Serializable {
        var latitude: Double = 0.0
        var longitude: Double = 0.0
        var landmarkName: String = ""
        var landmarkId: String = ""
    }
}
