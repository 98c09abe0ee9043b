// Stand-in for play-services-maps (not served): a marker on the map; the code moves, turns, tags, re-icons and removes it.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(
    private val map: GoogleMap,
    val id: String,
    var position: LatLng,
    options: MarkerOptions
) {
    var rotation: Float = options.rotation
    var tag: Any? = null
    private var shownIcon: BitmapDescriptor? = options.icon

    val icon: BitmapDescriptor?
        get() = shownIcon

    fun setIcon(iconDescriptor: BitmapDescriptor?) {
        shownIcon = iconDescriptor
    }

    fun remove() {
        map.remove(this)
    }
}
