/*
 * Request body asking for one banner image by its setting id.
 */
package jp.co.zalvetia.smart.Main.model.api

class GetBannerImageRequest {
    var getBannerImage = RequestBannerImage()

    class RequestBannerImage {
        var appCompanyCode = ""
        var appKey = ""
        var bannerSettingId = -1
    }
}
