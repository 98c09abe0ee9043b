package jp.co.zalvetia.smart.Main.model.taxi

import com.google.android.gms.maps.model.LatLng

import java.util.ArrayList

/**
 * Route data: an id, three fixed Japanese label strings, a zoom level, one LatLng and a list of
 * route points.
 */
class RouteDataContainer {
	var id = -1
	var titleStr = "経路情報"
	var rootStr = "経路画面"
	var payStr = "代金情報"
	var zoom = 1f
	/**
	 * Reading latlng or routeData before assigning it throws UninitializedPropertyAccessException.
	 */
	lateinit var latlng: LatLng
	lateinit var routeData: ArrayList<LatLng>
}
