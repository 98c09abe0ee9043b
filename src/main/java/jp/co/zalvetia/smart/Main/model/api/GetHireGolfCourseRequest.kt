/*
 * Serializable request body for the golf-course list, nested under getHireGolfCourse.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class GetHireGolfCourseRequest : Serializable {
    var getHireGolfCourse = GetHireGolfCourse()

    class GetHireGolfCourse : Serializable {
        var appCompanyCode = ""
        var appKey = ""
        var taxiCompanyCode = ""
        var languageCode = ""
    }
}
