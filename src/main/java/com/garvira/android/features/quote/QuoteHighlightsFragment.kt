/*
 * Hosts a tabbed Epoxy list of highlights for one quote, driven entirely by the values stored in
 * its arguments bundle. newInstance writes those five values into the bundle, and the property
 * getters read them back on each access. The controller is built from them once, when the base
 * class first asks for it through createEpoxyController. The view is a plain recycler layout whose
 * list is found by id.
 */
package com.garvira.android.features.quote

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.getQuoteId
import com.garvira.android.extensions.getQuoteRef
import com.garvira.android.extensions.getReadingContext
import com.garvira.android.extensions.getSessionId
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.setQuoteId
import com.garvira.android.extensions.setQuoteRef
import com.garvira.android.extensions.setReadingContext
import com.garvira.android.extensions.setSessionId
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.base.EpoxyFragment

class QuoteHighlightsFragment : EpoxyFragment {

    /**
     * Built on the first call to createEpoxyController and reused afterwards, so the arguments
     * must already be set by then. Changes made to the arguments later never reach the controller.
     */
    private val controller = lazy {
        QuoteHighlightsTabbedEpoxyController(this, quoteId, quoteRef, formId, readingContext, sessionId)
    }
    private val formId: String? get() = arguments?.getFormId()
    private val quoteRef: QuoteRef? get() = arguments?.getQuoteRef()
    private val quoteId: String? get() = arguments?.getQuoteId()
    /**
     * The only required argument: a missing bundle or a missing context throws
     * IllegalStateException through error(), while the other getters just yield null.
     */
    private val readingContext: ReadingContext
        get() = arguments?.getReadingContext() ?: error("Required value was null.")
    private val sessionId: String? get() = arguments?.getSessionId()

    /**
     * Every call returns the same lazily built instance rather than a new controller.
     */
    override fun createEpoxyController(): QuoteHighlightsTabbedEpoxyController = controller.value

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no item animator, list updates are applied without RecyclerView's default change
        // animations.
        getRecyclerView()?.itemAnimator = null
    }

    /**
     * Null before the view exists, after it is destroyed, or if the inflated layout has no
     * recycler_view.
     */
    override fun getRecyclerView(): RecyclerView? =
        view?.findViewById(R.id.recycler_view)

    constructor()

    companion object {

        // Each nullable value is passed to its setter exactly as given. Only readingContext is
        // non-null, matching the getter that throws when it is absent.
        fun newInstance(quoteId: String?,
                        quoteRef: QuoteRef?,
                        formId: String?,
                        readingContext: ReadingContext,
                        sessionId: String?): QuoteHighlightsFragment {
            val fragment = QuoteHighlightsFragment()
            val args = Bundle()
            args.setFormId(formId)
            args.setQuoteId(quoteId)
            args.setQuoteRef(quoteRef)
            args.setReadingContext(readingContext)
            args.setSessionId(sessionId)
            fragment.arguments = args
            return fragment
        }
    }
}
