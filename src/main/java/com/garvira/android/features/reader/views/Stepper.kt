/*
 * Provides a numeric control with decrement and increment buttons around a text label. Every
 * change, whether from a button or from code, passes through the value setter. The setter clamps
 * to the current bounds, refreshes the label and buttons, and notifies listener only when the
 * clamped result differs. Changing a bound re-clamps value, so it can report a change too.
 */
package com.garvira.android.features.reader.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.garvira.android.ui.ThemableButton
import com.garvira.android.ui.ThemableTextView
import kotlin.math.max
import kotlin.math.min
import com.garvira.android.R
import util.pt

class Stepper(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    interface Formatter {
        fun format(value: Double): String

        object DefaultFormatter : Formatter {
            override fun format(value: Double): String = value.pt.toString()
        }

        /**
         * Shows an explicit sign except at zero: 3 becomes "+3", -2 becomes "-2" and 0 stays "0".
         */
        object IntegerFormatter : Formatter {
            override fun format(value: Double): String {
                val int = value.pt
                return "%${if (int == 0) "d" else "+d"}".format(int)
            }
        }
    }

    interface ValueListener {
        fun onValueChanged(stepper: Stepper, value: Double)
    }

    var listener: ValueListener? = null
    /**
     * Clamping happens before the comparison. With a maximum of 5 and value 5, setting 6 clamps to
     * 5, so neither the display nor the listener is touched. field is assigned before the
     * callback, so the listener reads the new value.
     */
    var value: Double = 0.0
        set(new) {
            val clamped = clampValue(new)
            if (field != clamped) {
                field = clamped
                updateDisplay()
                listener?.onValueChanged(this, field)
            }
        }

    var stepValue: Double = 1.0

    /**
     * Raising the minimum above the maximum drags the maximum up with it, so the minimum never
     * exceeds the maximum; maximumValue mirrors this downward.
     */
    var minimumValue: Double = 0.0
        set(new) {
            field = new
            if (new > maximumValue) maximumValue = new
            value = clampValue(value)
        }

    var maximumValue: Double = 100.0
        set(new) {
            field = new
            if (new < minimumValue) minimumValue = new
            value = clampValue(value)
        }

    var formatter: Formatter = Formatter.DefaultFormatter
        set(new) {
            field = new
            updateDisplay()
        }

    private val viewCache = mutableMapOf<Int, View?>()
    init {
        inflate(context, R.layout.stepper, this)
        (findCachedViewById(R.id.decrementButton) as ThemableButton).setOnClickListener(this::onDecrementClick)
        (findCachedViewById(R.id.incrementButton) as ThemableButton).setOnClickListener(this::onIncrementClick)
        updateDisplay()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateDisplay()
    }

    private fun onDecrementClick(v: View) = decrement()

    private fun onIncrementClick(v: View) = increment()

    private fun clampValue(new: Double): Double = max(minimumValue, min(new, maximumValue))

    private fun decrement() {
        value -= stepValue
    }

    private fun increment() {
        value += stepValue
    }

    /**
     * Each button is disabled once value sits on that button's bound.
     */
    private fun updateDisplay() {
        (findCachedViewById(R.id.valueTextView) as ThemableTextView).text = formatter.format(value)
        (findCachedViewById(R.id.decrementButton) as ThemableButton).isEnabled = value > minimumValue
        (findCachedViewById(R.id.incrementButton) as ThemableButton).isEnabled = value < maximumValue
    }

    fun findCachedViewById(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }
}
