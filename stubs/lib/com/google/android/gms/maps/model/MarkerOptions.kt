// Stand-in for play-services-maps (not served): what a new marker looks like, for GoogleMap.addMarker.
package com.google.android.gms.maps.model

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    /**
     * Anchor, zIndex and alpha are only stored: the stub Marker takes just position, icon and
     * rotation, while a real marker applies them.
     */
    var anchorU: Float = 0.5f
        private set
    var anchorV: Float = 1f
        private set
    var zIndex: Float = 0f
        private set
    var alpha: Float = 1f
        private set
    var rotation: Float = 0f
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }

    fun icon(iconDescriptor: BitmapDescriptor?): MarkerOptions = apply { icon = iconDescriptor }

    fun anchor(u: Float, v: Float): MarkerOptions = apply {
        anchorU = u
        anchorV = v
    }

    fun zIndex(zIndex: Float): MarkerOptions = apply { this.zIndex = zIndex }

    fun alpha(alpha: Float): MarkerOptions = apply { this.alpha = alpha }

    fun rotation(rotation: Float): MarkerOptions = apply { this.rotation = rotation }
}
