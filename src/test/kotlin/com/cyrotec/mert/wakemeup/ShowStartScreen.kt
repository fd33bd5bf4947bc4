package com.cyrotec.mert.wakemeup

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyrotec.mert.wakemeup.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: Robolectric does the host's part, brings MainActivity up and prints
 * the texts its screen shows. Not a job's test.
 */
@RunWith(RobolectricTestRunner::class)
class ShowStartScreen {

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun show() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("${activity.title} shows: " + texts(activity.window.decorView).joinToString(" | "))
    }
}
