/*
 * Robolectric tests for the start screen: one checks what launching it sets up and where each
 * button leads, and the other feeds each failure code from the map screen back and reads the toast
 * it causes.
 */
package com.cyrotec.mert.wakemeup.activity

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.service.OnClearFromRecentService
import com.cyrotec.mert.wakemeup.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startOpensBothAlarms() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val channelId = app.getString(R.string.notification_channel_id)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(channelId))
        // The first service the app started must be OnClearFromRecentService, and reading
        // nextStartedService removes it from the queue.
        assertEquals(OnClearFromRecentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        activity.findViewById<View>(R.id.btnMapAlarm).performClick()
        val map = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MapsActivity::class.java.name, map.intent.component!!.className)
        // The map screen must be started for a result with the shared request code, or its failure
        // codes would never reach onActivityResult.
        assertEquals(Constants.MAP_ACTIVITY_REQUEST_CODE, map.requestCode)

        activity.findViewById<View>(R.id.btnTimerAlarm).performClick()
        assertEquals(TimerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun closedMapTellsWhy() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        mapOf(Constants.PERMISSION_DENIED to R.string.location_permission_denied,
                Constants.PERMISSION_DENIED_NEVER_ASK to R.string.location_permission_never_ask,
                Constants.PERMISSION_RESOLUTION_DENIED to R.string.location_resolution_warn).forEach { (result, message) ->
            activity.findViewById<View>(R.id.btnMapAlarm).performClick()
            // receiveResult matches the intent against a started request to recover its request
            // code, so the button is clicked again on every pass before a result is fed back.
            shadowOf(activity).receiveResult(Intent(activity, MapsActivity::class.java), result, null)
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        }
    }
}
