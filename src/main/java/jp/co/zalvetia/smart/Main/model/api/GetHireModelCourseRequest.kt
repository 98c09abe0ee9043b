/*
 * Request body for model courses, nested under getHireModelCourse; appCompanyCode starts as a
 * fixed non-empty code.
 */
package jp.co.zalvetia.smart.Main.model.api

class GetHireModelCourseRequest {

    var getHireModelCourse: RequestModelCourse = RequestModelCourse()

    class RequestModelCourse {
        var appCompanyCode: String = "000001"
        var appKey: String = ""
        var taxiCompanyCode: String = ""
        var languageCode: String = ""
    }

}
