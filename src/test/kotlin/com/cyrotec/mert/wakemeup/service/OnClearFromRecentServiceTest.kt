/*
 * Checks under Robolectric that swiping the app's task away, as OnClearFromRecentService's
 * onTaskRemoved sees it, clears the alarm notification that NotificationAlarmService posted.
 */
package com.cyrotec.mert.wakemeup.service

import android.app.NotificationManager
import android.content.Intent
import android.preference.PreferenceManager
import com.cyrotec.mert.wakemeup.utils.Constants
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnClearFromRecentServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun swipingAppAwayDropsTimerNotification() {
        // The alarm time is set 600,000 ms (ten minutes) ahead before NotificationAlarmService
        // runs, and commit writes it synchronously.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(Constants.ALARM_TIME, System.currentTimeMillis() + 10 * 60 * 1000).commit()
        Robolectric.buildIntentService(NotificationAlarmService::class.java, Intent(app, NotificationAlarmService::class.java))
                .create().handleIntent()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // This shows the notification was posted first, so the null check below proves it was
        // removed.
        assertNotNull(notifications.getNotification(Constants.ALARM_NOTIFICATION_ID))
        // startCommand runs onStartCommand first, so onTaskRemoved reaches a service that is
        // already running.
        val service = Robolectric.buildService(OnClearFromRecentService::class.java).create().startCommand(0, 1).get()

        service.onTaskRemoved(Intent())
        assertNull(notifications.getNotification(Constants.ALARM_NOTIFICATION_ID))
    }
}
