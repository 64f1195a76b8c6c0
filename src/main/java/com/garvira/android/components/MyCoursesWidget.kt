/*
 * Renders the signed-in user's courses as a section inside a nested RecyclerView, driven by app
 * state. mapStateToProps turns AppState into Props, and render passes those Props to an inner
 * Epoxy controller. The controller's setter requests a model build, and buildModels emits a
 * header, up to three course cells and a footer spacer. onViewInflated attaches the controller's
 * adapter once, while bind and unbind switch the list between VISIBLE and GONE.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.extensions.openUser
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.StoreEpoxyModel

class MyCoursesWidget {
    class EpoxyModel(owner: LifecycleOwner) : StoreEpoxyModel<EpoxyModel.Props>(owner, R.layout.my_courses_widget) {
        init {
            id("MyCoursesWidget")
        }

        /**
         * Each model instance keeps a single controller, so the adapter attached in onViewInflated
         * stays the same across binds.
         */
        private val controller = InnerEpoxyController(owner)

        override fun bind(view: View) {
            super.bind(view)
            // Visibility is set back to VISIBLE on every bind because unbind leaves the list GONE.
            view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }

        override fun onViewInflated(view: View) {
            super.onViewInflated(view)
            with(view.findViewById<RecyclerView>(R.id.recycler_view)) {
                layoutManager = UnpredictiveLinearLayoutManager(view.context)
                adapter = controller.adapter
            }
        }

        override fun unbind(view: View) {
            view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            super.unbind(view)
        }

        // Shows at most three courses; the header action appears when there are more.
        override fun mapStateToProps(state: AppState): Props {
            // Two nested lookups happen here: first by the signed-in user id, then by the
            // LatestActivity sort. If either is missing, control falls through to the empty Props
            // below; with five items only the first three ids are kept, and a null items list
            // gives an empty list.
            state.users.sortedCourses[state.auth.id]?.let { categories ->
                categories[Course.Sort.LatestActivity]?.let { c ->
                    return Props(
                        courseIds = c.items?.take(3) ?: emptyList(),
                        hasMore = c.totalCount?.hasMoreThan(3) == true,
                        userId = state.auth.id
                    )
                }
            }
            // The fallback still carries the user id, so the header action can open the user even
            // when no courses are loaded.
            return Props(
                courseIds = emptyList(),
                hasMore = false,
                userId = state.auth.id
            )
        }

        override fun render(props: Props, oldProps: Props?, view: View) {
            // Every render assigns props, and through the controller's setter that schedules a
            // fresh model build.
            controller.props = props
        }

        data class Props(
            val courseIds: List<String>,
            val hasMore: Boolean,
            val userId: String?
        )

        class InnerEpoxyController(
            private val owner: LifecycleOwner
        ) : BaseEpoxyController() {
            /**
             * Assigning any value, including null, requests a build; while props is null,
             * buildModels adds nothing.
             */
            var props: Props? = null
                set(value) {
                    field = value
                    requestModelBuild()
                }

            override fun buildModels() {
                props?.let { props ->
                    SectionMedium.SectionMediumModel(SectionMedium.Data(
                        titleResId = R.string.my_courses,
                        moreButtonTitleResId = if (props.hasMore) R.string.see_all else 0
                    ).apply {
                        // The action reads the captured props when tapped, so a null userId makes
                        // the tap do nothing.
                        action = { context ->
                            props.userId?.let { context.openUser(it, UserFragment.UserTab.COURSES) }
                        }
                    }).addTo(this)
                    // A separator goes under every cell except the last: with three ids, indices 0
                    // and 1 pass the check (1<3, 2<3) and index 2 fails (3<3).
                    props.courseIds.forEachIndexed { index, courseId ->
                        CourseCells.Cell(owner, CourseCells.Data(
                            courseId = courseId,
                            mode = CourseCells.Mode.Open,
                            showSeparator = index + 1 < props.courseIds.size
                        )).addTo(this)
                    }
                    // The spacer is added even when there are no courses, so the header and spacer
                    // still render.
                    SpacerModel("FooterSpacer", heightDp = 8f).addTo(this)
                }
            }
        }
    }
}
