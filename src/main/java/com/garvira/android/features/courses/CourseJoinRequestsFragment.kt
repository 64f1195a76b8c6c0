/*
 * Lists pending requests to join one course as a paged Epoxy list. The fragment gets the course id
 * from its arguments and dispatches a first-page fetch on each start. Once the view exists, it
 * swaps in a custom linear layout manager. The controller pages Request items from a
 * course-requests data source and turns each one into a request cell. It reads the store's request
 * count for this course to choose between a loading footer and an empty placeholder header.
 */
package com.garvira.android.features.courses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R.id as Ids
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.string as Strings
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.RequestCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.LoadingCell
import com.garvira.android.extensions.getCourseId
import com.garvira.android.extensions.setCourseId
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Request
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.EpoxyFragment
import com.garvira.android.ui.base.PagedSourceFactory

class CourseJoinRequestsFragment : EpoxyFragment() {

    companion object {

        fun newInstance(courseId: String): CourseJoinRequestsFragment = CourseJoinRequestsFragment().apply {
            arguments = Bundle().apply {
                setCourseId(
                        this,
                        courseId
                )
            }
        }
    }

    /**
     * Read from arguments on every access. It throws IllegalStateException if the arguments or the
     * course id inside them are missing.
     */
    private val courseId: String
    get() = getCourseId(
            arguments ?: throw IllegalStateException()
    ) ?: throw IllegalStateException()

    /**
     * Built once on first use, so it holds the course id present at that moment.
     */
    private val controller: EpoxyController by lazy { EpoxyController(this, courseId) }

    override fun getRecyclerView(): RecyclerView? = view?.findViewById(Ids.recyclerView)

    override fun createEpoxyController() = controller

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
                Layouts.fragmentRecyclerView, container, false
        )
    }

    override fun onStart() {
        super.onStart()
        // Requests the first page of 20 join requests on every start, from offset 0.
        store.dispatch(
                CoursesRequests.FetchRequestsToJoin(
                        courseId = courseId,
                        offset = 0,
                        limit = 20
                )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(Ids.recyclerView)
        // Set after the base class has run its own view setup. This replaces whatever layout
        // manager the inflated layout provided.
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(view.context)
    }

    class EpoxyController(owner: LifecycleOwner, val courseId: String) :
            BaseConnectedPagedEpoxyController<EpoxyController.Props, Request>(owner) {

        /**
         * The data source pages requests for this course only, and is tied to the controller's
         * lifecycle owner.
         */
        override fun buildDataSourceFactory(): PagedSourceFactory<Request> =
                DataSources.courseRequests(
                        owner = owner,
                        courseId = courseId
                )

        override fun buildItemModel(currentPosition: Int, item: Request?): EpoxyModel<*> {
            // Every position is expected to hold a loaded item. A null placeholder from the paged
            // list throws instead of drawing an empty cell.
            if (item == null) throw IllegalStateException()
            return RequestCell(
                    owner,
                    item
            )
        }

        override fun addFooterModels(currentPosition: Int) {
            val props = this.props
            // The spinner shows while the total is unknown or not yet reached. Example: with a
            // total of 45, position 20 shows it, while position 45 shows only the 16dp spacer
            // below.
            if (props.totalItemCount == null || currentPosition < props.totalItemCount!!) {
                SpacerModel("LoadSpacer", heightDp = 8f).addTo(this)
                LoadingCell("LoadIndicator").addTo(this)
            }
            SpacerModel("FooterSpacer", heightDp = 16f).addTo(this)
            // Called after this class's own footers, so the base footer models come last.
            super.addFooterModels(currentPosition)
        }

        override fun addHeaderModels(currentPosition: Int) {
            // Base header models go first. The placeholder appears only when the count is exactly
            // 0, not when it is still null and unknown.
            super.addHeaderModels(currentPosition)
            val totalItemCount = props.totalItemCount
            if (totalItemCount == 0) {
                EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                        EmptyDataSourcePlaceholder.Data(
                                titleResId = Strings.joinRequestsEmptyTitle,
                                subtitleResId = Strings.joinRequestsEmptyMessage,
                                imageResId = Drawables.joinRequestsEmpty
                        )
                ).addTo(this)
            }
        }

        /**
         * The count is looked up by course id and stays null until the store records one for this
         * course.
         */
        override fun mapStateToProps(state: AppState): Props =
                Props(
                        totalItemCount = state.courses.requestsCount[courseId]
                )

        data class Props(
                val totalItemCount: Int? = null
        )
    }
}
