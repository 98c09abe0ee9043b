/*
 * Request body for the banner call, keyed by app and taxi company codes.
 */
package jp.co.zalvetia.smart.Main.model.api

class GetBannerRequest {
    var getBanner = RequestBanner()

    class RequestBanner {
        var appCompanyCode = ""
        var appKey = ""
        var taxiCompanyCode = ""
    }
}
