// Stand-in for play-services-maps (not served): makes marker images from a drawable id or a bitmap.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId, null)

    /** [image] may be null (a drawable that decodes to no bitmap): the marker then just has no picture. */
    @JvmStatic
    fun fromBitmap(image: Bitmap?): BitmapDescriptor = BitmapDescriptor(0, image)
}
