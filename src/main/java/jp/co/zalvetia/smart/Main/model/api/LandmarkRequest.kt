/*
 * Builds a landmark lookup from its constructor arguments. The app company code and the language
 * start at fixed defaults that callers may overwrite.
 */
package jp.co.zalvetia.smart.Main.model.api

class LandmarkRequest(companyCode: String, landmarkType: String, airportLandmarkId: String? = null) {
    var appCompanyCode: String = "000001"
    var appKey: String = ""
    var companyCode: String = companyCode
    var landmarkType: String = landmarkType
    var airportLandmarkId: String? = airportLandmarkId
    var languageCode: String = "ja"
}
