/*
 * Lets the user pick a countdown in hours and minutes, schedules a wake-up alarm for it, and shows
 * the time left as a label. Confirming the dialog first calls removeAlarm to clear any earlier
 * alarm, then calls startAlarm, which schedules a broadcast to AlarmReceiver and a per-minute
 * repeating start of NotificationAlarmService. The target time is an epoch millisecond value kept
 * in activeAlarmTime and also in default shared preferences under Constants.ALARM_TIME, so
 * onResume can restore it after the activity is recreated. The countdown label is driven by
 * mTimerHandler; onResume and a successful set start it, and onPause stops it.
 */
package com.cyrotec.mert.wakemeup.activity

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import com.cyrotec.mert.wakemeup.R
import com.cyrotec.mert.wakemeup.receiver.AlarmReceiver
import com.cyrotec.mert.wakemeup.service.NotificationAlarmService
import com.cyrotec.mert.wakemeup.utils.Constants

@Suppress("DEPRECATION")
class TimerActivity : AppCompatActivity() {

    /**
     * Request code for the broadcast PendingIntent. removeAlarm and startAlarm build an equal
     * intent with this same code, which lets cancel match the alarm that was scheduled.
     */
    private val ALARM_ID = 120
    /**
     * Absolute wall-clock time of the pending alarm in epoch milliseconds, or 0 when there is
     * none. The dialog preset and the countdown both read it.
     */
    private var activeAlarmTime: Long = 0
    /**
     * Runs the countdown; its posts are removed when it restarts and when the screen pauses.
     */
    private val mTimerHandler = Handler()

    /**
     * Shows hour and minute pickers preset to the time left. OK with a nonzero duration replaces
     * any alarm already scheduled.
     */
    @SuppressLint("InflateParams")
    private fun buildAlarmDialog() {

        val builder = AlertDialog.Builder(this)

        // Inflated with a null parent because the dialog supplies its own container, which is why
        // the lint warning is suppressed above.
        val dialogView = layoutInflater.inflate(R.layout.fragment_timer, null)

        val npHour = dialogView.findViewById<NumberPicker>(R.id.npHour)
        npHour.minValue = 0
        npHour.maxValue = 24

        val npMinute = dialogView.findViewById<NumberPicker>(R.id.npMinute)
        npMinute.minValue = 0
        npMinute.maxValue = 60

        // The pickers are preset only while an alarm is pending; otherwise both stay at 0.
        val remainingTime = activeAlarmTime - System.currentTimeMillis()
        if (remainingTime > 0) {
            // Minutes round up before they are split. For example, 5,400,001 ms is 90.00002
            // minutes, which gives 91: 1 hour and 31 minutes.
            val minutesLeft = Math.ceil(remainingTime / (1000 * 60).toDouble()).toInt()

            npHour.value = minutesLeft / 60

            npMinute.value = minutesLeft % 60


        }

        builder.setView(dialogView)

        builder.setPositiveButton("OK") { _, _ ->

            val timerMilliseconds: Long = (npHour?.value?.times(1000 * 60 * 60L) ?: 0L) + (npMinute?.value?.times(1000 * 60L) ?: 0L)
            val alarmTime = System.currentTimeMillis() + timerMilliseconds


            when {
                // A zero duration only shows a warning, and any alarm already scheduled stays
                // untouched.
                timerMilliseconds == 0L -> Toast.makeText(this@TimerActivity, getString(R.string.zero_timer_warning), Toast.LENGTH_LONG).show()
                else -> {
                    // Cancels the old broadcast and its repeating notification before the new ones
                    // are scheduled. It also zeroes activeAlarmTime and clears the stored
                    // preference.
                    removeAlarm()
                    startAlarm(alarmTime)

                    Toast.makeText(this@TimerActivity, getString(R.string.timer_success), Toast.LENGTH_LONG).show()

                    // This must come after removeAlarm, which resets the field to 0, and before
                    // startTimerUIChanges, which reads it.
                    activeAlarmTime = alarmTime

                    startTimerUIChanges()

                    findViewById<Button>(R.id.btnReset).isEnabled = true
                    findViewById<Button>(R.id.btnTimerSet).text = getString(R.string.change)

                    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                    val editor = prefs.edit()
                    // Stored so that onResume can restore the alarm when the activity is
                    // recreated.
                    editor.putLong(Constants.ALARM_TIME, activeAlarmTime)
                    editor.apply()
                }
            }

        }
        builder.setNegativeButton("CANCEL", null)

        builder.show()
    }


    /**
     * Cancels both scheduled PendingIntents, removes the notification, and clears the stored and
     * in-memory alarm time. AlarmManager.cancel removes the alarms whose intent matches, so this
     * also runs harmlessly when nothing is scheduled.
     */
    private fun removeAlarm() {

        val am = this@TimerActivity.getSystemService(AppCompatActivity.ALARM_SERVICE) as AlarmManager

        val alarmIntent = Intent(this@TimerActivity, AlarmReceiver::class.java)
        val pi = PendingIntent.getBroadcast(this@TimerActivity, ALARM_ID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationServiceIntent = Intent(this@TimerActivity, NotificationAlarmService::class.java)
        val pendingIntentNotification = PendingIntent.getService(this@TimerActivity,
                Constants.ALARM_NOTIFICATION_INTENT_ID,
                notificationServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        am.cancel(pi)
        am.cancel(pendingIntentNotification)

        // Remove notification
        val nm = this@TimerActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(Constants.ALARM_NOTIFICATION_ID)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this@TimerActivity)
        val editor = prefs.edit()
        editor.remove(Constants.ALARM_TIME)
        editor.apply()

        activeAlarmTime = 0

    }

    /**
     * The milliseconds argument is an absolute epoch time, not a duration. Before KitKat, set
     * fires at the exact time; from KitKat on, set may be deferred, so setExact is used instead.
     */
    private fun startAlarm(milliseconds: Long) {
        val am = this@TimerActivity.getSystemService(AppCompatActivity.ALARM_SERVICE) as AlarmManager

        val alarmIntent = Intent(this@TimerActivity, AlarmReceiver::class.java)
        val pi = PendingIntent.getBroadcast(this@TimerActivity, ALARM_ID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationServiceIntent = Intent(this@TimerActivity, NotificationAlarmService::class.java)
        val pendingIntentNotification = PendingIntent.getService(this@TimerActivity,
                Constants.ALARM_NOTIFICATION_INTENT_ID,
                notificationServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.RTC_WAKEUP, milliseconds, pi)
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, milliseconds, pi)
        }

        // Starts the notification service right away. The repeating alarm then takes its first
        // trigger from the current time and fires every 60,000 ms.
        startService(notificationServiceIntent)
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 60, pendingIntentNotification)
    }

    private fun startTimerUIChanges() {
        // Runs once right away, then reposts itself every minute while time remains. Once the time
        // passes, it shows the default label and stops. A countdown already running is dropped.
        mTimerHandler.removeCallbacksAndMessages(null)
        runOnUiThread(object : Runnable {
            override fun run() {
                val remainingTime = activeAlarmTime - System.currentTimeMillis()
                if (remainingTime > 0) {
                    // Minutes round up before they are split, so 59.5 minutes show as 01:00.
                    val minutesLeft = Math.ceil(remainingTime / (1000 * 60).toDouble()).toLong()
                    val hourLeft = minutesLeft / 60
                    val minuteLeft = minutesLeft % 60

                    // For example, 125 minutes left shows as 02:05.
                    findViewById<TextView>(R.id.tvTimer).text = String.format("%02d:%02d", hourLeft, minuteLeft)
                    // Reposts on mTimerHandler, so removeCallbacksAndMessages cancels the pending
                    // run.
                    mTimerHandler.postDelayed(this, 1000 * 60.toLong())
                } else {
                    // Not reposting here ends the countdown.
                    findViewById<TextView>(R.id.tvTimer).text = getString(R.string.timer)

                }
            }
        })
    }


    /**
     * Both the label and the set button open the same dialog; reset cancels the alarm.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timer)

        findViewById<Button>(R.id.btnReset).setOnClickListener {
            // removeAlarm does not touch any views, so the buttons and the label are reset here.
            removeAlarm()

            findViewById<Button>(R.id.btnReset).isEnabled = false
            findViewById<Button>(R.id.btnTimerSet).text = getString(R.string.set)
            findViewById<TextView>(R.id.tvTimer).text = getString(R.string.timer)
        }

        findViewById<TextView>(R.id.tvTimer).setOnClickListener {
            buildAlarmDialog()
        }

        findViewById<Button>(R.id.btnTimerSet).setOnClickListener {
            buildAlarmDialog()
        }
    }


    override fun onResume() {
        super.onResume()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Reloaded because activeAlarmTime starts at 0 whenever the activity is recreated.
        activeAlarmTime = prefs.getLong(Constants.ALARM_TIME, 0)

        // A stored time that has already passed counts as no alarm for the buttons, and the stored
        // value is left in place.
        if (activeAlarmTime > System.currentTimeMillis()) {
            findViewById<Button>(R.id.btnReset).isEnabled = true
            findViewById<Button>(R.id.btnTimerSet).text = getString(R.string.change)
        } else {
            findViewById<Button>(R.id.btnReset).isEnabled = false
            findViewById<Button>(R.id.btnTimerSet).text = getString(R.string.set)
        }

        // Shows the countdown, or the default label if no time remains.
        startTimerUIChanges()
    }

    override fun onPause() {
        super.onPause()
        // onResume starts the countdown again.
        mTimerHandler.removeCallbacksAndMessages(null)
    }

}
