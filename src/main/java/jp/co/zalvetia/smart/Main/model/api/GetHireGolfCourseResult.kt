/*
 * Result of the golf-course list, with shared response fields from CommonArgs.ResponseArgs. The
 * response groups courses by prefecture: each prefecture has an id, a name and its courses. Each
 * course has an id, a name, an optional kana name, and coordinates.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable
import java.util.ArrayList

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GetHireGolfCourseResult : CommonArgs.ResponseArgs() {
    var response: GetHireGolfCourseResponse? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetHireGolfCourseResponse : Serializable {
        var prefectures = ArrayList<Prefectures>()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Prefectures : Serializable {
        var prefId = -1
        var prefName = ""
        var golfCourses = ArrayList<GolfCourses>()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GolfCourses : Serializable {
        var golfCourseId = -1
        var golfCourseName = ""
        var golfCourseNameKana: String? = null
        /**
         * Latitude and longitude default to -1.0 when the JSON omits them.
         */
        var golfCourseLat = -1.0
        var golfCourseLng = -1.0
    }
}
