// Stand-in for play-services-maps (not served): what a new line looks like, for GoogleMap.addPolyline.
package com.google.android.gms.maps.model

class PolylineOptions {
    private val pointList = mutableListOf<LatLng>()

    val points: List<LatLng>
        get() = pointList.toList()
    var color: Int = 0xFF000000.toInt()
        private set
    var width: Float = 10f
        private set

    fun addAll(points: Iterable<LatLng>): PolylineOptions = apply { pointList.addAll(points) }

    fun color(color: Int): PolylineOptions = apply { this.color = color }

    fun width(width: Float): PolylineOptions = apply { this.width = width }
}
