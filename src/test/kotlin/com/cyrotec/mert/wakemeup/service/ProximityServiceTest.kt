/*
 * Drives ProximityService under Robolectric with a saved destination, simulated GPS fixes and a
 * virtual main looper. The tests check the notification text and polling interval, the
 * low-accuracy filter, the wake-up near the destination, and the cancel and restart paths. Before
 * each test, startWithDestination resets the shared running count, grants fine location, saves a
 * PickedLocation at 41.0, 29.0 and starts the service. Each fix call then moves the clock on,
 * delivers a location and runs the looper, so the service has already reacted when the asserts
 * run.
 */
package com.cyrotec.mert.wakemeup.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.activity.AlarmActivity
import com.cyrotec.mert.wakemeup.activity.MapsActivity
import com.cyrotec.mert.wakemeup.model.PickedLocation
import com.cyrotec.mert.wakemeup.utils.Constants
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProximityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var controller: ServiceController<ProximityService>

    @Before
    fun startWithDestination() {
        // runningServiceCount belongs to the class rather than to an instance, so it is reset here
        // to keep one test's services from affecting the next.
        ProximityService.runningServiceCount = 0
        // The permission is granted before create so that the service can register for GPS
        // updates. commit writes the destination synchronously.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        prefs.edit().putString(Constants.SELECTED_LOCATION, Gson().toJson(PickedLocation("Galata Tower", 41.0, 29.0))).commit()
        controller = Robolectric.buildService(ProximityService::class.java).create().startCommand(0, 1)
    }

    /** A fix [metres] north of the destination, a few minutes after the last one. */
    private fun fix(metres: Double, accuracy: Float = 10f): Location {
        // idleFor moves the virtual clock five minutes and runs any main-looper work due by then,
        // so each fix is newer than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // One degree of latitude is about 111,195 m (6,371 km × π / 180), so 5000 m north adds
            // about 0.04497°.
            latitude = 41.0 + metres / 111195
            longitude = 29.0
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(locationManager).simulateLocation(location)
        // The listener is called on the main looper, so idle makes the service handle the fix
        // before fix returns.
        shadowOf(Looper.getMainLooper()).idle()
        return location
    }

    /**
     * single() fails if the service holds no GPS request or more than one, so it also checks that
     * each new request replaces the old one.
     */
    private fun interval() = shadowOf(locationManager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis

    private fun notification() = notifications.getNotification(Constants.PROXIMITY_NOTIFICATION_ID)

    @Test
    fun tracksKilometresLeftAndPollsFasterNearer() {
        // Before any fix, the service polls every 300,000 ms.
        assertEquals(5 * 60 * 1000L, interval())
        fix(3_000_000.0)
        val text = notification().extras.getString(Notification.EXTRA_TEXT)
        // A point 3,000,000 m north gives about 3000 km. The regex accepts 3000 to 3009 km with
        // either a dot or a comma as the decimal separator.
        assertTrue(text, text!!.matches(Regex("300\\d[.,]\\d\\d km left")))
        // FLAG_ONGOING_EVENT marks the notification as ongoing, so the user cannot dismiss it
        // while tracking runs.
        assertTrue(notification().flags and Notification.FLAG_ONGOING_EVENT != 0)
        // 300 s at 120 km/h covers 10 km, far less than the gap.
        assertEquals(300000L, interval())

        // Halved while one interval at 120 km/h covers more than the 4.74 km gap: 150, 75 s.
        fix(5000.0)
        assertEquals(75000L, interval())
    }

    @Test
    fun tracksAgainAfterRestartAndStopsCleanWhenIdle() {
        // A second start and then destroy must still let a fresh instance register again at the
        // initial 5-minute interval.
        controller.startCommand(0, 2).destroy()
        controller = Robolectric.buildService(ProximityService::class.java).create().startCommand(0, 1)
        assertEquals(5 * 60 * 1000L, interval())
        controller.destroy()

        // A stop to an idle service, or a start with nothing saved, ends without tracking.
        Robolectric.buildService(ProximityService::class.java).withIntent(Intent().setAction(Constants.STOP_KEY)).create().startCommand(0, 1).destroy()
        Robolectric.buildService(ProximityService::class.java).create().startCommand(0, 1).destroy()
        // An empty list shows that every controller built above left no GPS request behind.
        assertTrue(shadowOf(locationManager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun lowAccuracyFixesSkippedUntilThreeInARow() {
        // Accuracy of 200 m counts as low. The first two such fixes post nothing, and the third is
        // accepted.
        fix(5000.0, accuracy = 200f)
        fix(5000.0, accuracy = 200f)
        assertNull(notification())
        fix(5000.0, accuracy = 200f)
        assertTrue(notification() != null)
    }

    @Test
    fun wakesUpNearDestination() {
        // A fix 200 m from the destination counts as arrival: the saved destination is cleared,
        // both activities start, and the service stops itself.
        fix(200.0)

        assertFalse(prefs.contains(Constants.SELECTED_LOCATION))
        // nextStartedActivity pops one recorded start per call. The starts are compared as a set
        // because their order is not fixed.
        val started = listOf(shadowOf(app).nextStartedActivity, shadowOf(app).nextStartedActivity)
        assertEquals(setOf(MapsActivity::class.java.name, AlarmActivity::class.java.name), started.map { it.component!!.className }.toSet())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun cancelActionStopsAlarm() {
        fix(5000.0)
        // The notification must have exactly one action. Sending its PendingIntent records a
        // service start, which nextStartedService then returns.
        notification().actions.single().actionIntent.send()
        val cancel = shadowOf(app).nextStartedService
        assertEquals(Constants.STOP_KEY, cancel.action)
        // The stop intent is delivered back to the same running instance as its second start.
        controller.withIntent(cancel).startCommand(0, 2)

        assertNull(notification())
        assertEquals(app.getString(R.string.alarm_cancelled), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains(Constants.SELECTED_LOCATION))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
