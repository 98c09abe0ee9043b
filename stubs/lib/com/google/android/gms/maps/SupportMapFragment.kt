// Stand-in for play-services-maps (not served): the map fragment; its view is a plain light area, its map a GoogleMap.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null
    private val waiting = mutableListOf<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply { setBackgroundColor(Color.rgb(0xE4, 0xEC, 0xE4)) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        map = GoogleMap(view)
        waiting.forEach { deliver(it) }
        waiting.clear()
    }

    override fun onDestroyView() {
        map = null
        super.onDestroyView()
    }

    /** Hands [callback] this fragment's map on the main looper, once the fragment's view exists. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (map != null) deliver(callback) else waiting.add(callback)
    }

    private fun deliver(callback: OnMapReadyCallback) {
        val ready = map ?: return
        Handler(Looper.getMainLooper()).post { callback.onMapReady(ready) }
    }
}
