/*
 * Shows pending requests addressed to the current user as a paged Epoxy list. In onCreate the
 * fragment connects to the store, and mapState turns AppState into Props holding the request count
 * and account type. Each new Props goes to the controller, whose setter forces a model rebuild.
 * Every onStart dispatches FetchRequests. The rows come from the DataSources.pendingRequests paged
 * source. The header and footer depend on totalItemCount.
 */
package com.garvira.android.features.notifications.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.RequestCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.NotificationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Request
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.EpoxyFragment
import com.garvira.android.ui.base.PagedDataSourceFactory

/**
 * [TabRequestsFragment] shows list of requests to the current user
 */
class TabRequestsFragment : EpoxyFragment() {

    override fun getRecyclerView() = view?.findViewById<RecyclerView>(R.id.recycler_view)

    private val controller: EpoxyController by lazy { EpoxyController(this) }

    override fun createEpoxyController(): EpoxyController = controller

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Connected in onCreate, before any view exists, so the controller can receive props even
        // before the list is shown.
        connect(store, this, ::mapState) { props, _ ->
            controller.props = props
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_requests_tab, container, false)
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so returning to the tab refetches from the first arguments 0
        // and 20.
        store.dispatch(NotificationsRequests.FetchRequests(0, 20))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            UnpredictiveLinearLayoutManager(view.findViewById<RecyclerView>(R.id.recycler_view).context)
    }

    /**
     * A null totalItemCount means the count is not known yet. It is treated differently from 0,
     * which triggers the empty placeholder.
     */
    data class Props(
        val totalItemCount: Int? = null,
        val accountType: AccountType? = null
    )

    class EpoxyController(owner: LifecycleOwner) : BasePagedEpoxyController<Request>(owner) {
        var props: Props = Props()
            set(value) {
                field = value
                // Props do not change the paged data, so the rebuild is forced here to update the
                // header and footer.
                requestForcedModelBuild()
            }

        override fun buildDataSourceFactory(): PagedDataSourceFactory<Request> = DataSources.pendingRequests(owner)

        override fun buildItemModel(currentPosition: Int, item: Request?): EpoxyModel<*> {
            // A null item is rejected with IllegalStateException, so the data source must not hand
            // out placeholder items.
            if (item == null) throw IllegalStateException()
            return RequestCell(owner, item)
        }

        override fun addFooterModels(position: Int) {
            // The loader shows while the count is unknown or more items remain. With
            // totalItemCount 45, position 40 adds the spacer and the loader. Position 45 adds only
            // the 16f footer spacer.
            if (props.totalItemCount == null || position < props.totalItemCount!!) {
                SpacerModel("LoadSpacer", 8f).addTo(this)
                LoadingCell("LoadIndicator").addTo(this)
            }
            SpacerModel("FooterSpacer", 16f).addTo(this)

            super.addFooterModels(position)
        }

        override fun addHeaderModels(position: Int) {
            // This spacer has a fixed id and is added on every build, whatever the props.
            SpacerModel("__PositionAnchor__", 1f).addTo(this)

            // The placeholder appears only for an exact count of 0, not while the count is null.
            if (props.totalItemCount == 0) {
                EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                    EmptyDataSourcePlaceholder.Data(
                        titleResId = R.string.empty_state_no_requests,
                        subtitleResId = when (props.accountType) {
                            // Any type other than STUDENT, including a null account type, gets the
                            // parent subtitle.
                            AccountType.STUDENT -> R.string.empty_state_student_request
                            else -> R.string.empty_state_parent_request
                        },
                        imageResId = R.drawable.lion_notifications
                    )
                ).addTo(this)
            }

            super.addHeaderModels(position)
        }
    }

    /**
     * A null currentUser yields a null accountType, which the header shows with the parent
     * subtitle.
     */
    private fun mapState(state: AppState) =
        Props(totalItemCount = state.notifications.requestsCount, accountType = state.currentUser?.accountType)
}
