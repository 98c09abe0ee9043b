// Stand-in for play-services-location (its fused provider can't answer under Robolectric): the fixes of one delivery, oldest first.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location
        get() = locations.last()

    override fun toString(): String = "LocationResult$locations"
}
