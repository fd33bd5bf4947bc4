// Stand-in for Google Play services (fused location): hands on to the device's LocationManager.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class LocationRequest {
    var interval: Long = 3600000
    var fastestInterval: Long = 600000
    var priority = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}

class LocationSettingsRequest(val locationRequests: List<LocationRequest>) {

    class Builder {
        private val mRequests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest): Builder {
            mRequests.add(request)
            return this
        }

        fun build() = LocationSettingsRequest(mRequests)
    }
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val mLocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val mListeners = mutableMapOf<LocationCallback, LocationListener>()

    val lastLocation: Task<Location?>
        get() = Tasks.forResult(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    /**
     * Every request goes to the GPS provider with a 0 m minimum distance and only
     * request.interval. Priority and fastestInterval are ignored here, unlike the Play services
     * client, which honours them.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void?> {
        removeLocationUpdates(callback)
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = callback.onLocationResult(LocationResult(listOf(location)))
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String?) {}
            override fun onProviderDisabled(provider: String?) {}
        }
        mListeners[callback] = listener
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener,
                looper ?: Looper.getMainLooper())
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        mListeners.remove(callback)?.let { mLocationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}

/**
 * Succeeds while the GPS provider is on; otherwise asks to open the system location settings.
 */
class SettingsClient(private val mActivity: Activity) {

    /**
     * Here the request is ignored and only the GPS provider is checked, unlike Play services,
     * which checks the settings that each request in it needs.
     */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<Void?> {
        val locationManager = mActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forResult(null)
        }
        val settings = PendingIntent.getActivity(mActivity, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
        return Tasks.forException(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, settings)))
    }
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    fun getSettingsClient(activity: Activity) = SettingsClient(activity)
}
