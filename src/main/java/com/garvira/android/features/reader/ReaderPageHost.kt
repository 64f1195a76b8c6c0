/*
 * Builds a BookPaginator whenever the reader's book data, settings or page size change, and
 * publishes it on a conflated channel. A store subscription maps AppState to Props and calls
 * rebuildPaginator, and setting config to a different size invalidates that subscription. A
 * paginator is built only once the page has a positive size and the form id, segmentation and
 * spine are all present. Otherwise null is published, so a null on the channel means no paginator
 * can be built yet.
 */
package com.garvira.android.features.reader

import android.content.Context
import android.widget.FrameLayout
import androidx.annotation.AnyThread
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.core.AppComponent
import app.reader.pages.BookPaginator
import com.garvira.android.extensions.colorToRgbaString
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Segmentation
import com.garvira.gutenberg.PageRendererBuilder
import com.garvira.gutenberg.PageRendererSettings
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

class ReaderPageHost(
    private val context: Context,
    private val owner: LifecycleOwner,
    private val pageRendererBuilder: PageRendererBuilder,
    private val rendererContainer: FrameLayout,
    private val fragmentManager: FragmentManager,
) : AppComponent {

    val paginatorChannel: ReceiveChannel<BookPaginator?> get() = _paginatorChannel

    /**
     * Starts at 0×0, so no paginator is built until a size is set, for example with
     * Config().withSize(1080, 1920).
     */
    var config = Config()
        set (value) {
            // Config compares by size, so assigning an equal size does not touch the subscription.
            if (field != value) {
                field = value
                subscription.invalidate()
            }
        }

    /**
     * Props.fromState maps each AppState to the values a paginator needs, and the callback passes
     * them to rebuildPaginator.
     */
    private val subscription = store.connect(
        owner, { Props.fromState(it) }, { props, _ -> rebuildPaginator(props) }
    )

    // Conflated: consumers only ever see the most recent paginator
    private val _paginatorChannel = Channel<BookPaginator?>(Channel.CONFLATED)

    private fun rebuildPaginator(props: Props) {
        // Reading config once keeps the size check and the constructor arguments on the same
        // snapshot.
        val config = config
        val paginator =
            if (config.pageWidth > 0 && config.pageHeight > 0 && props.formId != null && props.segmentation != null && props.spine != null) {
                BookPaginator(
                    props.formId,
                    props.segmentation,
                    props.spine,
                    config.pageWidth,
                    config.pageHeight,
                    props.readerSettings.toTextStyle(context, config.pageWidth),
                    PageRendererSettings.Style.FixedLayout.DEFAULT.copy(
                        backgroundColor = colorToRgbaString(context, props.readerSettings.theme.backgroundColor)
                    ),
                    rendererContainer,
                    pageRendererBuilder,
                    fragmentManager,
                    owner.lifecycleScope
                )
            } else null
        // On a conflated channel trySend replaces any unread value instead of suspending, so a
        // quick run of rebuilds leaves only the newest.
        _paginatorChannel.trySend(paginator)
    }

    /**
     * Page dimensions, which are the only fields used for equality and hashing.
     */
    class Config(
        val pageWidth: Int = 0,
        val pageHeight: Int = 0
    ) {
        /**
         * Returns a new Config rather than changing this one, since both fields are vals.
         */
        fun withSize(pageWidth: Int, pageHeight: Int): Config {
            return Config(pageWidth, pageHeight)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Config) return false

            if (pageWidth != other.pageWidth) return false
            if (pageHeight != other.pageHeight) return false

            return true
        }

        override fun hashCode(): Int {
            var result = pageWidth
            result = 31 * result + pageHeight
            return result
        }

        override fun toString(): String {
            return "Config(pageWidth=$pageWidth, pageHeight=$pageHeight)"
        }
    }

    private class Props(
        val formId: String?,
        val segmentation: Segmentation?,
        val spine: List<String>?,
        val readerSettings: ReaderSettings
    ) {

        companion object {
            @AnyThread
            fun fromState(state: AppState): Props {
                return Props(
                    state.reader.formId,
                    state.segmentations.objects[state.reader.segmentationId],
                    state.readerSpine,
                    state.reader.settings
                )
            }
        }

        /**
         * Compares all four fields, and hashCode is built from the same fields so the two stay
         * consistent.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Props) return false

            if (formId != other.formId) return false
            if (segmentation != other.segmentation) return false
            if (spine != other.spine) return false
            if (readerSettings != other.readerSettings) return false

            return true
        }

        override fun hashCode(): Int {
            var result = formId?.hashCode() ?: 0
            result = 31 * result + (segmentation?.hashCode() ?: 0)
            result = 31 * result + (spine?.hashCode() ?: 0)
            result = 31 * result + readerSettings.hashCode()
            return result
        }

        override fun toString(): String {
            return "Props(formId=$formId, segmentation=$segmentation, spine=$spine, readerSettings=$readerSettings)"
        }
    }
}
