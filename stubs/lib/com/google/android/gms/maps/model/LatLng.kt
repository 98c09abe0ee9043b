// Stand-in for play-services-maps (not served): a map position, latitude and longitude in degrees.
package com.google.android.gms.maps.model

import java.io.Serializable

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double) : Serializable
