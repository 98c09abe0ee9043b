/*
 * Request body for a route between a departure and an optional destination. departure starts as a
 * new Location, while destination and useTollRoad stay null until set.
 */
package jp.co.zalvetia.smart.Main.model.api

import jp.co.zalvetia.smart.Main.model.api.common.Location

class GetRouteStatusRequest {
    var getRouteStatus = GetRouteStatusRequestObject()

    class GetRouteStatusRequestObject {
        /** アプリ企業コード */
        var appCompanyCode = ""
        /** アプリキー */
        var appKey = ""
        /** 企業コード */
        var companyCode = ""
        /** 乗車日時 */
        var pickupDate = ""
        /** 出発地 */
        var departure = Location()
        /** 目的地 */
        var destination: Location? = null
        /** 有料道路利用 */
        var useTollRoad: Boolean? = null

    }
}
