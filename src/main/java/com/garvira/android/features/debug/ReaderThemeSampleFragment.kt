/*
 * Shows radio buttons for four reader themes and for turning tagged sample views on or off, and
 * keeps the screen in step with two fields. Each click passes through onOptionClicked, which
 * updates theme or sampleEnabled and then calls applyTheme. applyTheme rebuilds the whole visible
 * state from the fields: the checked theme button, the enabled flag of the tagged samples, and the
 * root scroll view's background and theme styling. onViewCreated has to attach the listeners
 * before its first applyTheme call, which shows the defaults.
 */
package com.garvira.android.features.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import com.garvira.android.R
import com.garvira.android.features.reader.ReaderTheme.BLACK
import com.garvira.android.features.reader.ReaderTheme.GRAY
import com.garvira.android.features.reader.ReaderTheme.SEPIA
import com.garvira.android.features.reader.ReaderTheme.WHITE

class ReaderThemeSampleFragment : Fragment() {

    /**
     * Selected theme, WHITE until a theme button is tapped; it is not saved to the Bundle here.
     */
    private var theme = WHITE
    /**
     * Enabled flag applied to each sample view on every applyTheme call.
     */
    private var sampleEnabled = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Not attached to container, because the fragment manager adds the returned view.
        return inflater.inflate(R.layout.fragment_reader_theme_sample, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One shared handler for all six buttons; it switches on the clicked view's id.
        requireView().findViewById<RadioButton>(R.id.themeWhite).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.themeSepia).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.themeGray).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.themeBlack).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.samplesEnabled).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.samplesDisabled).setOnClickListener { onOptionClicked(it) }

        // Shows the default state before any click.
        applyTheme()
    }

    private fun onOptionClicked(view: View) {
        // The sample branches change sampleEnabled and hand back the unchanged theme. For example,
        // samplesEnabled with BLACK set keeps BLACK and sets the flag to true.
        theme = when (view.id) {
            R.id.themeWhite -> WHITE
            R.id.themeSepia -> SEPIA
            R.id.themeGray -> GRAY
            R.id.themeBlack -> BLACK
            R.id.samplesEnabled -> { sampleEnabled = true; theme }
            R.id.samplesDisabled -> { sampleEnabled = false; theme }
            else -> theme
        }

        // Redraws on every click, even one that changed neither field.
        applyTheme()
    }

    private fun applyTheme() {
        // Checks just the current theme's button; the others are not touched here.
        when (theme) {
            WHITE -> requireView().findViewById<RadioButton>(R.id.themeWhite).isChecked = true
            SEPIA -> requireView().findViewById<RadioButton>(R.id.themeSepia).isChecked = true
            GRAY -> requireView().findViewById<RadioButton>(R.id.themeGray).isChecked = true
            BLACK -> requireView().findViewById<RadioButton>(R.id.themeBlack).isChecked = true
        }

        val count = requireView().findViewById<LinearLayout>(R.id.samplesLayout).childCount
        // Direct children of samplesLayout tagged "sample" follow sampleEnabled, and all other
        // children keep their state. Zero children means no work.
        for (i in 0 until count) {
            val child = requireView().findViewById<LinearLayout>(R.id.samplesLayout).getChildAt(i)
            if (child.tag == "sample") {
                child.isEnabled = sampleEnabled
            }
        }

        val scrollView = requireView().findViewById<ScrollView>(R.id.rootLayout)
        // The background comes from theme.textColor, and theme.applyTo runs afterwards, so
        // anything it sets on the scroll view wins over this.
        scrollView.setBackgroundResource(theme.textColor)
        theme.applyTo(scrollView)
    }
}
