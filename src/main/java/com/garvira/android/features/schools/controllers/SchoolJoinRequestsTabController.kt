/*
 * Shows the join requests for one school in a paged list, and dispatches a fetch of those requests
 * each time the owner starts. The private controller takes its items from the join-requests data
 * source and turns each request into a request cell. When there are no models to show, it shows a
 * spacer and a centred empty-state text instead.
 */
package com.garvira.android.features.schools.controllers

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.core.AppComponent
import com.garvira.android.R
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.RequestCell as RequestCellModel
import com.garvira.android.components.SmallSectionModel
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.TextViewData
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.models.Request
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.LifecycleCallbacks
import com.garvira.android.ui.base.PagedDataSourceFactory

class SchoolJoinRequestsTabController(
    owner: LifecycleOwner,
    private val schoolId: String,
    recyclerView: RecyclerView) : LifecycleCallbacks, AppComponent {

    private val controller = EpoxyController(owner, schoolId)

    /**
     * The adapter is attached at construction, and loading starts only when onStart dispatches the
     * fetch.
     */
    init {
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)
        recyclerView.adapter = controller.adapter
    }

    override fun onStart() {
        super.onStart()
        store.dispatch(SchoolRequests.FetchJoinRequests(schoolId))
    }

    private class EpoxyController(owner: LifecycleOwner, private val schoolId: String) : BasePagedEpoxyController<Request>(owner) {

        /**
         * An empty list is replaced by two fixed-key models, so the empty state still renders
         * content rather than a blank list.
         */
        override fun addModels(models: List<EpoxyModel<*>>) {
            if (models.isEmpty()) {
                super.addModels(
                    listOf(
                        SpacerModel("NoDataSpacer", 16.0f),
                        SmallSectionModel(
                            key = "NoDataText",
                            data = TextViewData(
                                textResId = R.string.arbitrary_request_empty_text,
                                textColorId = R.color.grizzly_60,
                                textAlignment = View.TEXT_ALIGNMENT_CENTER
                            )
                        )
                    )
                )
            } else {
                super.addModels(models)
            }
        }

        override fun buildDataSourceFactory(): PagedDataSourceFactory<Request> {
            return DataSources.joinRequests(owner, schoolId)
        }

        /**
         * require throws IllegalArgumentException on a null item, so this controller never builds
         * a cell for a missing request.
         */
        override fun buildItemModel(currentPosition: Int, item: Request?): EpoxyModel<*> {
            require(item != null)
            return RequestCellModel(owner, item)
        }
    }
}
