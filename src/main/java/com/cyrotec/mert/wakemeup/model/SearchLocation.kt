/*
 * Represents one place suggestion or history entry by its two address texts and an optional place
 * id. Its value equality lets lists spot repeated entries.
 */
package com.cyrotec.mert.wakemeup.model

import android.os.Parcel
import android.os.Parcelable

class SearchLocation : Parcelable {
    var placeId: String? = null
    lateinit var primaryAddress: String
    lateinit var secondaryText: String

    constructor()

    constructor(primaryAddress: String, secondaryText: String) : this() {
        this.primaryAddress = primaryAddress
        this.secondaryText = secondaryText
    }

    constructor(placeId: String?, primaryAddress: String, secondaryText: String) : this() {
        this.placeId = placeId
        this.primaryAddress = primaryAddress
        this.secondaryText = secondaryText
    }

    /**
     * Equality uses only primaryAddress and secondaryText, so entries that differ only in placeId
     * match.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is SearchLocation) {
            this.primaryAddress == other.primaryAddress && this.secondaryText == other.secondaryText
        } else {
            super.equals(other)
        }
    }

    /**
     * Hashes the same two fields that equals compares, so equal entries hash alike. Because of
     * XOR, swapping the two texts gives the same hash.
     */
    override fun hashCode(): Int {
        return primaryAddress.hashCode().xor(secondaryText.hashCode())
    }

    override fun describeContents() = 0

    /**
     * Writes the two text fields in the order the Parcel constructor reads them.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.primaryAddress)
        dest.writeString(this.secondaryText)
    }

    protected constructor(source: Parcel) : this() {
        this.primaryAddress = source.readString()
        this.secondaryText = source.readString()
    }

    companion object CREATOR : Parcelable.Creator<SearchLocation> {
        override fun createFromParcel(source: Parcel): SearchLocation {
            return SearchLocation(source)
        }

        override fun newArray(size: Int): Array<SearchLocation?> {
            return Array(size) { SearchLocation() }
        }
    }
}
