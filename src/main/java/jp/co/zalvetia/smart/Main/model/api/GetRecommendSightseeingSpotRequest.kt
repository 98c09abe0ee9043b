/*
 * Request body that nests one object under getRecommendSightseeingSpot; the three codes default to
 * empty strings, while genreId and maxCount stay null unless set.
 */
package jp.co.zalvetia.smart.Main.model.api

class GetRecommendSightseeingSpotRequest {
    var getRecommendSightseeingSpot = RequestRecommendSightseeingSpot()

    class RequestRecommendSightseeingSpot {
        /** アプリ企業コード */
        var appCompanyCode = ""
        /** アプリキー */
        var appKey = ""
        /** 企業コード */
        var companyCode = ""
        /** ジャンルID */
        var genreId: String? = null
        /** 表示件数 */
        var maxCount: Int? = null
    }
}
