/*
 * Request body for one hire order's history detail; its nested object holds four String fields,
 * three typed only by their empty defaults.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class GetHireOrderingHistoryDetailRequest : Serializable {

    var getHireOrderingHistoryDetail: GetHireOrderingHistoryDetail = GetHireOrderingHistoryDetail()

    class GetHireOrderingHistoryDetail : Serializable {
        var appCompanyCode = ""
        var appKey = ""
        var orderId = ""
        var languageCode: String = ""
    }

}
