/*
 * Robolectric tests for the repeating countdown service. While the saved alarm time is still
 * ahead, it posts an ongoing notification with the whole minutes left. Once that time has passed,
 * it clears the saved time, the notification and its own repeating alarm.
 */
package com.cyrotec.mert.wakemeup.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.NumberPicker
import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.activity.TimerActivity
import com.cyrotec.mert.wakemeup.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotificationAlarmServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Only service PendingIntents are kept, which leaves the per-minute alarm and drops the exact
     * broadcast.
     */
    private val minuteAlarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { shadowOf(it.operation).isService }

    private fun run(intent: Intent) = Robolectric.buildIntentService(NotificationAlarmService::class.java, intent).create().handleIntent()

    @Test
    fun notificationCountsMinutesLeft() {
        // 90 seconds left is 1.5 minutes, which must read as 2 minutes left, so the service rounds
        // up.
        prefs.edit().putLong(Constants.ALARM_TIME, System.currentTimeMillis() + 90 * 1000).commit()
        run(Intent(app, NotificationAlarmService::class.java))

        val notification = notifications.getNotification(Constants.ALARM_NOTIFICATION_ID)
        assertEquals("2 minutes left", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    }

    @Test
    fun passedTimeClearsTimer() {
        // The timer is set for one minute through the real dialog, so the test captures the exact
        // intent the repeating alarm would deliver.
        val timer = Robolectric.buildActivity(TimerActivity::class.java).setup().get()
        timer.findViewById<View>(R.id.btnTimerSet).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<NumberPicker>(R.id.npMinute)!!.value = 1
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val minuteAlarm = shadowOf(minuteAlarms.single().operation).savedIntent
        // The first run, with the time still ahead, posts the notification that the later run must
        // remove.
        run(minuteAlarm)

        // Moving the saved time 1 ms into the past makes the next run treat the timer as over.
        prefs.edit().putLong(Constants.ALARM_TIME, System.currentTimeMillis() - 1).commit()
        run(minuteAlarm)
        assertFalse(prefs.contains(Constants.ALARM_TIME))
        assertNull(notifications.getNotification(Constants.ALARM_NOTIFICATION_ID))
        assertTrue(minuteAlarms.isEmpty())
    }
}
