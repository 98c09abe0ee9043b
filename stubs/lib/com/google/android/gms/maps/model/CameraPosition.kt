// Stand-in for play-services-maps (not served): where the map's camera looks, and how close.
package com.google.android.gms.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float)
