package com.cyrotec.mert.wakemeup.service

import android.app.AlarmManager
import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder

import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.activity.TimerActivity
import com.cyrotec.mert.wakemeup.utils.Constants

/**
 * Either clears an expired alarm or posts an ongoing notification counting the minutes left.
 */
class NotificationAlarmService : IntentService("") {

    override fun onHandleIntent(intent: Intent) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // A missing ALARM_TIME reads as 0, which is always in the past, so it takes the clearing
        // branch.
        val alarmTime = preferences.getLong(Constants.ALARM_TIME, 0)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (alarmTime < System.currentTimeMillis()) {
            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            val callingIntent = Intent(applicationContext, NotificationAlarmService::class.java)
            val pendingIntent = PendingIntent.getService(applicationContext, Constants.ALARM_NOTIFICATION_INTENT_ID, callingIntent, 0)

            // Cancel only matches an alarm registered with the same request code and an equal
            // intent: the repeating alarm that TimerActivity.startAlarm set for this service.
            alarmManager.cancel(pendingIntent)
            notificationManager.cancel(Constants.ALARM_NOTIFICATION_ID)
            preferences.edit().remove(Constants.ALARM_TIME).apply()
        } else {
            // Whole minutes left plus one, never below 1 here. For example, 90 s gives 1 + 1 = 2,
            // 30 s gives 0 + 1 = 1, and exactly 60 s gives 2.
            val diff = (alarmTime - System.currentTimeMillis()) / (60 * 1000) + 1

            val alarmIntent = Intent(this, TimerActivity::class.java)

            // This ensures that when user taps on notification, they are taken to the
            // app with the Up button
            val resultPendingIntent = TaskStackBuilder.create(this).run {
                // Add the parent stack of TimerActivity to ensure that
                // when they tap on the Up button they go back to parenting stack
                addParentStack(TimerActivity::class.java)
                // Add the intent launched when the notification is tapped
                addNextIntent(alarmIntent)
                // Get the pending intent that launches the whole stack
                getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
            }

            val channelId = getString(R.string.notification_channel_id)
            // The count selects the plural form through toInt(), while the Long value is what gets
            // formatted.
            val builder = NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher_notification)
                    .setContentTitle(getText(R.string.alarm_notification_title))
                    .setContentText(String.format(resources.getQuantityString(R.plurals.alarm_notification_content, diff.toInt()), diff))
                    .setContentIntent(resultPendingIntent)
                    .setShowWhen(false)
                    .setOngoing(true)

            // Post notification
            notificationManager.notify(Constants.ALARM_NOTIFICATION_ID, builder.build())
        }
    }

}
