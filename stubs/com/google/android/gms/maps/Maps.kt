// Stand-in for Google Play services (maps): a map that keeps what the app gives it and draws nothing.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class UiSettings {
    var isMyLocationButtonEnabled = true
}

class CameraUpdate(val position: CameraPosition)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(CameraPosition(latLng, zoom))
}

/**
 * A user's tap or long-press on a point reaches the app through the listener that the app set.
 */
class GoogleMap {
    val uiSettings = UiSettings()
    var isMyLocationEnabled = false
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    val markers = mutableListOf<Marker>()
    var onMapClickListener: OnMapClickListener? = null
        private set
    var onMapLongClickListener: OnMapLongClickListener? = null
        private set

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng)
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        onMapClickListener = listener
    }

    fun setOnMapLongClickListener(listener: OnMapLongClickListener?) {
        onMapLongClickListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options.position, options.icon, markers)
        markers.add(marker)
        return marker
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
    }

    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.position
    }
}

/**
 * Hands its map to each callback on the main looper once the fragment is resumed, as a loaded map
 * would.
 */
class SupportMapFragment : Fragment() {
    private val mMap = GoogleMap()
    private val mCallbacks = mutableListOf<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            View(inflater.context)

    override fun onResume() {
        super.onResume()
        deliverMap()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        mCallbacks.add(callback)
        if (isResumed) {
            deliverMap()
        }
    }

    private fun deliverMap() {
        Handler(Looper.getMainLooper()).post {
            val callbacks = mCallbacks.toList()
            mCallbacks.clear()
            callbacks.forEach { it.onMapReady(mMap) }
        }
    }
}
