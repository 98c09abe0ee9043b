// Stand-in for play-services-location (its fused provider can't answer under Robolectric): the device's part, answered from Android's own LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** The newest last known fix of the providers there are, or null when there is none. */
    val lastLocation: Task<Location>
        get() = Tasks.forResult(newestKnownLocation())

    /**
     * Passes each new fix of every enabled provider to [callback] on [looper], and the last known fix once, right away
     * (posted). The same fix seen through two providers (e.g. gps and passive) is passed once. No interval is imposed:
     * a fix the device reports is passed on.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        var previous: Location? = null
        val listener = LocationListener { location ->
            if (!sameFix(location, previous)) {
                previous = location
                callback.onLocationResult(LocationResult(listOf(location)))
            }
        }
        listeners[callback] = listener
        for (provider in PROVIDERS) {
            if (provider in locationManager.allProviders && locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener, looper)
            }
        }
        val known = newestKnownLocation()
        if (known != null) {
            Handler(looper).post { if (listeners[callback] === listener) listener.onLocationChanged(known) }
        }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private fun newestKnownLocation(): Location? =
        PROVIDERS.filter { it in locationManager.allProviders }
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }

    private fun sameFix(a: Location, b: Location?): Boolean =
        b != null && a.time == b.time && a.elapsedRealtimeNanos == b.elapsedRealtimeNanos &&
            a.latitude == b.latitude && a.longitude == b.longitude

    private companion object {
        val PROVIDERS = listOf(
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.FUSED_PROVIDER, LocationManager.PASSIVE_PROVIDER
        )
    }
}
