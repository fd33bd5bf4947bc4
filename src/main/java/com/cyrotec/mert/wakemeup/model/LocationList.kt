/*
 * Holds recent search locations, newest first and at most six, and can travel through a Parcel.
 */
package com.cyrotec.mert.wakemeup.model

import android.os.Parcel
import android.os.Parcelable

import java.util.LinkedList

class LocationList : Parcelable {
    var mList : LinkedList<SearchLocation>

    private val maxSize = 6

    constructor () {
        mList = LinkedList<SearchLocation>()
    }

    /**
     * An equal entry (same two text fields, per SearchLocation.equals) is moved to the front
     * instead of being added twice. For example, adding a seventh distinct entry to a full list of
     * six drops the oldest one from the end.
     */
    fun add(loc: SearchLocation) {
        mList.remove(loc)
        mList.addFirst(loc)
        if (mList.size > maxSize)
            mList.removeLast()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeList(this.mList)
    }

    /**
     * Entries are read back into the list that this() creates, in the order writeToParcel wrote
     * them.
     */
    constructor(parcel: Parcel) : this() {
        parcel.readList(mList, SearchLocation::class.java.classLoader)
    }


    companion object CREATOR : Parcelable.Creator<LocationList> {
        override fun newArray(size: Int): Array<LocationList?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(parcel: Parcel): LocationList {
            return LocationList(parcel)
        }
    }
}
