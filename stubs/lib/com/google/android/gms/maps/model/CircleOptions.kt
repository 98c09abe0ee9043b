// Stand-in for play-services-maps (not served): what a new circle looks like, for GoogleMap.addCircle.
package com.google.android.gms.maps.model

class CircleOptions {
    var center: LatLng? = null
        private set
    var radius: Double = 0.0
        private set
    var strokeWidth: Float = 10f
        private set

    fun center(center: LatLng): CircleOptions = apply { this.center = center }

    /** In metres. */
    fun radius(radius: Double): CircleOptions = apply { this.radius = radius }

    fun strokeWidth(width: Float): CircleOptions = apply { strokeWidth = width }
}
