/*
 * Request body for hire-order landmarks; the nested landmarkTypeId is nullable and starts null,
 * while the four String fields start empty.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class GetLandmarksForHireOrderRequest : Serializable {

    var getLandmarksForHireOrder: GetLandmarksForHireOrder = GetLandmarksForHireOrder()

    class GetLandmarksForHireOrder : Serializable {
        var landmarkTypeId: Int? = null
        var appCompanyCode: String = ""
        var appKey: String = ""
        var languageCode: String = ""
        var companyCode: String = ""
    }

}
