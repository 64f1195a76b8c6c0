/*
 * Writes a nullable count into a TextView through a public binder that delegates to a private
 * formatter.
 */
package com.garvira.android.features.stats

import android.widget.TextView
import com.garvira.android.R
import java.text.NumberFormat

object CounterLabels {
    fun bindCounter(view: TextView, counter: Int?) {
        setCounterText(view, counter)
    }

    private fun setCounterText(textView: TextView, counter: Int?) {
        // Null shows the dash string and zero shows blank text; the view is enabled only for
        // non-zero counts.
        if (counter == null) {
            textView.text = textView.resources.getString(R.string.dash)
        } else if (counter == 0) {
            textView.text = ""
        } else {
            textView.text = NumberFormat.getInstance().format(counter)
        }
        textView.isEnabled = counter != null && counter != 0
    }
}
