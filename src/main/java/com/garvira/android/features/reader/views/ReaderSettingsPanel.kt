/*
 * Drives the reader's settings panel, which has a common page and an advanced page that slide
 * sideways inside one FrameLayout. Controls are wired when the panel is attached, and each user
 * change goes to Listener as a single call rather than being applied here. The host pushes current
 * values in through applySettings, which also keeps them for the font family and font size
 * buttons. The two page transitions cancel each other's pending animations, so only the newest one
 * can hide a page.
 */
package com.garvira.android.features.reader.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.RadioButton
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.garvira.android.features.reader.FontFamily
import com.garvira.android.features.reader.FontSize
import com.garvira.android.features.reader.ReaderSettings
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.TextAlignment
import com.garvira.android.ui.ThemableButton
import com.garvira.android.ui.ThemableImageView
import com.garvira.android.ui.ThemableSwitch
import com.garvira.android.ui.ThemableTextView
import com.google.android.material.button.MaterialButton
import com.garvira.android.R
import util.pt

class ReaderSettingsPanel(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Receives changes made in the panel. Because applySettings clears listener while it writes to
     * the controls, these calls come only from user input.
     */
    interface Listener {
        fun onDoneClicked()
        fun setTheme(theme: ReaderTheme)
        fun setLineSpacing(value: Int)
        fun setParagraphSpacing(value: Int)
        fun setWordSpacing(value: Int)
        fun setTextAlignment(alignment: com.garvira.android.features.reader.TextAlignment)
        fun setBoldEnabled(enabled: Boolean)
        fun setSpreadEnabled(enabled: Boolean)
        fun setHyphenationEnabled(enabled: Boolean)
        fun setFontFamily(value: FontFamily)
        fun selectFontSize(value: FontSize)
    }

    var listener: Listener? = null
    private val viewCache = mutableMapOf<Int, View?>()
    /**
     * Holds the last values given to applySettings. It is null until then, and while it is null
     * the font family and font size buttons do nothing.
     */
    private var settings: ReaderSettings? = null

    /**
     * Shared by both page transitions. A factor above 1 makes each slide start slower and speed up
     * more sharply toward the end.
     */
    private val interpolator = AccelerateInterpolator(1.5f)

    init {
        inflate(context, R.layout.reader_settings_panel, this)
    }

    /**
     * Listeners and tooltips are set again on each attach, replacing the earlier ones. Placing the
     * pages needs a real width, because the advanced page is parked one width to the right.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (findCachedViewById(R.id.whiteThemeButton) as RadioButton).setOnClickListener(this::onSettingClick)
        TooltipCompat.setTooltipText(findCachedViewById(R.id.whiteThemeButton) as RadioButton, resources.getString(R.string.reader_theme_white))
        (findCachedViewById(R.id.sepiaThemeButton) as RadioButton).setOnClickListener(this::onSettingClick)
        TooltipCompat.setTooltipText(findCachedViewById(R.id.sepiaThemeButton) as RadioButton, resources.getString(R.string.reader_theme_sepia))
        (findCachedViewById(R.id.grayThemeButton) as RadioButton).setOnClickListener(this::onSettingClick)
        TooltipCompat.setTooltipText(findCachedViewById(R.id.grayThemeButton) as RadioButton, resources.getString(R.string.reader_theme_gray))
        (findCachedViewById(R.id.blackThemeButton) as RadioButton).setOnClickListener(this::onSettingClick)
        TooltipCompat.setTooltipText(findCachedViewById(R.id.blackThemeButton) as RadioButton, resources.getString(R.string.reader_theme_black))
        (findCachedViewById(R.id.previousFontButton) as ThemableButton).setOnClickListener(this::onSettingClick)
        (findCachedViewById(R.id.nextFontButton) as ThemableButton).setOnClickListener(this::onSettingClick)
        (findCachedViewById(R.id.decreaseFontSizeButton) as ThemableButton).setOnClickListener(this::onSettingClick)
        (findCachedViewById(R.id.increaseFontSizeButton) as ThemableButton).setOnClickListener(this::onSettingClick)
        (findCachedViewById(R.id.justifySwitch) as ThemableSwitch).setOnCheckedChangeListener(this::onAlignmentChanged)
        // The spread row is a reusable setting layout, so its title, description and switch are
        // reached through that layout's own children rather than by top-level ids.
        findCachedViewById(R.id.spreadSettingLayout)!!.findViewById<ThemableTextView>(R.id.settingTitle).text = context.getString(R.string.reader_spread_title)
        findCachedViewById(R.id.spreadSettingLayout)!!.findViewById<ThemableTextView>(R.id.settingDescription).text = context.getString(R.string.reader_spread_description)
        findCachedViewById(R.id.spreadSettingLayout)!!.findViewById<ThemableSwitch>(R.id.settingSwitch).setOnCheckedChangeListener(this::onSpreadToggled)
        (findCachedViewById(R.id.boldSwitch) as ThemableSwitch).setOnCheckedChangeListener(this::onBoldToggled)
        (findCachedViewById(R.id.hyphenationSwitch) as ThemableSwitch).setOnCheckedChangeListener(this::onHyphenationToggled)
        (findCachedViewById(R.id.lineSpacingStepper) as Stepper).apply {
            // All three steppers run from -5 to +5 in steps of 1 and show signed integers. All of
            // their changes go through stepperListener, which tells them apart.
            minimumValue = -5.0
            maximumValue = 5.0
            stepValue = 1.0
            formatter = Stepper.Formatter.IntegerFormatter
            listener = stepperListener
        }
        (findCachedViewById(R.id.paragraphSpacingStepper) as Stepper).apply {
            minimumValue = -5.0
            maximumValue = 5.0
            stepValue = 1.0
            formatter = Stepper.Formatter.IntegerFormatter
            listener = stepperListener
        }
        (findCachedViewById(R.id.wordSpacingStepper) as Stepper).apply {
            minimumValue = -5.0
            maximumValue = 5.0
            stepValue = 1.0
            formatter = Stepper.Formatter.IntegerFormatter
            listener = stepperListener
        }
        (findCachedViewById(R.id.advancedSettingsButton) as MaterialButton).setOnClickListener(this::onSettingClick)
        (findCachedViewById(R.id.doneButton) as MaterialButton).setOnClickListener(this::onSettingClick)
        (findCachedViewById(R.id.backButton) as MaterialButton).setOnClickListener(this::onSettingClick)
        // If the panel is already laid out, the pages are placed at once. Otherwise a one-shot
        // listener removes itself on the first layout change and places them then, once width is
        // no longer zero.
        if (width > 0 && height > 0 && !isLayoutRequested) {
            showSettingsPage(animated = false)
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(view: View, i: Int, i2: Int, i3: Int, i4: Int, i5: Int, i6: Int, i7: Int, i8: Int) {
                    view.removeOnLayoutChangeListener(this)
                    showSettingsPage(false)
                }
            })
        }
    }

    /**
     * Writes settings into every control. The theme radio buttons report through click listeners,
     * so checking one here fires nothing even apart from the muting below.
     */
    fun applySettings(settings: ReaderSettings) {
        // The listener is detached while the views are updated so that they do not report the new values back
        val savedListener = listener
        listener = null
        // Kept for onSettingClick and cycleFontFamily, which step from these values. The size
        // buttons below are disabled at either end of the FontSize range, where previous or next
        // returns null.
        this.settings = settings

        setBackgroundColor(ContextCompat.getColor(context, settings.theme.backgroundColor))

        when (settings.theme) {
            ReaderTheme.WHITE -> (findCachedViewById(R.id.whiteThemeButton) as RadioButton).isChecked = true
            ReaderTheme.SEPIA -> (findCachedViewById(R.id.sepiaThemeButton) as RadioButton).isChecked = true
            ReaderTheme.GRAY -> (findCachedViewById(R.id.grayThemeButton) as RadioButton).isChecked = true
            ReaderTheme.BLACK -> (findCachedViewById(R.id.blackThemeButton) as RadioButton).isChecked = true
        }

        (findCachedViewById(R.id.fontNameTextView) as ThemableTextView).text = settings.fontFamily.getDisplayName(context)

        (findCachedViewById(R.id.decreaseFontSizeButton) as ThemableButton).isEnabled = settings.fontSize.previous() != null
        (findCachedViewById(R.id.increaseFontSizeButton) as ThemableButton).isEnabled = settings.fontSize.next() != null

        (findCachedViewById(R.id.alignLeftImageView) as ThemableImageView).isSelected = settings.textAlignment == com.garvira.android.features.reader.TextAlignment.LEFT
        (findCachedViewById(R.id.justifyImageView) as ThemableImageView).isSelected = settings.textAlignment == com.garvira.android.features.reader.TextAlignment.JUSTIFY

        (findCachedViewById(R.id.justifySwitch) as ThemableSwitch).isChecked = settings.textAlignment == com.garvira.android.features.reader.TextAlignment.JUSTIFY
        // The spread switch is reached through its row layout, as in onAttachedToWindow. The
        // steppers after it clamp what they receive to -5..5, so a stored value outside that range
        // is shown at the nearest bound.
        findCachedViewById(R.id.spreadSettingLayout)!!.findViewById<ThemableSwitch>(R.id.settingSwitch).isChecked = settings.useEditorStyle
        (findCachedViewById(R.id.boldSwitch) as ThemableSwitch).isChecked = settings.showPageNumbers
        (findCachedViewById(R.id.hyphenationSwitch) as ThemableSwitch).isChecked = settings.enableChangePageWithVolume
        (findCachedViewById(R.id.lineSpacingStepper) as Stepper).value = settings.lineSpacing.toDouble()
        (findCachedViewById(R.id.paragraphSpacingStepper) as Stepper).value = settings.letterSpacing.toDouble()
        (findCachedViewById(R.id.wordSpacingStepper) as Stepper).value = settings.wordSpacing.toDouble()

        (findCachedViewById(R.id.containerLayout) as ConstraintLayout).apply {
            settings.theme.applyTo(this)
        }
        (findCachedViewById(R.id.fontNameTextView) as ThemableTextView).apply {
            // The font name is drawn in the family it names. The outer context is qualified
            // because apply makes the text view the receiver.
            typeface = settings.fontFamily.getTypeface(this@ReaderSettingsPanel.context)
        }

        listener = savedListener
    }

    /**
     * Returning true consumes every touch that reaches the panel itself, so taps on its empty
     * areas do not fall through to the views behind it.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = true

    /**
     * Returns to the common page. Pending animations on both pages are cancelled first, and a
     * cancelled ViewPropertyAnimator skips its end action, so an unfinished slide to the advanced
     * page cannot hide the common page afterwards. Without animation, the advanced page is parked
     * one panel width to the right and taken out of layout.
     */
    fun showSettingsPage(animated: Boolean) {
        (findCachedViewById(R.id.commonSettingsLayout) as ConstraintLayout).animate().cancel()
        (findCachedViewById(R.id.advancedSettingsLayout) as ConstraintLayout).animate().cancel()
        if (animated) {
            // Both pages slide over the same duration. The common page is made visible before it
            // moves in, and the advanced page is hidden only when its slide out ends.
            val duration = resources.getInteger(R.integer.reader_settings_animation_duration).toLong()
            (findCachedViewById(R.id.commonSettingsLayout) as ConstraintLayout).apply {
                visibility = View.VISIBLE
            }.animate()
                .setDuration(duration)
                .setInterpolator(interpolator)
                .translationX(0f)
                .start()

            (findCachedViewById(R.id.advancedSettingsLayout) as ConstraintLayout).animate()
                .setDuration(duration)
                .setInterpolator(interpolator)
                .translationX(width.toFloat())
                .withEndAction(this::hideAdvancedSettings)
                .start()
        } else {
            (findCachedViewById(R.id.commonSettingsLayout) as ConstraintLayout).apply {
                translationX = 0f
                visibility = View.VISIBLE
            }
            (findCachedViewById(R.id.advancedSettingsLayout) as ConstraintLayout).apply {
                translationX = width.toFloat()
                visibility = View.GONE
            }
        }
    }

    /**
     * Routes every click listener set in onAttachedToWindow by view id. The font size branches
     * return early when no settings have been applied or the size is already at the end of its
     * range.
     */
    private fun onSettingClick(view: View) {
        when (view.id) {
            R.id.whiteThemeButton -> listener?.setTheme(ReaderTheme.WHITE)
            R.id.sepiaThemeButton -> listener?.setTheme(ReaderTheme.SEPIA)
            R.id.grayThemeButton -> listener?.setTheme(ReaderTheme.GRAY)
            R.id.blackThemeButton -> listener?.setTheme(ReaderTheme.BLACK)
            R.id.previousFontButton -> cycleFontFamily(-1)
            R.id.nextFontButton -> cycleFontFamily(1)
            R.id.decreaseFontSizeButton -> listener?.selectFontSize(settings?.fontSize?.previous() ?: return)
            R.id.increaseFontSizeButton -> listener?.selectFontSize(settings?.fontSize?.next() ?: return)
            R.id.advancedSettingsButton -> showAdvancedSettings()
            R.id.doneButton -> listener?.onDoneClicked()
            R.id.backButton -> showSettingsPage(true)
        }
    }

    /**
     * Mirrors the animated branch of showSettingsPage. The common page slides one width to the
     * left and is hidden at the end, while the advanced page is shown and slides in to zero.
     * Cancelling first stops a pending hideAdvancedSettings from removing the page that is
     * arriving.
     */
    private fun showAdvancedSettings() {
        (findCachedViewById(R.id.commonSettingsLayout) as ConstraintLayout).animate().cancel()
        (findCachedViewById(R.id.advancedSettingsLayout) as ConstraintLayout).animate().cancel()
        val duration = resources.getInteger(R.integer.reader_settings_animation_duration).toLong()
        (findCachedViewById(R.id.commonSettingsLayout) as ConstraintLayout).animate()
            .setDuration(duration)
            .setInterpolator(interpolator)
            .translationX(-width.toFloat())
            .withEndAction(this::hideCommonSettings)
            .start()

        (findCachedViewById(R.id.advancedSettingsLayout) as ConstraintLayout).apply {
            visibility = View.VISIBLE
        }.animate()
            .setDuration(duration)
            .setInterpolator(interpolator)
            .translationX(0f)
            .start()
    }

    /**
     * Runs as the end action of showAdvancedSettings, and is skipped if that animation is
     * cancelled.
     */
    private fun hideCommonSettings() {
        (findCachedViewById(R.id.commonSettingsLayout) as ConstraintLayout).visibility = View.GONE
    }

    private fun hideAdvancedSettings() {
        (findCachedViewById(R.id.advancedSettingsLayout) as ConstraintLayout).visibility = View.GONE
    }

    /**
     * Shared by the three steppers. The stepper is matched by identity against the cached views,
     * and its Double value is converted with pt before being passed on as an Int; an unmatched
     * stepper is ignored.
     */
    private val stepperListener = object : Stepper.ValueListener {
        override fun onValueChanged(stepper: Stepper, value: Double) {
            when (stepper) {
                findCachedViewById(R.id.lineSpacingStepper) -> listener?.setLineSpacing(value.pt)
                findCachedViewById(R.id.paragraphSpacingStepper) -> listener?.setParagraphSpacing(value.pt)
                findCachedViewById(R.id.wordSpacingStepper) -> listener?.setWordSpacing(value.pt)
            }
        }
    }

    /**
     * Steps to the neighbouring FontFamily by ordinal, wrapping at both ends. Adding total and
     * taking the remainder again turns Kotlin's negative remainder into a valid index: with four
     * values and ordinal 0, dir -1 gives -1 % 4 = -1, then (-1 + 4) % 4 = 3, the last value.
     */
    private fun cycleFontFamily(dir: Int) {
        val settings = this.settings ?: return
        val total = FontFamily.values().size
        // Wraps around in both directions
        listener?.setFontFamily(FontFamily.values()[(((settings.fontFamily.ordinal + dir) % total) + total) % total])
    }

    /**
     * Looks each id up once below this panel and caches the view. Misses are not cached and are
     * searched for again on every call.
     */
    fun findCachedViewById(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }
}

/**
 * Bound as the justify switch's checked listener. On selects JUSTIFY and off falls back to LEFT,
 * so the switch chooses only between these two.
 */
private fun ReaderSettingsPanel.onAlignmentChanged(button: CompoundButton, checked: Boolean) {
    val alignment = if (checked) TextAlignment.JUSTIFY else TextAlignment.LEFT
    listener?.setTextAlignment(alignment)
}

/**
 * Checked listeners for the three switches. Each passes the new state straight to Listener and
 * drops it while listener is null.
 */
private fun ReaderSettingsPanel.onSpreadToggled(button: CompoundButton, checked: Boolean) {
    listener?.setSpreadEnabled(checked)
}

private fun ReaderSettingsPanel.onBoldToggled(button: CompoundButton, checked: Boolean) {
    listener?.setBoldEnabled(checked)
}

private fun ReaderSettingsPanel.onHyphenationToggled(button: CompoundButton, checked: Boolean) {
    listener?.setHyphenationEnabled(checked)
}
