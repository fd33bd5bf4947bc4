// Stand-in for Google Play services (maps model): the values that the app hands to the map.
package com.google.android.gms.maps.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Latitude and longitude are kept as given, unlike Play services, which clamps latitude to -90..90
 * and wraps longitude into -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    companion object CREATOR : Parcelable.Creator<LatLng> {
        override fun createFromParcel(source: Parcel) = LatLng(source.readDouble(), source.readDouble())

        override fun newArray(size: Int): Array<LatLng?> = arrayOfNulls(size)
    }
}

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {

    /**
     * Here a box crossing the 180th meridian contains no point, unlike Play services, which
     * handles such bounds.
     */
    fun contains(point: LatLng) = point.latitude in southwest.latitude..northeast.latitude &&
            point.longitude in southwest.longitude..northeast.longitude

    class Builder {
        private val mPoints = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder {
            mPoints.add(point)
            return this
        }

        fun build() = LatLngBounds(
                LatLng(mPoints.minOf { it.latitude }, mPoints.minOf { it.longitude }),
                LatLng(mPoints.maxOf { it.latitude }, mPoints.maxOf { it.longitude }))
    }

    companion object {
        fun builder() = Builder()
    }
}

class BitmapDescriptor(val hue: Float)

object BitmapDescriptorFactory {
    const val HUE_ORANGE = 30.0f
    const val HUE_MAGENTA = 300.0f

    fun defaultMarker(hue: Float) = BitmapDescriptor(hue)
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng): MarkerOptions {
        position = latLng
        return this
    }

    fun icon(descriptor: BitmapDescriptor): MarkerOptions {
        icon = descriptor
        return this
    }
}

class Marker(val position: LatLng?, val icon: BitmapDescriptor?, private val mMarkers: MutableList<Marker>) {

    fun remove() {
        mMarkers.remove(this)
    }
}

class CameraPosition(val target: LatLng, val zoom: Float)
