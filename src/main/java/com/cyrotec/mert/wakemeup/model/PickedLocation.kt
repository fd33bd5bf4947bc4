/*
 * Pairs an address string with its coordinates as a Parcelable value.
 */
package com.cyrotec.mert.wakemeup.model

import android.os.Parcel
import android.os.Parcelable

import com.google.android.gms.maps.model.LatLng

class PickedLocation : Parcelable {
    lateinit var address: String
    lateinit var latLng: LatLng

    /**
     * Leaves both lateinit fields unset, and reading either one before it is assigned throws.
     */
    constructor()

    constructor(parcel: Parcel) : this() {
        address = parcel.readString()
        latLng = parcel.readParcelable(LatLng::class.java.classLoader)
    }

    constructor(address: String, latitude: Double, longitude: Double) : this() {
        this.address = address
        // LatLng takes latitude first, then longitude.
        latLng = LatLng(latitude, longitude)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the address and then the LatLng. The Parcel constructor must read them back in this
     * same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeParcelable(latLng, flags)
    }

    companion object CREATOR : Parcelable.Creator<PickedLocation> {
        override fun createFromParcel(parcel: Parcel): PickedLocation {
            return PickedLocation(parcel)
        }

        override fun newArray(size: Int): Array<PickedLocation?> {
            return arrayOfNulls(size)
        }
    }
}
