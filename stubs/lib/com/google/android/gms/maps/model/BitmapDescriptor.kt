// Stand-in for play-services-maps (not served): a marker image, kept as given (a drawable id or a bitmap), never decoded.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val resourceId: Int, val bitmap: Bitmap?)
