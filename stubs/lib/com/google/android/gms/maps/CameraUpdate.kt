// Stand-in for play-services-maps (not served): a camera move, made by CameraUpdateFactory and applied by GoogleMap.moveCamera.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(
    internal val move: (camera: CameraPosition, mapWidth: Int, mapHeight: Int) -> CameraPosition
)
