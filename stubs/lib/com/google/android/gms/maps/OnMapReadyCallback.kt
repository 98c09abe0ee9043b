// Stand-in for play-services-maps (not served): the callback that getMapAsync hands the map to.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
