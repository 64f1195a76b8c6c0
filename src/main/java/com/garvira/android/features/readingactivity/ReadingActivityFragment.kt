/*
 * Shows the reading activity list for one source (a form, a user or a course) that newInstance
 * stores in the fragment's arguments. A lazily built Epoxy controller holds the current
 * ReadingActivityParams, and when it reports new ones through onParamsChanged the fragment logs
 * analytics events before handing the params back to it. onStart dispatches fetches that depend on
 * the source type. For a form source with a signed-in user, onStart also replaces the params with
 * filters narrowed to that user. onViewCreated connects the RecyclerView to the controller's
 * adapter.
 */
package com.garvira.android.features.readingactivity

import android.os.Bundle
import android.view.View
import analytics.Action
import analytics.FilterAction
import analytics.readingActivitySourceMetadata
import analytics.sortKeyAnalyticsName
import analytics.sourceAnalyticsName
import androidx.recyclerview.widget.RecyclerView
import app.core.AppConfig
import com.garvira.android.R
import com.garvira.android.components.GridSpacingDecoration
import com.garvira.android.extensions.dpToPx
import com.garvira.android.extensions.getReadingActivitySource
import com.garvira.android.extensions.setReadingActivitySource
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.models.AccountType
import com.garvira.android.models.Course
import com.garvira.android.models.ReadingActivityParams
import com.garvira.android.models.ReadingActivitySortKey
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.EpoxyFragment

class ReadingActivityFragment : EpoxyFragment(R.layout.fragment_reading_activity) {

    /**
     * Read from the arguments on every access, so it throws IllegalStateException whenever the
     * fragment was built without a source in its bundle.
     */
    private val readingActivitySource: ReadingActivitySource
        get() = arguments?.getReadingActivitySource() ?: throw IllegalStateException()

    companion object Factory {
        // In the shown code, this is the only place that puts a source into the arguments, so the
        // getter above depends on the fragment being built here.
        fun newInstance(readingActivitySource: ReadingActivitySource): ReadingActivityFragment {
            val fragment = ReadingActivityFragment()

            val bundle = Bundle()
            bundle.setReadingActivitySource(readingActivitySource)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * The report runs before the assignment so it still sees the controller's old params; if the
     * order were swapped, old and new would be equal and a sort change would never be reported.
     */
    private val onParamsChanged: (ReadingActivityParams, FilterAction) -> Unit = { newReadingActivityParams, source ->
        reportParamsChange(controller.readingActivityParams, newReadingActivityParams, source)
        controller.readingActivityParams = newReadingActivityParams
    }

    /**
     * Lazy because the constructor needs readingActivitySource, and the arguments are not yet set
     * while the fragment's own properties are being initialised.
     */
    private val controller: ReadingActivityEpoxyController by lazy {
        ReadingActivityEpoxyController(
            this@ReadingActivityFragment,
            childFragmentManager,
            ReadingActivityParams(readingActivitySource),
            onParamsChanged,
        )
    }

    /**
     * Hands the base class the same lazy instance that the rest of this fragment uses.
     */
    override fun createEpoxyController(): ReadingActivityEpoxyController {
        return controller
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // A form source fetches nothing here; a user source fetches courses only in the education
        // product; a course source fetches the course's forms only if that course is already in
        // the store.
        when (val source = readingActivitySource) {
            is ReadingActivitySource.Form -> {}
            is ReadingActivitySource.User -> {
                if (AppConfig.educationProduct.isEducation) {
                    store.dispatch(UserRequests.FetchCourses(source.userId, Course.Sort.LatestActivity))
                }
            }
            is ReadingActivitySource.Course -> {
                // This is null when the course is missing from the store, in which case nothing is
                // dispatched.
                val songListId = store.state.courses.courses[source.courseId]?.formIds
                if (songListId != null) store.dispatch(FormsRequests.BatchFetch(songListId))
            }
        }

        val currentUser = store.state.currentUser
        val currentUserId = currentUser?.id

        // This assigns the params directly, so it skips onParamsChanged and sends no analytics.
        // For example, a student "u1" in a Group context "g1" gets studentIds [u1], memberIds [u1]
        // and groupIds [g1], with teacherIds and courseIds empty. A user who is neither teacher
        // nor student gets only memberIds.
        if (readingActivitySource is ReadingActivitySource.Form && currentUserId != null) {
            controller.readingActivityParams = ReadingActivityParams(
                readingActivitySource = readingActivitySource,
                teacherIds = if (currentUser?.accountType == AccountType.TEACHER) listOf(currentUserId) else emptyList(),
                studentIds = if (currentUser?.accountType == AccountType.STUDENT) listOf(currentUserId) else emptyList(),
                memberIds = listOf(currentUserId),
                groupIds = (readingActivitySource.readingContext as? ReadingContext.Group)?.let { listOf(it.groupId) } ?: emptyList(),
                courseIds = (readingActivitySource.readingContext as? ReadingContext.Course)?.let { listOf(it.courseId) } ?: emptyList()
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        getRecyclerView()?.layoutManager = UnpredictiveLinearLayoutManager(view.context)

        // Adds 16dp between rows and no horizontal spacing.
        getRecyclerView()?.addItemDecoration(
            GridSpacingDecoration().apply {
                offsetProvider = GridSpacingDecoration.GridSpacing(
                    horizontalSpacing = view.context.dpToPx(0.0f).toDouble(),
                    verticalSpacing = view.context.dpToPx(16.0f).toDouble(),
                )
            }
        )

        getRecyclerView()?.adapter = controller.adapter
        // A null animator turns off the item change animations.
        getRecyclerView()?.itemAnimator = null
    }

    /**
     * This returns null before the view exists or after it is destroyed, which is why every call
     * site uses a safe call.
     */
    override fun getRecyclerView(): RecyclerView? = view?.findViewById(R.id.recycler_view)

    /**
     * When both maps share a key, `+` keeps the value from the source metadata on the right.
     */
    private fun reportFilterChange(params: ReadingActivityParams, source: FilterAction) {
        val metadata = mapOf<String, Any?>(
            "context" to params.readingActivitySource.sourceAnalyticsName(),
            "source" to source.label,
            "activity_type_filters" to params.types,
            "all_books" to params.formId?.isEmpty(),
            "classrooms_filter_count" to params.courseIds.size,
            "teachers_filter_count" to params.teacherIds.size,
            "students_filter_count" to params.studentIds.size,
            "reading_groups_filter_count" to params.groupIds.size,
            "members_filter_count" to params.memberIds.size,
        ) + readingActivitySourceMetadata(readingActivitySource, store.state)

        eventReporter.track(Action.MetadataAction("Set Activity Filter", metadata))
    }

    /**
     * The sort event is sent only when the sort key differs, but the filter event is sent on every
     * change, including one where only the sort changed.
     */
    private fun reportParamsChange(oldReadingActivityParams: ReadingActivityParams, newReadingActivityParams: ReadingActivityParams, source: FilterAction) {
        if (oldReadingActivityParams.sortKey != newReadingActivityParams.sortKey) {
            reportSortChange(newReadingActivityParams.sortKey)
        }

        reportFilterChange(newReadingActivityParams, source)
    }

    private fun reportSortChange(sortKey: ReadingActivitySortKey) {
        val metadata = mapOf<String, Any?>(
            "sort_order" to sortKey.sortKeyAnalyticsName()
        ) + readingActivitySourceMetadata(readingActivitySource, store.state)

        eventReporter.track(Action.MetadataAction("Set Activity Sort", metadata))
    }
}
