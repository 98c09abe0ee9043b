/*
 * Request body that nests one object under getRouteStatusByRouteId and names a route by routeId;
 * all three strings default to empty.
 */
package jp.co.zalvetia.smart.Main.model.api

class GetRouteStatusByRouteIdRequest {
    var getRouteStatusByRouteId = GetRouteStatusByRouteIdRequestObject()

    class GetRouteStatusByRouteIdRequestObject {
        /** アプリ企業コード */
        var appCompanyCode = ""
        /** アプリキー */
        var appKey = ""
        /** 経路ID */
        var routeId = ""
    }
}
