// Stand-in for play-services-maps (not served): the map; keeps the camera and the markers, circles and polylines added, draws nothing.
package com.google.android.gms.maps

import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap internal constructor(private val view: View) {
    private val markerList = mutableListOf<Marker>()
    private val circleList = mutableListOf<Circle>()
    private val polylineList = mutableListOf<Polyline>()
    private var nextMarkerId = 0
    private var maxZoom = MAX_ZOOM
    private var markerClickListener: OnMarkerClickListener? = null

    var mapType: Int = MAP_TYPE_NORMAL
    var isIndoorEnabled: Boolean = true
    val uiSettings: UiSettings = UiSettings()

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM)
        private set

    /** What the map holds now, in the order added. */
    val markers: List<Marker> get() = markerList.toList()
    /**
     * The real GoogleMap offers no such lists; these getters return copies, so changing one leaves
     * the map's own lists as they are.
     */
    val circles: List<Circle> get() = circleList.toList()
    val polylines: List<Polyline> get() = polylineList.toList()

    fun setMaxZoomPreference(maxZoomPreference: Float) {
        maxZoom = maxZoomPreference.coerceIn(MIN_ZOOM, MAX_ZOOM)
    }

    /** Moves the camera at once; the zoom stays within the map's limits. */
    fun moveCamera(update: CameraUpdate) {
        val next = update.move(cameraPosition, view.width, view.height)
        cameraPosition = CameraPosition(next.target, next.zoom.coerceIn(MIN_ZOOM, maxZoom))
    }

    fun addMarker(options: MarkerOptions): Marker? {
        val marker = Marker(this, "m${nextMarkerId++}", requireNotNull(options.position) { "marker without a position" }, options)
        markerList.add(marker)
        return marker
    }

    fun addCircle(options: CircleOptions): Circle {
        val circle = Circle(this, requireNotNull(options.center) { "circle without a centre" }, options.radius)
        circleList.add(circle)
        return circle
    }

    fun addPolyline(options: PolylineOptions): Polyline {
        val polyline = Polyline(this, options.points)
        polylineList.add(polyline)
        return polyline
    }

    /** Removes every marker, circle and polyline. */
    fun clear() {
        markerList.clear()
        circleList.clear()
        polylineList.clear()
    }

    /**
     * The listener is only kept: nothing in this stub ever calls it, whereas the real map calls it
     * when a marker is tapped.
     */
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    /** The map has nothing to render: [callback] runs once the map's view is attached. */
    fun setOnMapLoadedCallback(callback: OnMapLoadedCallback?) {
        if (callback != null) view.post { callback.onMapLoaded() }
    }

    internal fun remove(marker: Marker) {
        markerList.remove(marker)
    }

    internal fun remove(circle: Circle) {
        circleList.remove(circle)
    }

    internal fun remove(polyline: Polyline) {
        polylineList.remove(polyline)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnMapLoadedCallback {
        fun onMapLoaded()
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        private const val MIN_ZOOM = 2f
        private const val MAX_ZOOM = 21f
    }
}
