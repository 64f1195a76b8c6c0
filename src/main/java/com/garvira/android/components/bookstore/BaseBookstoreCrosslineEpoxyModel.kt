/*
 * Base for bookstore rows that show an optional section header above a horizontally scrolling list
 * of items. onViewInflated sets up the horizontal layout manager and item spacing once per
 * inflated view. bind fills in the header, then attaches a new Epoxy controller whose buildModels
 * hands off to the subclass's buildCrosslineModels. unbind clears the header and detaches the
 * adapter. Subclasses supply crosslineContent and locate the list within their own layout.
 */
package com.garvira.android.components.bookstore

import android.view.View
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import app.core.AppComponent

import analytics.crosslineSeeAllMetadata

import com.airbnb.epoxy.EpoxyController
import com.garvira.android.R
import com.garvira.android.components.GridSpacingDecoration
import com.garvira.android.components.SectionMedium
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.models.BookstoreContent
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.BaseEpoxyModel

abstract class BaseBookstoreCrosslineEpoxyModel(
    @LayoutRes private val layoutRes: Int
) : BaseEpoxyModel(layoutRes), AppComponent {

    protected abstract val crosslineContent: BookstoreContent.Crossline

    protected abstract fun findRecyclerView(itemView: View): RecyclerView

    override fun bind(view: View) {
        super.bind(view)
        // Both header views are hidden first, so a reused view shows nothing stale when this
        // crossline has no header or no description.
        view.findViewById<SectionMedium>(R.id.section).visibility = View.GONE
        view.findViewById<TextView>(R.id.section_subtitle).visibility = View.GONE
        val crossline = crosslineContent
        crossline.header?.let { header ->
            view.findViewById<SectionMedium>(R.id.section).also {
                it.bind(SectionMedium.Data(
                    header.title,
                    moreButtonTitleResId = if (crossline.seeAll != null) R.string.section_more_see_all_v2 else 0
                ).apply {
                    val seeAll = crossline.seeAll
                    if (seeAll != null) {
                        // A click logs the see-all event with crossline metadata, then dispatches
                        // navigation to the seeAll target using this view's context.
                        action = {
                            eventReporter.logEvent("Store - Click Crossline See All", crossline.crosslineSeeAllMetadata())
                            store.dispatch(ExploreAction.NavigateToTarget(seeAll, view.context))
                        }
                    }
                })
            }.apply { visibility = View.VISIBLE }
            header.description?.let { description ->
                view.findViewById<TextView>(R.id.section_subtitle).also {
                    it.text = description
                    it.visibility = View.VISIBLE
                }
            }
        }
        // A new controller is created on every bind, so the inner list is always built from the
        // current crosslineContent.
        val controller = object : BaseEpoxyController() {

            override val recycleChildrenOnDetach = false

            override fun buildModels() {
                buildCrosslineModels(this)
            }
        }
        // The adapter is attached before the build is requested, so the built models go into this
        // RecyclerView.
        findRecyclerView(view).adapter = controller.adapter
        controller.requestModelBuild()
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        findRecyclerView(view).apply {
            layoutManager = UnpredictiveLinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            addItemDecoration(
                GridSpacingDecoration().apply {
                    // One dimension value is used as uniform spacing between the horizontal items.
                    val spacing = view.context.resources.getDimension(R.dimen.crossline_item_spacing).toDouble()
                    val offsetProvider = GridSpacingDecoration.UniformSpacing(spacing)
                    this.offsetProvider = offsetProvider
                }
            )
        }
    }

    override val data: BookstoreContent.Crossline?
        get() = crosslineContent

    override fun unbind(view: View) {
        // Binding null clears the header's previous title and click action before the view is
        // reused.
        view.findViewById<SectionMedium>(R.id.section).bind(null)
        view.findViewById<SectionMedium>(R.id.section).visibility = View.GONE
        view.findViewById<TextView>(R.id.section_subtitle).visibility = View.GONE
        findRecyclerView(view).adapter = null
        super.unbind(view)
    }

    /**
     * Saving view state lets the horizontal list keep its scroll position when the row is
     * recycled.
     */
    override fun shouldSaveViewState(): Boolean = true

    protected abstract fun buildCrosslineModels(controller: EpoxyController)
}
