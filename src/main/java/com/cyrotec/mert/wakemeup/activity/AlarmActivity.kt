/*
 * Full-screen alarm: on creation it starts the device's default alarm sound on the alarm stream
 * and waits for the SlideView to report a completed slide, which stops the sound and closes the
 * screen.
 */
package com.cyrotec.mert.wakemeup.activity

import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.view.SlideView

@Suppress("DEPRECATION")
class AlarmActivity : AppCompatActivity(), SlideView.OnSlidingListener {

    private lateinit var mRingtone: Ringtone

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)

        // Rings the default alarm sound until the user slides to stop it.
        mRingtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        mRingtone.streamType = AudioManager.STREAM_ALARM
        // The looping setter exists only from API 28, so earlier releases play the sound without
        // this request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mRingtone.isLooping = true
        }
        mRingtone.play()

        findViewById<SlideView>(R.id.svAlarm).setOnSlidingListener(this)
    }

    override fun onSlidingCompleted() {
        mRingtone.stop()
        finish()
    }
}
