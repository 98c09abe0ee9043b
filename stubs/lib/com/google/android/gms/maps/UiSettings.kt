// Stand-in for play-services-maps (not served): the map's gesture and button switches (kept, nothing to switch).
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isScrollGesturesEnabled: Boolean = true
    var isZoomGesturesEnabled: Boolean = true
    var isMyLocationButtonEnabled: Boolean = true

    var isAllGesturesEnabled: Boolean
        get() = isScrollGesturesEnabled && isZoomGesturesEnabled
        @JvmName("changeAllGesturesEnabled") set(value) = setAllGesturesEnabled(value)

    fun setAllGesturesEnabled(enabled: Boolean) {
        isScrollGesturesEnabled = enabled
        isZoomGesturesEnabled = enabled
    }
}
