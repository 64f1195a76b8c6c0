/*
 * Renders the signed-in user's schools as a section inside a nested RecyclerView fed from app
 * state. mapStateToProps builds Props from two per-user maps, one for the school id list and one
 * for the total count. render passes the Props to an inner controller whose setter requests a
 * model build. buildModels then emits a header, up to three school cells and a footer spacer. The
 * adapter is attached once in onViewInflated, and bind and unbind toggle the list's visibility.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.features.more.activities.SchoolsListActivity
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.StoreEpoxyModel

class MySchoolsWidget {
    class EpoxyModel(owner: LifecycleOwner) : StoreEpoxyModel<EpoxyModel.Props>(owner, R.layout.my_schools_widget) {
        init {
            id("MySchoolsWidget")
        }

        /**
         * One controller per model instance keeps the adapter attached in onViewInflated stable
         * across binds.
         */
        private val controller = InnerEpoxyController(owner)

        override fun bind(view: View) {
            super.bind(view)
            // Visibility is restored on each bind because unbind sets it to GONE.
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

        // Shows at most three schools; the header action appears when there are more.
        override fun mapStateToProps(state: AppState): Props {
            // A missing entry for the signed-in id yields an empty list rather than null.
            val schoolIds = state.users.schools[state.auth.id]?.take(3) ?: emptyList()
            // hasMore comes from this separate count, not from the list length. A count of 4 gives
            // true, while 3 or a missing count (treated as 0) gives false.
            val schoolCount = state.users.schoolCounts[state.auth.id] ?: 0
            return Props(
                schoolIds = schoolIds,
                hasMore = schoolCount > 3
            )
        }

        override fun render(props: Props, oldProps: Props?, view: View) {
            controller.props = props
        }

        data class Props(
            val schoolIds: List<String>,
            val hasMore: Boolean
        )

        class InnerEpoxyController(
            private val owner: LifecycleOwner
        ) : BaseEpoxyController() {

            /**
             * Any assignment schedules buildModels; null props produce no models.
             */
            var props: Props? = null
                set(value) {
                    field = value
                    requestModelBuild()
                }

            override fun buildModels() {
                props?.let { props ->
                    SectionMedium.SectionMediumModel(SectionMedium.Data(
                        titleResId = R.string.my_schools,
                        moreButtonTitleResId = if (props.hasMore) R.string.see_all else 0
                    ).apply {
                        // The header action opens the schools list without using any user id.
                        action = { context ->
                            SchoolsListActivity.start(context)
                        }
                    }).addTo(this)
                    // Every school cell except the last shows a separator; with two ids only index
                    // 0 does (1<2).
                    props.schoolIds.forEachIndexed { index, schoolId ->
                        SchoolCells.SchoolCell(owner, SchoolCells.Data(
                            schoolId = schoolId,
                            showSeparator = index + 1 < props.schoolIds.size
                        )).addTo(this)
                    }
                    // The spacer is always added after the cells, even when there are none.
                    SpacerModel("FooterSpacer", heightDp = 8f).addTo(this)
                }
            }
        }
    }
}
