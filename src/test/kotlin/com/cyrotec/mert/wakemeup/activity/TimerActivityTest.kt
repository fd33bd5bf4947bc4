/*
 * Robolectric tests for the timer screen. A chosen hours and minutes value must schedule an exact
 * broadcast to AlarmReceiver and a one-minute repeating start of NotificationAlarmService, save
 * the trigger time and show the countdown. A zero timer is refused, and reset undoes everything.
 * pick drives the real timer dialog through its number pickers and OK button.
 */
package com.cyrotec.mert.wakemeup.activity

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.widget.NumberPicker
import android.widget.TextView
import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.receiver.AlarmReceiver
import com.cyrotec.mert.wakemeup.service.NotificationAlarmService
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TimerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * A getter, so each read sees the alarms scheduled at that moment rather than a list taken at
     * construction.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val minute = 60 * 1000L

    private fun start() = Robolectric.buildActivity(TimerActivity::class.java).setup().get()

    private fun text(activity: TimerActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Opens the timer dialog from [viewId], turns the pickers to [hours]:[minutes] and presses OK. */
    private fun pick(activity: TimerActivity, viewId: Int, hours: Int, minutes: Int) {
        activity.findViewById<TextView>(viewId).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<NumberPicker>(R.id.npHour)!!.value = hours
        dialog.findViewById<NumberPicker>(R.id.npMinute)!!.value = minutes
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun settingTimerSchedulesAlarmsAndCountsDown() {
        val activity = start()
        // Taken before the pick, so the trigger must fall between now plus 90 minutes (90 × 60,000
        // = 5,400,000 ms) measured before and after the pick.
        val earliest = System.currentTimeMillis() + 90 * minute
        pick(activity, R.id.tvTimer, 1, 30)

        // The two alarms are told apart by their PendingIntent kind: the broadcast is the exact
        // wake-up, and the service one repeats every minute for the countdown notification.
        val exact = alarms.single { shadowOf(it.operation).isBroadcast }
        assertEquals(AlarmReceiver::class.java.name, shadowOf(exact.operation).savedIntent.component!!.className)
        assertTrue(exact.triggerAtTime in earliest..System.currentTimeMillis() + 90 * minute)
        val repeating = alarms.single { shadowOf(it.operation).isService }
        assertEquals(NotificationAlarmService::class.java.name, shadowOf(repeating.operation).savedIntent.component!!.className)
        assertEquals(minute, repeating.interval)
        // The saved ALARM_TIME equals the exact alarm's trigger, and NotificationAlarmService
        // reads that value back to count down.
        assertEquals(exact.triggerAtTime, prefs.getLong(Constants.ALARM_TIME, 0))
        assertEquals("01:30", text(activity, R.id.tvTimer))
        assertTrue(activity.findViewById<TextView>(R.id.btnReset).isEnabled)
        assertEquals(app.getString(R.string.change), text(activity, R.id.btnTimerSet))
    }

    @Test
    fun zeroTimerWarnsAndChangesNothing() {
        val activity = start()
        pick(activity, R.id.btnTimerSet, 0, 5)
        val saved = prefs.getLong(Constants.ALARM_TIME, 0)
        // 0:00 is refused: the warning toast appears, and the two alarms, saved time and display
        // from the 0:05 timer stay as they were.
        pick(activity, R.id.btnTimerSet, 0, 0)

        assertEquals(app.getString(R.string.zero_timer_warning), ShadowToast.getTextOfLatestToast())
        assertEquals(2, alarms.size)
        assertEquals(saved, prefs.getLong(Constants.ALARM_TIME, 0))
        assertEquals("00:05", text(activity, R.id.tvTimer))
    }

    @Test
    fun countdownRoundsMinutesUp() {
        // 90 minutes and 30 seconds left is 90.5 minutes, which must show as 01:31 and preload the
        // dialog with 1 and 31, so partial minutes round up.
        prefs.edit().putLong(Constants.ALARM_TIME, System.currentTimeMillis() + 90 * minute + 30000).commit()
        val activity = start()
        assertEquals("01:31", text(activity, R.id.tvTimer))

        activity.findViewById<TextView>(R.id.tvTimer).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(1, dialog.findViewById<NumberPicker>(R.id.npHour)!!.value)
        assertEquals(31, dialog.findViewById<NumberPicker>(R.id.npMinute)!!.value)
    }

    @Test
    fun resetCancelsEverything() {
        val activity = start()
        pick(activity, R.id.btnTimerSet, 0, 5)
        // Running the captured service intent posts the ongoing countdown notification, so reset
        // has something to cancel.
        Robolectric.buildIntentService(NotificationAlarmService::class.java, shadowOf(app).nextStartedService).create().handleIntent()
        assertTrue(notifications.getNotification(Constants.ALARM_NOTIFICATION_ID) != null)

        activity.findViewById<TextView>(R.id.btnReset).performClick()
        // Reset must cancel both alarms, drop the notification, delete the saved time, restore the
        // placeholder text and disable itself.
        assertTrue(alarms.isEmpty())
        assertNull(notifications.getNotification(Constants.ALARM_NOTIFICATION_ID))
        assertFalse(prefs.contains(Constants.ALARM_TIME))
        assertEquals(app.getString(R.string.timer), text(activity, R.id.tvTimer))
        assertFalse(activity.findViewById<TextView>(R.id.btnReset).isEnabled)
    }
}
