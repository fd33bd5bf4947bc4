/*
 * Reverse-geocodes a LatLng in the background. onHandleIntent reads a ResultReceiver and
 * coordinates from the intent extras, asks Geocoder for at most one address, and reports back
 * through the receiver. On success it sends the first address line and the coordinates under the
 * address and LatLng keys. On failure it sends a message under the data key with the failure code.
 * If there is no receiver the work stops, since nothing can be sent.
 */
package com.cyrotec.mert.wakemeup.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log

import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.utils.Constants
import com.google.android.gms.maps.model.LatLng

import java.io.IOException
import java.util.Locale

class FetchAddressIntentService : IntentService("FetchAddressIntentService") {

    private val TAG = "FetchAddressIS"

    /**
     * Set at the start of each onHandleIntent; both deliver methods assert it is non-null, so they
     * must only run after the null check there.
     */
    private var mReceiver: ResultReceiver? = null

    /**
     * Sends a resultCode and message to the Receiver.
     */
    private fun deliverAddressToReceiver(resultCode: Int, message: String, latLng: LatLng) {
        val bundle = Bundle()
        bundle.putString(Constants.RESULT_ADDRESS_KEY, message)
        bundle.putParcelable(Constants.RESULT_LATLNG_KEY, latLng)
        mReceiver!!.send(resultCode, bundle)
    }

    /**
     * Sends a resultCode and message to the Receiver.
     */
    private fun deliverErrorResultToReceiver(resultCode: Int, message: String) {
        val bundle = Bundle()
        bundle.putString(Constants.RESULT_DATA_KEY, message)
        mReceiver!!.send(resultCode, bundle)
    }

    /**
     * Called from background thread to fetch address. Uses a Geocoder.
     *
     * @param intent : used to grab location data
     */
    override fun onHandleIntent(intent: Intent?) {
        var errorMessage = ""

        // Get the result receiver passed to this service through an extra.
        mReceiver = intent?.getParcelableExtra<ResultReceiver>(Constants.RECEIVER)

        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.")
            return
        }
        val location = intent?.getParcelableExtra<LatLng>(Constants.LOCATION_COORDINATE)

        // Check if location is empty
        if (location == null) {
            errorMessage = getString(R.string.no_location_data_provided)
            Log.wtf(TAG, errorMessage)
            deliverErrorResultToReceiver(Constants.FETCH_ADDRESS_FAILURE, errorMessage)
            return
        }

        // Stays null if getFromLocation throws, which leads into the no-address branch below; the
        // catch blocks only log their own messages.
        var addressList: List<Address>? = null

        // Create geocoder
        val geocoder = Geocoder(this, Locale.getDefault())

        try {
            // A maxResults of 1 yields at most one address; the list can also come back empty when
            // nothing matches.
            addressList = geocoder.getFromLocation(location.latitude, location.longitude , 1)
        } catch (ioException: IOException) {
            errorMessage = getString(R.string.service_not_available)
            Log.e(TAG, errorMessage, ioException)
        } catch (illegalArgumentException: IllegalArgumentException) {
            errorMessage = getString(R.string.invalid_lat_long_used)
            Log.e(TAG, "$errorMessage. Latitude = ${location.latitude}, Longitude = ${location.longitude}", illegalArgumentException)
        }

        if (addressList == null || addressList.isEmpty()) {
            errorMessage = getString(R.string.no_address_found)
            Log.e(TAG, errorMessage)
            deliverErrorResultToReceiver(Constants.FETCH_ADDRESS_FAILURE, errorMessage)
        } else {
            val address = addressList[0]
            Log.i(TAG, getString(R.string.address_found))
            // The LatLng sent back is rebuilt from the requested coordinates, not taken from the
            // address's own position.
            deliverAddressToReceiver(Constants.FETCH_ADDRESS_SUCCESS, address.getAddressLine(0), LatLng(location.latitude, location.longitude))
        }
    }
}
