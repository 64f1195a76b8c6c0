/*
 * Hosts a reversed, vertically scrolling Epoxy list of annotations for one quote, with every
 * setting read back from the fragment arguments that newInstance writes. The lazily built
 * QuoteAnnotationsEpoxyController gets those arguments and reports annotation selections to the
 * parent QuoteFragment's input accessory. Once the view is created, the fragment dispatches a
 * first page request for the quote's annotations to the store. selectAnnotation pushes a selection
 * the other way, from the parent into the controller.
 */
package com.garvira.android.features.quote

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.extensions.getQuoteId
import com.garvira.android.extensions.getQuoteRef
import com.garvira.android.extensions.getReadingContext
import com.garvira.android.extensions.getSessionId
import com.garvira.android.extensions.getUserReport
import com.garvira.android.extensions.setQuoteId
import com.garvira.android.extensions.setQuoteRef
import com.garvira.android.extensions.setReadingContext
import com.garvira.android.extensions.setSessionId
import com.garvira.android.extensions.setUserReport
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.UserReport
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.EpoxyFragment
import com.garvira.android.R

class QuoteAnnotationsFragment : EpoxyFragment() {
    /**
     * Each getter reads the arguments Bundle again on every access, so these values track whatever
     * newInstance stored and are null when no arguments are set.
     */
    private val quoteId get() = arguments?.getQuoteId()
    private val quoteRef get() = arguments?.getQuoteRef()
    /**
     * readingContext is required: checkNotNull throws IllegalStateException when the arguments are
     * missing or hold no reading context.
     */
    private val readingContext get() = checkNotNull(arguments?.getReadingContext())
    private val sessionId get() = arguments?.getSessionId()
    private val userReport get() = arguments?.getUserReport()

    /**
     * The controller is built once, on first use, so the arguments must already be attached by
     * then; the callback casts parentFragment, so this fragment must be a child of a
     * QuoteFragment.
     */
    private val epoxyController by lazy {
                    QuoteAnnotationsEpoxyController(
                            this,
                            quoteId,
                            quoteRef,
                            readingContext,
                            sessionId,
                            userReport
                    ) { annotationId, selectedId ->
                        (parentFragment as QuoteFragment).updateInputAccessory(
                                        annotationId,
                                        selectedId
                                )
                    }
    }

    override fun createEpoxyController(): QuoteAnnotationsEpoxyController = epoxyController

    /**
     * Passing null clears the controller's selected annotation.
     */
    fun selectAnnotation(id: String?) {
        createEpoxyController().selectedAnnotationId = id
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_quote_epoxy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Removing the item animator means list updates appear without animations.
        view.findViewById<RecyclerView>(R.id.recycler_view).itemAnimator = null
        // With reverseLayout and stackFromEnd, item 0 sits at the bottom and the content is pinned
        // to the bottom edge, like a chat list.
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
                        UnpredictiveLinearLayoutManager(view.context, RecyclerView.VERTICAL, false).apply {
                            reverseLayout = true
                            stackFromEnd = true
                        }
        // The request waits until the view lifecycle is at least STARTED and only asks for the
        // first page (offset 0, 20 items); without a quoteId nothing is fetched.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            quoteId?.let {
                store.dispatch(
                        QuotesRequests.FetchAnnotationsForQuote(
                                        quoteId = it,
                                        readingContext = readingContext,
                                        sessionId = sessionId,
                                        offset = 0,
                                        limit = 20
                                )
                )
            }
        }
    }

    /**
     * Returns null before onCreateView has run or after the view is destroyed.
     */
    override fun getRecyclerView(): RecyclerView? {
        return view?.findViewById(R.id.recycler_view)
    }

    companion object QuoteAnnotationsFragmentFactory {
        fun newInstance(
            quoteId: String?,
            quoteRef: QuoteRef?,
            readingContext: ReadingContext,
            sessionId: String?,
            userReport: UserReport?
        ) = QuoteAnnotationsFragment().apply {
            // Each value is written through the matching set extension so the getters above can
            // read it back; the null ones are passed to those extensions unchanged.
            arguments =
                    Bundle().apply {
                        setQuoteId(quoteId)
                        setQuoteRef(quoteRef)
                        setReadingContext(readingContext)
                        setSessionId(sessionId)
                        setUserReport(userReport)
                    }
        }
    }
}
