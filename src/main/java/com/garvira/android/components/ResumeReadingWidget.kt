/*
 * Builds a home-screen row of books to resume reading. An outer Epoxy model maps app state to
 * props, and a private inner controller turns those props into the row's child models. The data
 * path is mapStateToProps, then render, then the inner controller's props setter, then
 * requestModelBuild, then buildModels. The inner RecyclerView gets its layout manager and adapter
 * once, when the view is inflated, and it is shown on bind and hidden on unbind. When offline, the
 * row lists downloaded forms with the most recent first; when online, it lists at most the first
 * ten items of the user's last-read shelf.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.core.AppComponent
import app.core.AppConfig
import app.core.PrivacyLevel
import com.garvira.android.R
import com.garvira.android.extensions.navigateToHomeTab
import com.garvira.android.extensions.openDownloadedBooks
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.models.Form
import com.garvira.android.models.Shelf
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.StoreEpoxyModel

class ResumeReadingWidget {

    /**
     * Horizontal strip of the books the user last read, or of the downloaded books when offline.
     * The inner list is only shown while the model is bound.
     */
    class EpoxyModel(owner: LifecycleOwner) : StoreEpoxyModel<EpoxyModel.Props>(
        owner = owner,
        layoutRes = R.layout.resumeReadingWidget
    ) {
        /**
         * A null formIds means the list is not yet known and is shown as a loading cell, while an
         * empty list shows an empty-state layout instead.
         */
        data class Props(
            val formIds: List<String>?,
            val isOffline: Boolean
        )

        init {
            /**
             * The id is a constant, so every instance of this model has the same Epoxy id.
             */
            id("ResumeReadingWidget")
        }

        /**
         * Each outer model owns one inner controller, which is reused across binds; only its
         * adapter is attached to the view.
         */
        private val controller = InnerEpoxyController(owner)

        override fun bind(view: View) {
            super.bind(view)
            // Shows the list again after unbind has hidden it.
            view.findViewById<RecyclerView>(R.id.resumeReadingList).visibility = View.VISIBLE
        }

        override fun onViewInflated(view: View) {
            super.onViewInflated(view)
            view.findViewById<RecyclerView>(R.id.resumeReadingList).apply {
                // Runs once per inflated view rather than on every bind, so the layout manager and
                // adapter persist across rebinds.
                layoutManager = UnpredictiveLinearLayoutManager(view.context)
                adapter = controller.adapter
            }
        }

        override fun unbind(view: View) {
            // The list stays hidden while no model is bound to the view.
            view.findViewById<RecyclerView>(R.id.resumeReadingList).visibility = View.GONE
            super.unbind(view)
        }

        override fun mapStateToProps(state: AppState): Props {
            val isOffline = state.ui.isOffline
            val formIds = if (isOffline) {
                // Any downloaded id whose form is absent from state.forms.objects is dropped by
                // mapNotNull, so the list can be shorter than downloadStates.
                state.forms.downloadStates.keys.mapNotNull { state.forms.objects[it] }
                    .sortedWith(RecencyComparator())
                    .map { it.id }
            } else {
                // Yields null when the user has no shelves, has no LAST_READ shelf, or the shelf
                // has null items; for example, a shelf of 14 items gives its first 10.
                state.shelves.slugUserShelves[state.auth.id]?.get(Shelf.Slug.LAST_READ)?.items?.take(10)
            }
            return Props(formIds, isOffline)
        }

        override fun render(props: Props, previousProps: Props?, view: View) {
            // Props reach the inner controller here, and its setter starts a rebuild.
            controller.props = props
        }

        class RecencyComparator : Comparator<Form> {
            override fun compare(left: Form, right: Form): Int {
                // A form's recency is its last ping time in seconds, or its max ping time if there
                // is no last ping, or null if there is neither.
                val lhsRecency = left.libraryItem?.pings?.last?.at?.seconds
                    ?: left.libraryItem?.pings?.max?.at?.seconds
                val rhsRecency = right.libraryItem?.pings?.last?.at?.seconds
                    ?: right.libraryItem?.pings?.max?.at?.seconds
                // The arguments are swapped to sort newest first: for a left of 100 and a right of
                // 200, compareValues(200, 100) is positive, so right comes first. compareValues
                // counts null as smaller than any value, so forms without pings sort last.
                return compareValues(rhsRecency, lhsRecency)
            }
        }

        private class InnerEpoxyController(private val owner: LifecycleOwner) :
            BaseEpoxyController(), AppComponent {
            var props: Props? = null
                set(value) {
                    // Each assignment, even one equal to the old value, calls requestModelBuild.
                    field = value
                    requestModelBuild()
                }

            override fun buildModels() {
                val formIds = props?.formIds
                // If no props have been set, the row is treated as online.
                val isOffline = props?.isOffline ?: false

                if (formIds == null) {
                    LoadingCell("LoadingIndicator", heightDp = 200f).addTo(this)
                } else if (formIds.isEmpty()) {
                    // The empty-state content depends on the product type; a null type adds no
                    // models, so the row is left empty.
                    when (AppConfig.educationProduct) {
                        PrivacyLevel.EDUCATION -> {
                            SpacerModel("TitleSpacer", heightDp = 24f).addTo(this)
                            KeyedReviewCell(key = "Title", data = TextViewData(
                                textResId = R.string.emptyEducationTitle,
                                textColorId = R.color.emptyTitleColor,
                                textAlignment = View.TEXT_ALIGNMENT_CENTER
                            )).addTo(this)
                            SpacerModel("BodySpacer", heightDp = 12f).addTo(this)
                            KeyedCell(key = "Body", data = TextViewData(
                                textResId = R.string.emptyEducationBody,
                                textColorId = R.color.emptyBodyColor,
                                textAlignment = View.TEXT_ALIGNMENT_CENTER
                            )).addTo(this)
                            SpacerModel("ButtonSpacer", heightDp = 16f).addTo(this)
                            SecondaryButtonCell2(
                                key = "ExploreClassicsButton",
                                data = ActionLabel(
                                    labelTextResId = R.string.exploreClassicsButton,
                                    onClick = {
                                        navigateToHomeTab(it, HomeTab.EXPLORE)
                                    }
                                )
                            ).addTo(this)
                            SpacerModel("FooterSpacer", heightDp = 24f).addTo(this)
                        }
                        PrivacyLevel.PUBLIC -> {
                            SpacerModel("PlaceholderSpacer", heightDp = 24f).addTo(this)
                            KeyedDataItem(
                                key = "Placeholder",
                                data = TextViewData(
                                    textResId = R.string.emptyPlaceholder,
                                    textColorId = R.color.emptyBodyColor,
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                )
                            ).addTo(this)
                            SpacerModel("ButtonSpacer", heightDp = 12f).addTo(this)
                            SecondaryButtonCell2(
                                key = "GoToBookstoreButton",
                                data = ActionLabel(
                                    labelTextResId = R.string.goToBookstoreButton,
                                    onClick = {
                                        navigateToHomeTab(it, HomeTab.EXPLORE)
                                    }
                                )
                            ).addTo(this)
                            SpacerModel("FooterSpacer", heightDp = 24f).addTo(this)
                        }
                        null -> {}
                    }
                } else {
                    (if (isOffline) {
                        // Offline, the header's more button opens the downloaded books.
                        SectionMedium.SectionMediumModel(SectionMedium.Data(
                            titleResId = R.string.offlineSectionTitle,
                            moreButtonTitleResId = R.string.offlineSectionMoreButton
                        ).apply {
                            action = { context -> context.openDownloadedBooks() }
                        })
                    } else {
                        SectionMedium.SectionMediumModel(SectionMedium.Data(
                            titleResId = R.string.resumeReadingTitle,
                            moreButtonTitleResId = R.string.resumeReadingMoreButton
                        ).apply {
                            // Online, the more button switches to the MY_BOOKS home tab.
                            action = { context -> navigateToHomeTab(context, HomeTab.MY_BOOKS) }
                        })
                    }).addTo(this)
                    // The whole id list goes into one strip cell, which is the row's horizontal
                    // scroller.
                    BookStripCell(owner, FormData(source = ResumeReadingSource.FormIds(formIds)))
                        .addTo(this)
                    SpacerModel("FooterSpacer", heightDp = 8f).addTo(this)
                }
            }
        }
    }
}
