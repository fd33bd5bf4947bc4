/*
 * Wraps a GoogleMap so that at most one marker placed through this class is shown. Each add call
 * removes the previous marker before placing a new one: orange for a possible location, magenta
 * for a selected one. The camera helpers center on a point at zoom level 16, either instantly or
 * animated.
 */
package com.cyrotec.mert.wakemeup.module

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class MapsModule(map: GoogleMap) {

    var mMap: GoogleMap = map
    private var mMarker: Marker? = null

    fun addPossibleLocationMarker(latLng: LatLng) {
        mMarker?.remove()
        mMarker = mMap.addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)))
    }

    fun addSelectedLocationMarker(latLng: LatLng) {
        mMarker?.remove()
        mMarker = mMap.addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA)))
        zoomToLocation(latLng)
    }

    fun moveToLocation(latLng: LatLng) {
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
    }

    /**
     * The reference stays in mMarker, so the next add call removes it again before replacing it.
     */
    fun removeMarker() {
        mMarker?.remove()
    }

    fun zoomToLocation(latlng: LatLng) {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16f))
    }

}
