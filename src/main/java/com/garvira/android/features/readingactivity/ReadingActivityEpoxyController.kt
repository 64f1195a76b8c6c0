/*
 * Builds the paged reading activity list for one set of filter params. A Fetch is dispatched when
 * the controller is attached to a RecyclerView and again on every reassignment of
 * readingActivityParams, which also invalidates the controller. Props come from the store's map
 * keyed by the params. The header holds filter chips, then a loading cell, an empty-state
 * placeholder or nothing. Each item renders as a quote cell or a 1dp spacer.
 */
package com.garvira.android.features.readingactivity

import analytics.FilterAction
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.paging.DataSource
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.FilterChipsCell
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.QuoteCell
import com.garvira.android.components.ReadingActivityConfig
import com.garvira.android.components.ReadingActivityPair
import com.garvira.android.components.SpacerModel
import com.garvira.android.flux.requests.ReadingActivityRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingActivityParams
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import app.core.AppConfig
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.string as Strings

/**
 * fragmentManager goes to the filter chips, and updateReadingActivityParams receives the new
 * params and a FilterAction whenever a chip changes them.
 */
class ReadingActivityEpoxyController(
    owner: LifecycleOwner,
    private val fragmentManager: FragmentManager,
    readingActivityParams: ReadingActivityParams,
    private val updateReadingActivityParams: (ReadingActivityParams, action: FilterAction) -> Unit
)
    : BaseConnectedPagedEpoxyController<ReadingActivityEpoxyController.Props, ReadingActivity>(owner) {
    data class Props(
        val readingActivities: List<ReadingActivity>?) {
        companion object {
            /**
             * The full params object is the map key, so params with no entry yet give null
             * readingActivities, which the header shows as loading.
             */
            fun createProps(state: AppState, readingActivityParams: ReadingActivityParams): Props {
                return Props(readingActivities = state.readingActivities.readingActivities[readingActivityParams])
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        // Fetches for the params given at construction, because the property setter does not run
        // for the initial value.
        store.dispatch(ReadingActivityRequests.Fetch(readingActivityParams))
    }

    override fun addHeaderModels(diffs: Int) {
        super.addHeaderModels(diffs)
        // Chips appear when results are non-empty or any filter (types, annotation kinds, formId,
        // colors) is active, so an empty result under active filters still shows them. While
        // results are loading and no filter is set, they are hidden.
        if (props.readingActivities?.isEmpty() == false ||
            readingActivityParams.types.isNotEmpty() ||
            readingActivityParams.annotationKinds.isNotEmpty() ||
            readingActivityParams.formId != null ||
            readingActivityParams.colors.isNotEmpty()) {
            FilterChipsCell(owner, fragmentManager, ReadingActivityConfig(readingActivityParams).apply {
                // Chip changes go to the constructor callback and are not applied here; this
                // controller only sees them if the params property is reassigned.
                paramsListener = updateReadingActivityParams
            }).addTo(this)
        }

        val model = when (props.readingActivities) {
            null -> LoadingCell("LoadIndicator")
            else -> when {
                // Non-empty results return early, so nothing is added after the chips and the rows
                // come from buildItemModel.
                props.readingActivities!!.isNotEmpty() -> return
                // A Form source with no type, annotation kind or color filter gets the
                // form-specific empty state with no title. formId is not part of this check, and
                // every other empty result gets the generic titled placeholder.
                readingActivityParams.readingActivitySource is ReadingActivitySource.Form &&
                        readingActivityParams.types.isEmpty() &&
                        readingActivityParams.annotationKinds.isEmpty() &&
                        readingActivityParams.colors.isEmpty() -> EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                    EmptyDataSourcePlaceholder.Data(
                        imageResId = Drawables.empty_form_activity,
                        subtitleResId = Strings.empty_state_reading_activity_page_teacher))
                else -> EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                    EmptyDataSourcePlaceholder.Data(
                        imageResId = Drawables.empty_reading_activity,
                        titleResId = Strings.summary_tab_empty_title,
                        subtitleResId = Strings.reading_activity_tab_empty))
            }
        }

        model.addTo(this)
    }

    override fun buildItemModel(currentPosition: Int, item: ReadingActivity?): EpoxyModel<*> {
        // A null item throws IllegalArgumentException.
        require(item != null)
        // Outside education debug mode, items whose highlights carry no color, annotation or reaction collapse into a thin spacer
        if (!AppConfig.isEducationDebug) {
            // all returns true for an empty highlights list, so an item with no highlights also
            // becomes a spacer outside debug mode.
            if (item.highlights.all {
                    it.color == null &&
                    it.annotationsIds.isNullOrEmpty() &&
                    it.reactions.isNullOrEmpty()
                }) {
                return SpacerModel(heightDp = 1f)
            }
        }
        // Each cell receives the current params, so the rebuild triggered by the setter's
        // invalidate gives cells the new value.
        return QuoteCell(owner, ReadingActivityPair(item, readingActivityParams))
    }

    override fun mapStateToProps(state: AppState): Props = Props.createProps(state, readingActivityParams)

    override fun buildDataSourceFactory(): DataSource.Factory<Int, ReadingActivity> {
        // The factory is built with the params current at that moment.
        return DataSources.instance.readingActivity(owner, readingActivityParams)
    }

    /**
     * The property starts from the constructor argument; assigning it later runs the setter below.
     */
    var readingActivityParams: ReadingActivityParams = readingActivityParams
        set(value) {
            field = value
            // Every assignment, even one equal to the old params, dispatches a fetch and then
            // invalidates so the header and cells rebuild from the new key.
            store.dispatch(ReadingActivityRequests.Fetch(field))
            invalidate()
        }
}
