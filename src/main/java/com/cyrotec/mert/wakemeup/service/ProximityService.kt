/*
 * Watches the device's location against a destination stored as JSON in the default shared
 * preferences, and raises an alarm once the device is close enough. Each non-stop start bumps the
 * shared runningServiceCount, and only the first one does the setup. That setup parses the
 * destination, builds a fused location client and callback, and requests high-accuracy updates
 * every DEFAULT_INTERVAL. Each reading either updates an ongoing distance notification and
 * shortens the update interval as the gap closes, or, inside the proximity distance, clears the
 * destination, opens MapsActivity with AlarmActivity on top and stops. The notification's cancel
 * action returns here as STOP_KEY, which clears the notifications and the stored destination,
 * while onDestroy resets the count and removes the updates.
 */
package com.cyrotec.mert.wakemeup.service

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.IBinder
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import android.support.v4.content.ContextCompat
import android.util.Log
import android.widget.Toast

import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.activity.AlarmActivity
import com.cyrotec.mert.wakemeup.activity.MapsActivity
import com.cyrotec.mert.wakemeup.model.PickedLocation
import com.cyrotec.mert.wakemeup.utils.Constants
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson

class ProximityService : Service() {

    //Location listener
    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    /**
     * Built once per tracked start; removeLocationUpdates needs this same object to cancel the
     * request, and it is reused when the interval changes.
     */
    private lateinit var mLocationCallback: LocationCallback
    //Location request
    private lateinit var mLocationRequest: LocationRequest
    //Selected location
    private var mSelectedLocation: Location? = null

    /**
     * Lower bound in ms between delivered updates, whatever interval is requested.
     */
    private val FASTEST_INTERVAL: Long = 1000
    //In km/h; 3600 turns km/h times milliseconds into metres
    private val DEFAULT_SPEED = 120
    /**
     * 300000 ms, five minutes; at DEFAULT_SPEED that is 300000*120/3600 = 10000 m of travel per
     * wait.
     */
    private val DEFAULT_INTERVAL: Long = 1000 * 5 * 60
    /**
     * 10000 ms; at DEFAULT_SPEED one wait covers 10000*120/3600 = 333 m in Long arithmetic.
     */
    private val MIN_INTERVAL: Long = 10 * 1000

    /**
     * Log tag taken from the runtime class name.
     */
    private val TAG = this::class.java.name

    //Running instance count
    companion object {
        /**
         * Lives in the companion, so every instance sees the same value; it counts start requests
         * that are not STOP_KEY.
         */
        var runningServiceCount = 0

        //Number of consecutive low accuracy readings before they are used
        val LOW_ACCURACY_THRESHOLD = 3
    }

    //Low accuracy GPS count
    private var lowAccuracyCount = 0

    //Create location update request
    private fun createLocationRequest(interval:Long) {
        // Replaces the request object; a running request keeps the old one until updates are
        // stopped and started again.
        mLocationRequest = LocationRequest()
        mLocationRequest.interval = interval
        mLocationRequest.fastestInterval = FASTEST_INTERVAL
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    //Start location updates
    private fun startLocationUpdates() {
        // Without fine location permission this does nothing. The null looper makes callbacks
        // arrive on the calling thread's looper.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null).addOnFailureListener {
                Log.d(TAG, "Location updates couldn't start")
            }.addOnSuccessListener {
                Log.d(TAG, "Location updates started")
            }
        }
    }

    //Clear location update requests
    private fun stopLocationUpdates() {
        // Removal is keyed by the callback, so whatever request it was registered with ends.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
        Log.d(TAG, "Location updates stopped")
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        //One instance runs however often it was started, so none is running now
        runningServiceCount = 0
        // Only the ongoing proximity notification is cleared here, not the paused one.
        val notifyManager = baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifyManager.cancel(Constants.PROXIMITY_NOTIFICATION_ID)
        Log.d(TAG,("OnDestroy:$runningServiceCount"))
        //Only a start that tracks a destination creates the client
        if (::mFusedLocationClient.isInitialized) stopLocationUpdates()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //Init objects
        val notifyManager = baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The SELECTED_LOCATION key holds the destination JSON.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(baseContext)

        //If intent is kill it
        if (intent?.action == Constants.STOP_KEY) {
            //Hide notifications
            notifyManager.cancel(Constants.PROXIMITY_NOTIFICATION_ID)
            // The stop path also clears the paused notification, unlike onDestroy.
            notifyManager.cancel(Constants.PROXIMITY_NOTIFICATION_PAUSED_ID)
            //Show toast
            Toast.makeText(baseContext,
                    baseContext.getText(R.string.alarm_cancelled),
                    Toast.LENGTH_LONG).show()
            //Clear data
            sharedPref.edit().apply {
                // With the key gone, a later start reads an empty string, parses to null and stops
                // at once.
                remove(Constants.SELECTED_LOCATION)
                apply()
            }
            // This leads to onDestroy, which resets the count and removes updates if a client
            // exists.
            stopSelf()
            return START_NOT_STICKY
        }
        //Otherwise start the alarm
        else {
            // A second start while tracking only increments, skips setup and returns the base
            // result.
            runningServiceCount++
            if(runningServiceCount==1)
            {
                //Get location from preferences
                val selectedLocationJson = sharedPref.getString(Constants.SELECTED_LOCATION, "")
                // A missing key falls back to an empty string, which Gson parses to null.
                val selectedLocationParsed = Gson().fromJson(selectedLocationJson, PickedLocation::class.java)
                //Kill service if there is no selected location
                if(selectedLocationParsed==null){
                    // The count was already incremented; onDestroy sets it back to zero.
                    stopSelf()
                    return START_NOT_STICKY
                }
                //Transform it to a location object
                mSelectedLocation = Location("").apply {
                    // The provider name is empty; this Location only serves as the target for
                    // distanceTo.
                    latitude = selectedLocationParsed.latLng.latitude
                    longitude = selectedLocationParsed.latLng.longitude
                }
                // Created only on this path, which is why onDestroy checks isInitialized.
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
                mLocationCallback = object: LocationCallback(){
                    override fun onLocationResult(locationResult: LocationResult?) {
                        super.onLocationResult(locationResult)
                        // Read again on every result, so a changed setting applies mid-trip;
                        // compared against metres below, and a non-numeric value makes toInt
                        // throw.
                        val proximityDistance = sharedPref.getString("proximity_distance", "250").toInt()

                        for (location in locationResult!!.locations) {
                            //Log accuracy and location
                            Log.d(TAG, ("Location: " + location.latitude + "," + location.longitude))
                            Log.d(TAG, ("Accuracy: " + location.accuracy))
                            //Skip low accuracy readings until they repeat LOW_ACCURACY_THRESHOLD times in a row
                            if(location.accuracy>150) {
                                // Accuracy is a radius in metres. Readings of 200, 180 and 170
                                // give counts 1 and 2, which are skipped, and then 3, which is
                                // used; any reading of 150 or better resets the run.
                                lowAccuracyCount++
                                if(lowAccuracyCount<LOW_ACCURACY_THRESHOLD)
                                    continue
                            }
                            else
                                lowAccuracyCount = 0
                            // Subtracting the accuracy radius measures to the near edge of the
                            // uncertainty circle: 400 m away at 200 m accuracy gives 200, inside
                            // the default 250. The result can be negative.
                            val distance = location.distanceTo(mSelectedLocation) - location.accuracy
                            // Only used for the notification text.
                            val km = distance / 1000
                            //If distance is smaller than threshold, wake up
                            if (distance < proximityDistance) {
                                //Clear data
                                PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().apply {
                                    remove(Constants.SELECTED_LOCATION)
                                    apply()
                                }
                                //Required to start multiple activities
                                val firstIntent = Intent(applicationContext, MapsActivity::class.java)
                                // NEW_TASK is needed because the start comes from the application
                                // context, not an activity.
                                firstIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                val secondIntent = Intent(applicationContext, AlarmActivity::class.java)
                                secondIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                // Starts both at once so AlarmActivity sits above MapsActivity and
                                // going back lands on the map.
                                ContextCompat.startActivities(applicationContext, arrayOf(firstIntent,secondIntent))
                                //Stop this service
                                stopSelf()
                            } else {
                                //Creating pending intent for notification
                                val resultIntent = Intent(applicationContext, MapsActivity::class.java)
                                val stackBuilder = TaskStackBuilder.create(applicationContext)
                                stackBuilder.addParentStack(MapsActivity::class.java)
                                stackBuilder.addNextIntent(resultIntent)
                                // The same request code and FLAG_UPDATE_CURRENT make every reading
                                // reuse one PendingIntent.
                                val resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                                // The cancel action comes back to this service as STOP_KEY.
                                val stopIntent = Intent(applicationContext, ProximityService::class.java).setAction(Constants.STOP_KEY)
                                val stopPendingIntent = PendingIntent.getService(applicationContext, 0, stopIntent, 0)
                                val channelId = getString(R.string.notification_channel_id)
                                // Same notification id on each reading, so the ongoing
                                // notification is replaced with the new km value rather than
                                // stacked.
                                val builder = NotificationCompat.Builder(applicationContext, channelId)
                                        .setSmallIcon(R.mipmap.ic_launcher_notification)
                                        .setContentTitle(this@ProximityService.getText(R.string.alarm_proximity_title))
                                        .setContentText(String.format(this@ProximityService.getString(R.string.alarm_proximity_content), km))
                                        .setContentIntent(resultPendingIntent)
                                        .addAction(R.mipmap.ic_launcher_notification, getString(R.string.cancel), stopPendingIntent)
                                        .setShowWhen(false)
                                        .setOngoing(true)
                                //Send it
                                notifyManager.notify(Constants.PROXIMITY_NOTIFICATION_ID, builder.build())
                                // The interval of the request now in force.
                                var interval = mLocationRequest.interval
                                //Adjust the interval
                                if(interval*DEFAULT_SPEED/3600>distance-proximityDistance && interval>MIN_INTERVAL)
                                {
                                    // The old request has to be removed before a new one is
                                    // registered with the same callback.
                                    stopLocationUpdates()
                                    // Halves until the way covered at DEFAULT_SPEED in one wait
                                    // fits the remaining gap or reaches MIN_INTERVAL. From 300000
                                    // ms (10000 m), a 3000 m gap gives 150000 (5000 m) and stops
                                    // at 75000 (2500 m). A small gap can end below MIN_INTERVAL.
                                    while (interval*DEFAULT_SPEED/3600>distance-proximityDistance && interval>MIN_INTERVAL)
                                        interval/=2
                                    // Registered with the existing callback, so lowAccuracyCount
                                    // and the destination carry over.
                                    createLocationRequest(interval)
                                    startLocationUpdates()
                                    Log.d(TAG, "Current interval: $interval")
                                }
                            }
                        }
                    }
                }
                // Tracking starts at the five-minute interval and only shortens as the gap closes.
                createLocationRequest(DEFAULT_INTERVAL)
                // Checked here as well so a denial shows a toast and stops, where
                // startLocationUpdates alone would do nothing.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates()
                } else {
                    Toast.makeText(this.applicationContext, this.getString(R.string.location_permission_denied), Toast.LENGTH_SHORT).show()
                    // The client already exists, so onDestroy will call removeLocationUpdates.
                    stopSelf()
                }
            }
        }
        // Every start that is not an early exit gets the base Service result, unlike the
        // START_NOT_STICKY exits above.
        return super.onStartCommand(intent, flags, startId)
    }
}
