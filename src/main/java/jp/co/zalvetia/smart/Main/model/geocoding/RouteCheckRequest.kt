/*
 * Carries a route query: start and end coordinates plus a further list of coordinates, empty by
 * default.
 */
package jp.co.zalvetia.smart.Main.model.geocoding

import java.io.Serializable
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class RouteCheckRequest : Serializable {
    var stLatLng = CommonArgs.LatLngData()
    var edLatLng = CommonArgs.LatLngData()
    var wpLatLng = ArrayList<CommonArgs.LatLngData>()
}
