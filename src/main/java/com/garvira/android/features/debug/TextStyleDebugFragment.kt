/*
 * Builds a debug list of text samples, one for each style resource found by reflecting over
 * R.style, each followed by a label that later shows measured size metrics in sp. Radio-button
 * clicks update the theme field through onOptionClicked, and every change reruns populateSamples,
 * which clears and rebuilds the whole list. Sizes can only be read after layout, so each sample
 * either posts a metrics runnable at once or attaches a one-shot layout listener that posts it
 * after the first layout. The runnable then writes the metrics into that sample's label.
 */
package com.garvira.android.features.debug

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.garvira.android.R
import com.garvira.android.extensions.dpToPx
import com.garvira.android.extensions.pxToSp
import com.garvira.android.extensions.pxToSpInt
import com.garvira.android.features.reader.ReaderTheme.BLACK
import com.garvira.android.features.reader.ReaderTheme.GRAY
import com.garvira.android.features.reader.ReaderTheme.SEPIA
import com.garvira.android.features.reader.ReaderTheme.WHITE
import kotlin.math.roundToInt

/**
 * Lists every Widget.Garvira.TextView.* style and TextAppearance.Garvira.* appearance with a sample
 * text and a label showing measured size metrics.
 */
class TextStyleDebugFragment : Fragment() {

    /**
     * Selected theme, WHITE by default; it drives the checked button and the root background.
     */
    private var theme = WHITE
    private var sampleEnabled = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to container.
        return inflater.inflate(R.layout.fragment_text_style_debug, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All six buttons share one handler, which tells them apart by id.
        requireView().findViewById<RadioButton>(R.id.themeWhite).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.themeSepia).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.themeGray).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.themeBlack).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.stylesEnabled).setOnClickListener { onOptionClicked(it) }
        requireView().findViewById<RadioButton>(R.id.stylesDisabled).setOnClickListener { onOptionClicked(it) }

        // First build of the sample list, with the default theme.
        populateSamples()
    }

    private fun onOptionClicked(view: View) {
        // The styles branches set sampleEnabled as a side effect and yield the current theme, so
        // theme is unchanged.
        theme = when (view.id) {
            R.id.themeWhite -> WHITE
            R.id.themeSepia -> SEPIA
            R.id.themeGray -> GRAY
            R.id.themeBlack -> BLACK
            R.id.stylesEnabled -> { sampleEnabled = true; theme }
            R.id.stylesDisabled -> { sampleEnabled = false; theme }
            else -> theme
        }

        // Each click rebuilds every sample, so any metrics already posted are written to labels
        // that are no longer shown.
        populateSamples()
    }

    /**
     * Lint's SetTextI18n is suppressed because the sample and label strings are built in code, not
     * taken from resources.
     */
    @SuppressLint("SetTextI18n")
    private fun populateSamples() {
        val context = requireContext()

        // Only the current theme's button is set checked; nothing here unchecks the others.
        when (theme) {
            WHITE -> requireView().findViewById<RadioButton>(R.id.themeWhite).isChecked = true
            SEPIA -> requireView().findViewById<RadioButton>(R.id.themeSepia).isChecked = true
            GRAY -> requireView().findViewById<RadioButton>(R.id.themeGray).isChecked = true
            BLACK -> requireView().findViewById<RadioButton>(R.id.themeBlack).isChecked = true
        }

        // Text views
        requireView().findViewById<LinearLayout>(R.id.stylesLayout).removeAllViews()
        // Reflection lists every field of the generated R.style class, so styles are found without
        // naming them in code.
        val fields = R.style::class.java.fields
        // R field names use underscores where the style names use dots
        fields.map { it.name.replace('_', '.') }
            .filter { it.startsWith("Widget.Garvira.TextView.") }.sorted()
            .forEach {
                // getIdentifier returns 0 when no style has that name; the view is then built with
                // no default style resource.
                val styleId = resources.getIdentifier(it, "style", context.packageName)
                // The style is passed as defStyleRes, so the full widget style applies, not just
                // its text attributes.
                val textView = TextView(context, null, 0, styleId)
                textView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(
                        context.dpToPx(16f).roundToInt(),
                        context.dpToPx(32f).roundToInt(),
                        context.dpToPx(16f).roundToInt(),
                        0
                    )
                }
                // Fixed sample text of accented Latin letters, long enough to wrap or be cut off
                // in single-line styles.
                textView.text = "\u00c7'est \u00c9g\u00e9t \u012en pl\u00c0t\u0118\u00c1 qu\u00cam \u00e7'\u00c8st-\u00c5-d\u012er\u0118 d\u00d4n\u00c9c sc\u00cbl\u0118r\u012esqu\u0112 \u00c9g\u0118t s\u00c9d \u012eps\u00dcm, m\u00c3gn\u00c8s \u00c6\u00d9ct\u00d3r l\u012e\u00e7l\u00c5 h\u0100b\u00cft\u00c0ss\u0118"
                // Styles that make the view single-line get an end ellipsis, so the long sample is
                // cut off at the end instead of clipped.
                if (textView.isSingleLine) {
                    textView.isSingleLine = true
                    textView.ellipsize = TextUtils.TruncateAt.END
                }
                // Each sample is added just before its label, so the list alternates sample and
                // label.
                requireView().findViewById<LinearLayout>(R.id.stylesLayout).addView(textView)

                // The label uses the DebugLabel appearance and a 4 dp top margin instead of 32 dp,
                // so it sits close under its sample.
                val textViewLabel = AppCompatTextView(context)
                textViewLabel.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(
                        context.dpToPx(16f).roundToInt(),
                        context.dpToPx(4f).roundToInt(),
                        context.dpToPx(16f).roundToInt(),
                        0
                    )
                }
                TextViewCompat.setTextAppearance(textViewLabel, R.style.DebugLabel)
                requireView().findViewById<LinearLayout>(R.id.stylesLayout).addView(textViewLabel)

                // Setup text view metrics
                if (textView.width > 0 && textView.height > 0 && !textView.isLayoutRequested) {
                    // A freshly built view has zero size until it is laid out, so this branch is
                    // taken only when the view already has a size. The post still defers the
                    // reading to a later message on the main looper.
                    Handler().post(StyleSampleMetricsRunnable(context, textView, textViewLabel, it))
                } else {
                    // In the usual case the listener waits for the first layout, removes itself
                    // and then posts the same kind of runnable.
                    textView.addOnLayoutChangeListener(StyleSampleLayoutListener(
                        context,
                        textView,
                        textViewLabel,
                        it
                    ))
                }
            }

        // Text appearances
        val fields2 = R.style::class.java.fields
        // The same name mapping and sort as above, but matching text appearances, so all
        // appearances follow all widget styles in the list.
        fields2.map { it.name.replace('_', '.') }
            .filter { it.startsWith("TextAppearance.Garvira.") }.sorted()
            .forEach {
                // If no match is found this is 0, and setTextAppearance below gets resource 0.
                val styleId = resources.getIdentifier(it, "style", context.packageName)
                // A plain AppCompatTextView with no default style, so only the appearance's text
                // attributes differ between these samples.
                val textView = AppCompatTextView(context)
                textView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(
                        context.dpToPx(16f).roundToInt(),
                        context.dpToPx(32f).roundToInt(),
                        context.dpToPx(16f).roundToInt(),
                        0
                    )
                }
                textView.text = "\u00c7'est \u00c9g\u00e9t \u012en pl\u00c0t\u0118\u00c1 qu\u00cam \u00e7'\u00c8st-\u00c5-d\u012er\u0118 d\u00d4n\u00c9c sc\u00cbl\u0118r\u012esqu\u0112 \u00c9g\u0118t s\u00c9d \u012eps\u00dcm, m\u00c3gn\u00c8s \u00c6\u00d9ct\u00d3r l\u012e\u00e7l\u00c5 h\u0100b\u00cft\u00c0ss\u0118"
                // The appearance is applied after construction and changes text attributes only,
                // not layout or padding.
                TextViewCompat.setTextAppearance(textView, styleId)
                // Same end-ellipsis handling as for the widget styles.
                if (textView.isSingleLine) {
                    textView.isSingleLine = true
                    textView.ellipsize = TextUtils.TruncateAt.END
                }
                requireView().findViewById<LinearLayout>(R.id.stylesLayout).addView(textView)

                val textViewLabel = AppCompatTextView(context)
                textViewLabel.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(
                        context.dpToPx(16f).roundToInt(),
                        context.dpToPx(4f).roundToInt(),
                        context.dpToPx(16f).roundToInt(),
                        0
                    )
                }
                TextViewCompat.setTextAppearance(textViewLabel, R.style.DebugLabel)
                requireView().findViewById<LinearLayout>(R.id.stylesLayout).addView(textViewLabel)

                // Setup text view metrics
                if (textView.width > 0 && textView.height > 0 && !textView.isLayoutRequested) {
                    // Same deferral as for the styles, but the runnable reports no leading.
                    Handler().post(AppearanceSampleMetricsRunnable(context, textView, textViewLabel, it))
                } else {
                    textView.addOnLayoutChangeListener(AppearanceSampleLayoutListener(
                        context,
                        textView,
                        textViewLabel,
                        it
                    ))
                }
            }

        // theme.applyTo runs after the background is set from theme.textColor, so anything it sets
        // on the scroll view takes precedence.
        val scrollView = requireView().findViewById<ScrollView>(R.id.rootLayout)
        scrollView.setBackgroundResource(theme.textColor)
        theme.applyTo(scrollView)
    }

    /**
     * A nested class, not inner, so it keeps no reference to the fragment, only the views and
     * context passed in.
     */
    class StyleSampleLayoutListener(
        private val context: Context,
        private val textView: TextView,
        private val label: AppCompatTextView,
        private val text: String
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Removing itself first makes the listener one-shot, so later relayouts do not post
            // more runnables.
            v.removeOnLayoutChangeListener(this)
            // The post waits until the current layout pass has finished before textView is
            // measured.
            Handler().post(StyleSampleMetricsRunnable(context, textView, label, text))
        }
    }

    /**
     * Writes the style name and its text size, line leading and view height into the label, all in
     * sp.
     */
    class StyleSampleMetricsRunnable(
        private val context: Context,
        private val textView: TextView,
        private val label: AppCompatTextView,
        private val text: String
    ) : Runnable {
        override fun run() {
            // String.format uses the default locale, so the decimal separator can be a comma.
            val size = String.format("%.1f", context.pxToSp(textView.textSize))
            // Leading needs two laid-out lines; a single-line or ellipsized sample shows "-".
            val leading = if (textView.lineCount >= 2) {
                val r1 = Rect()
                textView.getLineBounds(0, r1)
                val r2 = Rect()
                textView.getLineBounds(1, r2)
                String.format("%.1f", context.pxToSpInt(r2.bottom - r1.bottom))
            } else {
                "-"
            }
            // This is the full view height, including padding, not just the text.
            val height = String.format("%.1f", context.pxToSpInt(textView.height))
            label.text = text + "\nText size: $size sp\nLeading: $leading sp\nHeight: $height sp"
        }
    }
    
    /**
     * Same one-shot layout wait as StyleSampleLayoutListener, used for the text-appearance
     * samples.
     */
    class AppearanceSampleLayoutListener(
        private val context: Context,
        private val textView: AppCompatTextView,
        private val label: AppCompatTextView,
        private val text: String
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Detaches at once so the runnable is posted only once per sample.
            v.removeOnLayoutChangeListener(this)
            Handler().post(AppearanceSampleMetricsRunnable(context, textView, label, text))
        }
    }

    /**
     * Writes the appearance name, text size and view height into the label; unlike the style
     * version it reports no leading.
     */
    class AppearanceSampleMetricsRunnable(
        private val context: Context,
        private val textView: AppCompatTextView,
        private val label: AppCompatTextView,
        private val text: String
    ) : Runnable {
        override fun run() {
            // textSize is in px, so it is converted to sp and shown with one decimal place.
            val size = String.format("%.1f", context.pxToSp(textView.textSize))
            // The height covers the whole view, measured after layout.
            val height = String.format("%.1f", context.pxToSpInt(textView.height))
            label.text = text + "\nText size: $size sp\nHeight: $height sp"
        }
    }
}
