/*
 * Request body for the app master call, wrapping app identifiers, language and an optional
 * last-updated time.
 */
package jp.co.zalvetia.smart.Main.model.api

class GetAppMasterRequest {
    // JSONパラメータをまとめるクラスを指定
    var getAppMaster = GetAppMaster()

    class GetAppMaster {
        var appCompanyCode: String = ""
        var appKey = ""
        var lastUpdatedAt: String? = null
        var languageCode = ""
    }
}
