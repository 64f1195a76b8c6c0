/*
 * Displays one read-aloud entry: the author's avatar and name, the title, the elapsed time, a
 * page-location button, an overflow menu, a privacy control and an audio player. CellProps.create
 * gathers the needed data from AppState. bind first clears what an earlier binding left behind
 * with resetViews, then pushes the props into the inflated layout. User actions leave the cell
 * either as navigation through context extensions or as requests dispatched to the store, such as
 * privacy updates and deletions confirmed in a dialog. While the avatar has no size yet, loading
 * is handed to ReadAloudCellImageListener, which waits for layout.
 */
package com.garvira.android.features.readaloud

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.iterator
import app.core.AppComponent
import com.squareup.picasso.Picasso
import com.garvira.android.components.PrivacyIndicator
import com.garvira.android.extensions.ImageTransform
import com.garvira.android.extensions.openReaderForReadAloud
import com.garvira.android.extensions.openUserProfile
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Acl
import com.garvira.android.models.ReadAloud
import com.garvira.android.models.getElapsedTimeString
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Segmentation
import com.garvira.android.ui.AudioView
import com.google.android.material.button.MaterialButton
import app.image.ImageUrls
import com.garvira.android.R

class ReadAloudCell(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    AppComponent {

    /**
     * Snapshot of one cell's data; readAloud is null when the id is not found in state, and bind
     * then leaves the cell empty.
     */
    data class CellProps(
        val readingContext: ReadingContext?,
        val readAloud: ReadAloud?,
        val privacyIndicatorProps: PrivacyIndicator.Props,
        val startSentenceId: Int?,
        val endSentenceId: Int?,
        val showOpenAction: Boolean,
        val showDeleteAction: Boolean
    ) {
        companion object {
            fun create(
                state: AppState,
                readAloudId: String,
                readingContext: ReadingContext?,
                showOpenAction: Boolean = true,
                showDeleteAction: Boolean = true
            ): CellProps {
                // Both quotes are looked up in the quote namespace of readingContext. If the
                // read-aloud or either quote is missing, the matching sentence id is null, and a
                // null start keeps the page button hidden.
                val readAloud = state.readAlouds.byId[readAloudId]
                val startQuote = state.quotes.ns(readingContext).quotesById[readAloud?.startQuoteId]
                val endQuote = state.quotes.ns(readingContext).quotesById[readAloud?.endQuoteId]
                return CellProps(
                    readingContext,
                    readAloud,
                    PrivacyIndicator.Props.create(state, readAloud?.acl),
                    startQuote?.sentenceId,
                    endQuote?.sentenceId,
                    showOpenAction,
                    showDeleteAction
                )
            }
        }
    }

    init {
        // Attaches the layout to this FrameLayout, so the findViewById calls below search its
        // children.
        LayoutInflater.from(context).inflate(R.layout.read_aloud_cell, this, true)
    }

    private fun handleMenuItem(
        readAloud: ReadAloud,
        readingContext: ReadingContext?,
        menuItem: MenuItem
    ): Boolean = when {
        menuItem.itemId == R.id.menu_object_open -> {
            context.openReaderForReadAloud(
                readAloud.readAloudId,
                readingContext
            )
            true
        }
        menuItem.itemId == R.id.menu_object_delete -> {
            confirmDelete(readAloud)
            true
        }
        else -> {
            false
        }
    }

    fun stopAudio() {
        findViewById<AudioView>(R.id.read_aloud_detail_audio_view).pausePlayback()
    }

    fun bind(props: CellProps?) {
        // Clearing first keeps a recycled cell from showing text, listeners or images from its
        // previous read-aloud, even when the new props are null.
        resetViews()

        if (props == null) return
        val readAloud = props.readAloud ?: return

        val imageView = findViewById<ImageButton>(R.id.read_aloud_detail_profile_image)
        // ImageUrls.withSize needs the real pixel size, so an unmeasured view, or one waiting for
        // layout, defers the load to a listener that reads the size after layout.
        if (imageView.width <= 0 || imageView.height <= 0 || imageView.isLayoutRequested) {
            imageView.addOnLayoutChangeListener(ReadAloudCellImageListener(props, imageView))
        } else {
            Picasso.get().load(
                ImageUrls.withSize(readAloud.user.imageUrl, imageView.width, imageView.height)
            )
                .transform(ImageTransform())
                .into(imageView)
        }
        imageView.setOnClickListener { imageView.context.openUserProfile(readAloud.user.userId) }

        findViewById<MaterialButton>(R.id.read_aloud_detail_profile_name).apply {
            text = readAloud.user.name.toString()
            setOnClickListener { context.openUserProfile(readAloud.user.userId) }
        }

        findViewById<TextView>(R.id.read_aloud_detail_title).text = readAloud.title

        findViewById<TextView>(R.id.read_aloud_detail_date).text =
            readAloud.created.getElapsedTimeString()

        // Show the page location only when the start sentence is known.
        val startSentenceId = props.startSentenceId
        if (startSentenceId != null) {
            findViewById<MaterialButton>(R.id.read_aloud_detail_button).apply {
                val startPage = Segmentation.pseudoPageNumberForSentenceId(startSentenceId)
                val endSentenceId = props.endSentenceId
                // A read-aloud with no known end, or one that ends on its start sentence, shows a
                // single page. Otherwise it shows a range: start page 3 and end page 5 fill the
                // range string with 3 and 5.
                text = if (endSentenceId != null && endSentenceId != startSentenceId) {
                    val endPage = Segmentation.pseudoPageNumberForSentenceId(endSentenceId)
                    context.getString(R.string.reactions_book_page_range, startPage, endPage)
                } else {
                    context.getString(R.string.reactions_book_page, startPage)
                }
                // Opens the reader at the start sentence itself, not at the top of its page.
                setOnClickListener {
                    ReaderActivity.open(
                        context,
                        readAloud.formId,
                        ReaderPosition.Sentence(startSentenceId, ReaderPosition.Source.Navigation),
                        props.readingContext
                    )
                }
                visibility = View.VISIBLE
            }
        }

        findViewById<ImageButton>(R.id.menu_overflow).apply {
            var menu = PopupMenu(context, this)
            menu.inflate(R.menu.menu_object_detail)
            menu.menu.findItem(R.id.menu_object_open)?.apply {
                isVisible = props.showOpenAction
            }
            menu.menu.findItem(R.id.menu_object_delete)?.apply {
                // Delete shows only when the caller allows it and the ACL grants delete; a null
                // ACL or a null permission counts as not allowed.
                isVisible = (props.showDeleteAction && (readAloud.acl?.can?.delete ?: false))
            }

            // When every menu item is hidden, the overflow button is hidden too, so it never opens
            // an empty menu.
            if (menu.menu.iterator().asSequence().any { it.isVisible }) {
                menu.setOnMenuItemClickListener {
                    handleMenuItem(readAloud, props.readingContext, it)
                }
                setOnClickListener { menu.show() }
                isEnabled = true
                visibility = View.VISIBLE
            } else {
                setOnClickListener(null)
                visibility = GONE
            }
        }

        findViewById<PrivacyIndicator>(R.id.read_aloud_detail_privacy).apply {
            listener = object : PrivacyIndicator.OnPrivacyChangedListener {
                override fun onPrivacyChanged(acl: Acl) {
                    // An Acl without a value dispatches nothing.
                    acl.value?.let {
                        this@ReadAloudCell.store.dispatch(
                            ReadAloudsRequests.UpdatePrivacy(
                                readAloud.readAloudId,
                                it,
                                props.readingContext
                            )
                        )
                    }
                }
            }
            setProps(props.privacyIndicatorProps)
        }

        findViewById<AudioView>(R.id.read_aloud_detail_audio_view).bindReadAloud(readAloud.content)
    }

    /**
     * The read-aloud is deleted only from the positive button; cancel just closes the dialog.
     */
    private fun confirmDelete(aloud: ReadAloud) {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(R.string.delete_read_aloud_title)
        dialogBuilder.setMessage(
            dialogBuilder.context.getString(
                R.string.delete_read_aloud_message,
                aloud.title
            )
        )
        dialogBuilder.setPositiveButton(R.string.delete) { dialog, which ->
            store.dispatch(ReadAloudsRequests.Delete(readAloudId = aloud.readAloudId))
        }
        dialogBuilder.setNegativeButton(R.string.cancel, null)
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
    }

    private fun resetViews() {
        findViewById<ImageButton>(R.id.read_aloud_detail_profile_image).apply {
            // Cancelling the pending Picasso request stops a slow load from an earlier binding
            // from replacing the placeholder.
            Picasso.get().cancelRequest(this)
            setImageResource(R.drawable.ic_person)
            setOnClickListener(null)
        }
        findViewById<Button>(R.id.read_aloud_detail_profile_name).apply {
            text = ""
            setOnClickListener(null)
        }
        findViewById<TextView>(R.id.read_aloud_detail_title).text = ""
        findViewById<TextView>(R.id.read_aloud_detail_date).text = ""
        findViewById<MaterialButton>(R.id.read_aloud_detail_button).apply {
            text = ""
            setOnClickListener(null)
            visibility = View.GONE
        }
        // This only disables the button and removes its handler; bind decides whether it is shown
        // or hidden.
        findViewById<ImageButton>(R.id.menu_overflow).apply {
            setOnClickListener(null)
            isEnabled = false
        }
        findViewById<PrivacyIndicator>(R.id.read_aloud_detail_privacy).apply {
            listener = null
            setProps(null)
        }
        findViewById<AudioView>(R.id.read_aloud_detail_audio_view).reset()
    }
}
