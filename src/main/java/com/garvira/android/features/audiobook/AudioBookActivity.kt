/*
 * Hosts the audiobook player fragment and offers the entry point that opens it. The companion's
 * openPlayer dispatches an Open action with the form id, optional sentence and start position,
 * then launches this activity with an autoplay flag in its extras. It logs an Open Player event
 * only when a source is given. createFragment copies that flag into the player fragment's
 * arguments, defaulting to false when the intent has no extras.
 */
package com.garvira.android.features.audiobook

import analytics.formMetadata
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import com.garvira.android.extensions.getAutoPlay
import com.garvira.android.extensions.setAutoPlay
import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.models.Form
import com.garvira.android.ui.base.FragmentHostActivity
import app.core.AppComponent

class AudioBookActivity : FragmentHostActivity() {
    companion object: AppComponent {
        fun openPlayer(
                context: Context,
                form: Form,
                sentenceId: Int? = null,
                start: Float? = null,
                options: ActivityOptionsCompat? = null,
                source: Source?,
                startPlaying: Boolean = false,
        ) {
            store.dispatch(AudioBookPlayerActions.Open(form.id, sentenceId, start))
            val intent = Intent(context, AudioBookActivity::class.java)
            Bundle().also {
                intent.putExtras(it.apply { setAutoPlay(startPlaying) })
            }
            context.startActivity(intent, options?.toBundle())
            source?.also {
                eventReporter.logEvent(
                        "Open Player",
                        metadata = mapOf(
                                "source" to it.getDisplayName()
                        ) + formMetadata(form)
                )
            }
        }
    }

    enum class Source {
        BOOK_PAGE,
        BOOKMARK,
        ;

        /**
         * Label sent as the "source" metadata value of the Open Player event.
         */
        fun getDisplayName() = when (this) {
            BOOK_PAGE -> "Book page"
            BOOKMARK -> "Bookmark"
        }
    }

    override fun createFragment(): Fragment {
        return AudioBookPlayerFragment().apply {
            arguments = Bundle().apply { setAutoPlay(intent.extras?.getAutoPlay() ?: false) }
        }
    }
}
