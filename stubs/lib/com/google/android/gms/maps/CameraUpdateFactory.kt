// Stand-in for play-services-maps (not served): makes the camera moves the code asks for.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng): CameraUpdate = CameraUpdate { camera, _, _ -> CameraPosition(latLng, camera.zoom) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate { _, _, _ -> CameraPosition(latLng, zoom) }

    @JvmStatic
    fun zoomTo(zoom: Float): CameraUpdate = CameraUpdate { camera, _, _ -> CameraPosition(camera.target, zoom) }

    /** Fits [bounds] into the map's own size; throws IllegalStateException while the map view has no size. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate { _, width, height ->
        check(width > 0 && height > 0) { "the map view has no size yet" }
        fit(bounds, width, height, padding)
    }

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int): CameraUpdate =
        CameraUpdate { _, _, _ -> fit(bounds, width, height, padding) }

    /** The centre of [bounds] at the largest zoom (256 px world tiles, Mercator) that shows all of it. */
    private fun fit(bounds: LatLngBounds, width: Int, height: Int, padding: Int): CameraPosition {
        val w = (width - 2 * padding).coerceAtLeast(1)
        val h = (height - 2 * padding).coerceAtLeast(1)
        val lngShare = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0
        val latShare = mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)
        val zoom = min(log2(w / 256.0 / lngShare), log2(h / 256.0 / latShare))
        return CameraPosition(bounds.center, zoom.toFloat())
    }

    private fun mercator(latitude: Double): Double = ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / (2 * PI)
}
