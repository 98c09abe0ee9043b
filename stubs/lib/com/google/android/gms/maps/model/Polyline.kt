// Stand-in for play-services-maps (not served): a line on the map through its points.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Polyline internal constructor(private val map: GoogleMap, val points: List<LatLng>) {
    fun remove() {
        map.remove(this)
    }
}
