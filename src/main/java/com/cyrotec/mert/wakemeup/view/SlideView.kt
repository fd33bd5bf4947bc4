/*
 * A slide-to-confirm control that inflates a layout holding a seek bar and a label. User drags are
 * kept inside 5..95, and the label fades from black toward white as the bar moves. The listener
 * fires once when a drag reaches past 95. On release, the bar snaps back to 5, the label turns
 * black again and the once-per-drag flag clears, so the next drag can fire again.
 */
package com.cyrotec.mert.wakemeup.view

import android.content.Context
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.ColorUtils
import android.util.AttributeSet
import android.widget.SeekBar
import com.cyrotec.mert.wakemeup.R
import kotlinx.android.synthetic.main.layout_slide_view.view.*
import kotlin.math.log

class SlideView : ConstraintLayout {
    interface OnSlidingListener {
        fun onSlidingCompleted()
    }

    private var mOnSlidingListener : OnSlidingListener? = null
    //Set once a slide passed the end, until the finger is lifted
    private var mSlidingCompleted = false

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        inflate(context, R.layout.layout_slide_view, this)

        sbAlarm.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // With progress clamped to 5..95, value runs from 0 at 5 to about 0.93 at 95,
                    // which is log base 24 of 19, so the label never turns fully white; at 50 it
                    // is about 0.72.
                    val clampProgress = Math.min(Math.max(progress, 5), 95)
                    // Logarithmic fade of the label from black to white as the slider advances
                    val value = log(clampProgress / 5.0, 24.0).toFloat()

                    // Writing progress back keeps the thumb inside 5..95; such writes come back
                    // with fromUser false, so the check above ignores them.
                    if(progress < 5) {
                        seekBar?.progress = 5
                    } else if(progress > 95) {
                        seekBar?.progress = 95
                        // Holding past the end keeps sending changes, but the flag lets the
                        // listener run only once until the finger lifts.
                        if (!mSlidingCompleted) {
                            mSlidingCompleted = true
                            mOnSlidingListener?.onSlidingCompleted()
                        }
                    }

                    tvAlarmSlider.setTextColor(ColorUtils.blendARGB(Color.BLACK, Color.WHITE, value))
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                mSlidingCompleted = false
                seekBar?.progress = 5
                tvAlarmSlider.setTextColor(ContextCompat.getColor(context, android.R.color.black))
            }
        })
    }

    /**
     * Passing null detaches the listener, and later completed slides notify no one.
     */
    fun setOnSlidingListener(onSlidingListener: OnSlidingListener?) {
        mOnSlidingListener = onSlidingListener
    }
}
