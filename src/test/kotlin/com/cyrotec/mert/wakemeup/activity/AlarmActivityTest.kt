/*
 * Robolectric tests that follow the timer alarm from AlarmReceiver into AlarmActivity and check
 * that the sound plays until a full slide. startedByTimer fires the receiver, checks which screens
 * it opened and builds the alarm screen from its intent. ringtone reads the private field by
 * reflection, so renaming mRingtone breaks these tests. slide replays the touch callbacks a finger
 * would produce.
 */
package com.cyrotec.mert.wakemeup.activity

import android.content.Intent
import android.media.AudioManager
import android.media.Ringtone
import android.widget.SeekBar
import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.receiver.AlarmReceiver
import com.cyrotec.mert.wakemeup.view.SlideView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class AlarmActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun startedByTimer(): AlarmActivity {
        // The device's alarm sound, one minute long, at a volume that can be heard.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        AlarmReceiver().onReceive(app, Intent())
        // Each read of nextStartedActivity removes one intent from the queue, so two reads take
        // both screens the receiver opened, in whatever order it opened them.
        val started = listOf(shadowOf(app).nextStartedActivity, shadowOf(app).nextStartedActivity)
        assertEquals(setOf(MainActivity::class.java.name, AlarmActivity::class.java.name), started.map { it.component!!.className }.toSet())
        val alarm = started.single { it.component!!.className == AlarmActivity::class.java.name }
        return Robolectric.buildActivity(AlarmActivity::class.java, alarm).setup().get()
    }

    private fun ringtone(activity: AlarmActivity) = AlarmActivity::class.java.getDeclaredField("mRingtone")
            .apply { isAccessible = true }.get(activity) as Ringtone

    /** Drags the slider to [progress] as a finger would, then lets go. */
    private fun slide(activity: AlarmActivity, progress: Int) {
        val slider = activity.findViewById<SeekBar>(R.id.sbAlarm)
        val listener = shadowOf(slider).onSeekBarChangeListener
        listener.onStartTrackingTouch(slider)
        slider.progress = progress
        listener.onProgressChanged(slider, progress, true)
        listener.onStopTrackingTouch(slider)
    }

    @Test
    fun timerStartsRingingScreen() {
        val activity = startedByTimer()
        assertTrue(ringtone(activity).isPlaying)
    }

    @Test
    fun fullSlideStopsAlarmAndEarlyReleaseSpringsBack() {
        val activity = startedByTimer()
        // Sixty is short of the end, so the test expects the slider to spring back to 5, the sound
        // to keep playing and the screen to stay open.
        slide(activity, 60)
        assertEquals(5, activity.findViewById<SeekBar>(R.id.sbAlarm).progress)
        assertTrue(ringtone(activity).isPlaying)
        assertFalse(activity.isFinishing)

        slide(activity, 100)
        assertFalse(ringtone(activity).isPlaying)
        assertTrue(activity.isFinishing)

        // Moving on past the end after the slide finished completes it only once.
        var completed = 0
        activity.findViewById<SlideView>(R.id.svAlarm).setOnSlidingListener(object : SlideView.OnSlidingListener {
            override fun onSlidingCompleted() { completed++ }
        })
        val slider = activity.findViewById<SeekBar>(R.id.sbAlarm)
        // The new counting listener gets two more user moves past the end and exactly one callback
        // is expected, so the view must not report every progress event beyond its threshold.
        listOf(97, 99).forEach { shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, it, true) }
        assertEquals(1, completed)
    }
}
