/*
 * Start screen that registers the notification channel, starts the service that watches for the
 * task being removed, and sends the user to either the map alarm or the timer alarm. Only the map
 * screen is started for a result, and onActivityResult turns its three failure codes into a long
 * toast.
 */
package com.cyrotec.mert.wakemeup.activity

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.Toast

import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.service.OnClearFromRecentService
import com.cyrotec.mert.wakemeup.utils.Constants

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // ProximityService and NotificationAlarmService post to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26, and creating one whose id is already registered
            // adds no second channel, so this can run on every launch.
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(getString(R.string.notification_channel_id),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }

        // Drops the timer notification when the app is swiped from recents.
        startService(Intent(this, OnClearFromRecentService::class.java))

        // The request code is what lets onActivityResult pick out this screen's result among any
        // others.
        findViewById<Button>(R.id.btnMapAlarm).setOnClickListener {
            startActivityForResult(Intent(this, MapsActivity::class.java), Constants.MAP_ACTIVITY_REQUEST_CODE)
        }

        findViewById<Button>(R.id.btnTimerAlarm).setOnClickListener {
            startActivity(Intent(this, TimerActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.MAP_ACTIVITY_REQUEST_CODE) {
            // MapsActivity finishes with one of these when it can't follow the user's location.
            val message = when (resultCode) {
                // Any other result code, such as a normal finish or a cancel, falls to the else
                // branch and returns without a toast.
                Constants.PERMISSION_DENIED -> R.string.location_permission_denied
                Constants.PERMISSION_DENIED_NEVER_ASK -> R.string.location_permission_never_ask
                Constants.PERMISSION_RESOLUTION_DENIED -> R.string.location_resolution_warn
                else -> return
            }
            Toast.makeText(this, getString(message), Toast.LENGTH_LONG).show()
        }
    }
}
