// Stand-in for play-services-location (its fused provider can't answer under Robolectric): receives location results.
package com.google.android.gms.location

open class LocationCallback {
    open fun onLocationResult(result: LocationResult) {
    }
}
