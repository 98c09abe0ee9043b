// Stand-in for play-services-maps (not served): a circle on the map (centre, radius in metres).
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Circle internal constructor(private val map: GoogleMap, val center: LatLng, val radius: Double) {
    fun remove() {
        map.remove(this)
    }
}
