/*
 * A custom view that inflates its own layout and shows one action button for a Form. The button's
 * label and enabled state, a reading-progress marker and a click action that opens either the
 * audio player or the reader are all set by the form. bindForm can be called again for each new
 * form, and every call rewrites the label, enabled flags, progress visibility and click listener.
 * Child views are looked up by id and kept in viewCache, so repeated binds skip repeated tree
 * searches.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

import app.core.AppComponent as AppHost

import com.garvira.android.R
import com.garvira.android.features.audiobook.AudioBookActivity
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Form
import com.garvira.android.models.FormType
import com.google.android.material.button.MaterialButton

import kotlin.math.max
import kotlin.math.min

class ReadBookAffordance(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs), AppHost {

    init {
        LayoutInflater.from(context).inflate(
            R.layout.component_read_book_affordance,
            this,
            true
        )
    }

    /**
     * getOrPut runs findViewById again when the stored value is null, so only views that were
     * found stay cached.
     */
    private val viewCache = mutableMapOf<Int, View?>()
    private fun findCachedView(@IdRes id: Int) =
        viewCache.getOrPut(id) { findViewById(id) }

    fun bindForm(form: Form?) {
        if (form == null) {
            // With a null form, the view hides progress, shows the read-now label, removes any
            // earlier click listener and disables the button, its container and itself.
            findCachedView(R.id.progressIndicator)!!.visibility = View.GONE
            (findCachedView(R.id.sampleButton) as MaterialButton).setText(R.string.read_book_read_now)
            (findCachedView(R.id.sampleButton) as MaterialButton).setOnClickListener(null)
            (findCachedView(R.id.sampleButton) as MaterialButton).isEnabled = false
            (findCachedView(R.id.sampleButtonContainer) as ConstraintLayout).isEnabled = false
            isEnabled = false
            return
        }
        // Missing progress counts as zero, which picks the start labels and hides the progress
        // marker.
        val readingProgress = form.readingProgress ?: 0f
        // A licence whose start is later than now counts as a future rental.
        val futureRental = form.licence?.after != null &&
            form.licence.after > EpochTimestamp.now
        val hasForSale = form.prices?.any() == true
        // Branch order sets priority: access beats sample, and sample beats buy. For example, an
        // audio form with access and progress 0.4 gets the listen label, enabled.
        val (buttonText, isEnabled) = when {
            form.access -> when {
                readingProgress > 0f -> when (form.formType) {
                    FormType.AUDIO -> R.string.audio_book_item_listen to true
                    else -> R.string.audio_book_item_continue_reading to true
                }
                form.formType == FormType.AUDIO -> R.string.audio_book_item_listen_now to true
                else -> R.string.read_book_read_now to true
            }
            form.sample -> when {
                form.formType == FormType.AUDIO -> R.string.audio_book_item_sample_now to true
                else -> R.string.buy_book_sample_now to true
            }
            // Future rentals and forms with any price get a buy label but stay disabled.
            futureRental || hasForSale -> R.string.read_book_buy_now to false
            else -> R.string.read_book_not_available to false
        }
        (findCachedView(R.id.sampleButton) as MaterialButton).setText(buttonText)
        (findCachedView(R.id.sampleButton) as MaterialButton).isEnabled = isEnabled
        (findCachedView(R.id.sampleButtonContainer) as ConstraintLayout).isEnabled = isEnabled
        this.isEnabled = isEnabled
        if (isEnabled && readingProgress > 0f) {
            val guideline = findCachedView(R.id.guideline) as Guideline
            val params = guideline.layoutParams as ConstraintLayout.LayoutParams
            // Progress is clamped to between 0.01 and 1, so 1.7 becomes 1.0 and 0.002 becomes
            // 0.01.
            params.guidePercent = max(0.01f, min(readingProgress, 1f))
            // Assigning the changed params back is what applies the new percent.
            guideline.layoutParams = params
            findCachedView(R.id.progressIndicator)!!.visibility = View.VISIBLE
        } else {
            findCachedView(R.id.progressIndicator)!!.visibility = View.GONE
        }
        (findCachedView(R.id.sampleButton) as MaterialButton).setOnClickListener {
            // AUDIO opens the player and starts playback. EPUB, PDF or a null type opens the
            // reader by id. Any other type does nothing.
            when {
                form.formType == FormType.AUDIO -> {
                    AudioBookActivity.openPlayer(
                        it.context,
                        form,
                        source = AudioBookActivity.Source.BOOK_PAGE,
                        startPlaying = true
                    )
                }
                form.formType == FormType.EPUB ||
                    form.formType == FormType.PDF ||
                    form.formType == null -> {
                    ReaderActivity.open(
                        it.context,
                        form.id
                    )
                }
            }
        }
    }
}
