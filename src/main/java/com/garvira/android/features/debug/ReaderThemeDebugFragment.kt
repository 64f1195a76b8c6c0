/*
 * Shows a debug screen where radio buttons pick one of four reader themes and turn tagged sample
 * views on or off. Every click goes through onOptionClicked, which updates the two fields and then
 * calls applyTheme. applyTheme redraws the checked button, the enabled state of the samples and
 * the background from those fields alone, so the screen follows the stored state rather than the
 * individual click. onViewCreated wires the listeners and runs applyTheme once so that the default
 * WHITE, enabled state shows before any click.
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

class ReaderThemeDebugFragment : Fragment() {

    /**
     * Current theme, WHITE by default; nothing here writes it to savedInstanceState, so it lives
     * only as long as this fragment instance.
     */
    private var theme = WHITE
    /**
     * Enabled state for children of samplesLayout tagged "sample"; only the two samples buttons
     * change it.
     */
    private var sampleEnabled = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        return inflater.inflate(R.layout.fragment_reader_theme_debug, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All six buttons share one handler, which tells them apart only by view id.
        requireView().findViewById<RadioButton>(R.id.themeWhite).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.themeSepia).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.themeGray).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.themeBlack).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.samplesEnabled).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.samplesDisabled).setOnClickListener { onOptionClicked(it) }

        // Initial sync so the checked button and the sample state match the field defaults.
        applyTheme()
    }

    private fun onOptionClicked(view: View) {
        // The two sample branches run as side effects inside the expression and yield the current
        // theme. For example, tapping samplesDisabled while SEPIA is set leaves theme as SEPIA and
        // sets sampleEnabled to false.
        theme = when (view.id) {
            R.id.themeWhite -> WHITE
            R.id.themeSepia -> SEPIA
            R.id.themeGray -> GRAY
            R.id.themeBlack -> BLACK
            R.id.samplesEnabled -> { sampleEnabled = true; theme }
            R.id.samplesDisabled -> { sampleEnabled = false; theme }
            else -> theme
        }

        // Runs after every click, including an unknown id that changed nothing.
        applyTheme()
    }

    private fun applyTheme() {
        // Only the button for the current theme is set checked here; nothing in this method
        // unchecks the others.
        when (theme) {
            WHITE -> requireView().findViewById<RadioButton>(R.id.themeWhite).isChecked = true
            SEPIA -> requireView().findViewById<RadioButton>(R.id.themeSepia).isChecked = true
            GRAY -> requireView().findViewById<RadioButton>(R.id.themeGray).isChecked = true
            BLACK -> requireView().findViewById<RadioButton>(R.id.themeBlack).isChecked = true
        }

        val count = requireView().findViewById<LinearLayout>(R.id.samplesLayout).childCount
        // Only direct children whose tag equals the string "sample" are toggled; other children
        // and nested views keep their enabled state. With no children the loop does nothing.
        for (i in 0 until count) {
            val child = requireView().findViewById<LinearLayout>(R.id.samplesLayout).getChildAt(i)
            if (child.tag == "sample") {
                child.isEnabled = sampleEnabled
            }
        }

        val scrollView = requireView().findViewById<ScrollView>(R.id.rootLayout)
        // The background is set from theme.backgroundColor before applyTo, so anything applyTo
        // sets on the scroll view overrides it.
        scrollView.setBackgroundResource(theme.backgroundColor)
        theme.applyTo(scrollView)
    }
}
