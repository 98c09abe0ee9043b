/*
 * Pairs a CommonArgs.LatLngData coordinate with a text string, each starting at its default value.
 */
package jp.co.zalvetia.smart.Main.model.otherhire

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class OtherRow {
	var latLng = CommonArgs.LatLngData()
	var GeoString = ""
}
