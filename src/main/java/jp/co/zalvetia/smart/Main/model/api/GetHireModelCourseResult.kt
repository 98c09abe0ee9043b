/*
 * Holds the decoded reply for a list of hire model courses: a nullable response wraps the course
 * list, and each annotated class lets Jackson skip JSON fields it does not declare.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable
import java.math.BigDecimal
import java.util.ArrayList

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GetHireModelCourseResult : CommonArgs.ResponseArgs() {

    var response: ResponseModelCourseList? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResponseModelCourseList {
        var modelCourses: ArrayList<ResponseModelCourse> = arrayListOf()
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResponseModelCourse : Serializable {
        /**
         * Stays -1 when the payload omits the id.
         */
        var modelCourseId: Int = -1
        var taxiCompanyCode: String = ""
        var modelCourseName: String = ""
        var hourNeeds: BigDecimal = BigDecimal.ZERO
        var imageUrl: String = ""
        var webUrl: String = ""
    }

}
