/*
 * On any broadcast, starts MainActivity and AlarmActivity together as one new task stack, so
 * AlarmActivity appears on top with MainActivity beneath it for Back navigation.
 */
package com.cyrotec.mert.wakemeup.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat

import com.cyrotec.mert.wakemeup.activity.AlarmActivity
import com.cyrotec.mert.wakemeup.activity.MainActivity

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        ContextCompat.startActivities(context, arrayOf(Intent(context, MainActivity::class.java).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK),
                Intent(context, AlarmActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)))
    }

}
