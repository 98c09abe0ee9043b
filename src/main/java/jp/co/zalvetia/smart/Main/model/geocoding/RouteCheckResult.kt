/*
 * Bundles a raw GeoCodingJSONResult with a list of RouteCheckResponse entries, each holding
 * integer distance, price and time values plus check-point coordinates, all starting at zero or
 * empty.
 */
package jp.co.zalvetia.smart.Main.model.geocoding

import java.io.Serializable
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class RouteCheckResult :Serializable {
    var geoCodingResult = GeoCodingJSONResult()
    var routeCheckResult = ArrayList<RouteCheckResponse>()

    class RouteCheckResponse : Serializable {
        var distData = 0
        var priceData = 0
        var timeData = 0
        var checkPoint = ArrayList<CommonArgs.LatLngData>()
    }
}
