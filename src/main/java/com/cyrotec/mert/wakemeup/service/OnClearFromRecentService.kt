/*
 * Watches the app's task: when the user removes it from recents, onTaskRemoved cancels the alarm
 * notification and stops this service. START_NOT_STICKY keeps the system from recreating the
 * service after killing it.
 */
package com.cyrotec.mert.wakemeup.service

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.cyrotec.mert.wakemeup.utils.Constants

class OnClearFromRecentService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(Constants.ALARM_NOTIFICATION_ID)
        stopSelf()
    }

}
