/*
 * Bottom sheet that lets the user put one form, whose id comes from the fragment arguments, on a
 * reading-status shelf, take it off its current one, start a new custom shelf or, for teachers,
 * add it to a course. An inner connected Epoxy controller maps AppState to EpoxyControllerProps
 * through fromState and builds the sheet's rows from those props. Each row's click either
 * dispatches a ShelvesRequests action to the store or opens another screen, then dismisses the
 * sheet. Until the auth state holds a user id, only a loading row is shown.
 */
package com.garvira.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import analytics.StoreItemType
import app.core.AppComponent
import com.garvira.android.R
import com.garvira.android.components.CellView
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.getAddBookToShelfSource
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.openCourseSelector
import com.garvira.android.features.shelves.CustomUserShelvesDialogFragment
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.LibraryItem
import com.garvira.android.models.getIconResId
import com.garvira.android.models.getLongLabelResId
import com.garvira.android.models.getShelfSlug
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ShelfSelectorDialogFragment : BottomSheetDialogFragment(), AppComponent {

    /**
     * Read from the arguments on every access, and throws IllegalStateException if they are
     * missing or hold no form id, so the arguments must carry it before state is mapped or a row
     * is clicked.
     */
    private val formId: String
        get() = arguments?.getFormId() ?: throw IllegalStateException()

    /**
     * Same rule as formId; used only when adding to one of the three status shelves, not for
     * custom shelves.
     */
    private val addBookToShelfSource: StoreItemType
        get() = arguments?.getAddBookToShelfSource() ?: throw IllegalStateException()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_shelf_selector, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new controller is built for each created view, and its adapter is attached to the
        // sheet's list.
        val epoxyController = EpoxyController()
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = epoxyController.adapter
    }

    private inner class EpoxyController : BaseConnectedEpoxyController<EpoxyControllerProps>(this@ShelfSelectorDialogFragment) {

        override fun buildModels() {
            props.let { props ->
                if (props.userId == null) {
                    // Only a loading indicator until the user is known
                    SpacerModel("TopSpacer", 16f).addTo(this@EpoxyController)
                    LoadingCell("LoadingIndicator").addTo(this@EpoxyController)
                    SpacerModel("BottomSpacer", 16f).addTo(this@EpoxyController)
                    // let is inline, so this return leaves buildModels itself, and with no user id
                    // neither the new-shelf row nor the course row is added.
                    return
                } else {
                    // One row per status in this fixed order; the row matching the form's current
                    // status gets the primary-action tint, the text colour and the current label,
                    // while the others pass 0 for the text colour and the label.
                    listOf(
                        LibraryItem.Status.WantsToRead,
                        LibraryItem.Status.Read,
                        LibraryItem.Status.Reading
                    ).forEach { status ->
                        val isCurrentShelf = status == props.currentStatus
                        CellView.CellItem(
                                CellView.CellData(
                                        startIconResId = status.getIconResId(),
                                        iconTintResId = if (isCurrentShelf) R.color.action_primary else R.color.primary,
                                        titleResId = status.getLongLabelResId(),
                                        titleTextColorId = if (isCurrentShelf) R.color.text else 0,
                                        labelResId = if (isCurrentShelf) R.string.current else 0
                                ).apply {
                                    // Tapping the current shelf removes the form from it, and
                                    // tapping any other shelf adds it there: with currentStatus
                                    // Read, tapping Read sends RemoveFormFromSlugShelf and tapping
                                    // Reading sends AddFormToSlugShelf with Reading's slug. The
                                    // two requests take slug and formId in opposite order.
                                    onClick = {
                                        if (status == props.currentStatus) {
                                            store.dispatch(ShelvesRequests.RemoveFormFromSlugShelf(
                                                    props.userId,
                                                    status.getShelfSlug(),
                                                    formId
                                            ))
                                        } else {
                                            store.dispatch(ShelvesRequests.AddFormToSlugShelf(
                                                    props.userId,
                                                    formId,
                                                    status.getShelfSlug(),
                                                    addBookToShelfSource
                                            ))
                                        }
                                        dismiss()
                                    }
                                }
                        ).addTo(this@EpoxyController)
                    }
                }

                // The new-shelf dialog is shown on the parent fragment manager because this sheet
                // dismisses itself straight after, and its callback adds the form to the chosen
                // custom shelf as a book rather than with addBookToShelfSource.
                CellView.CellItem(
                        CellView.CellData(
                                startIconResId = R.drawable.ic_bookmark_border_outline,
                                iconTintResId = R.color.primary,
                                titleResId = R.string.new_shelf
                        ).apply {
                            onClick = {
                                CustomUserShelvesDialogFragment.newInstance(props.userId, R.string.new_shelf, formId = formId) { shelfSlug ->
                                    store.dispatch(ShelvesRequests.AddFormToCustomShelf(shelfSlug, formId, StoreItemType.BOOK))
                                }
                                .show(parentFragmentManager, null)
                                dismiss()
                            }
                        }
                ).addTo(this@EpoxyController)

                // Only teacher accounts get the course row; when there is no current user,
                // accountType is null and the row is left out.
                if (props.accountType === AccountType.TEACHER) {
                    CellView.CellItem(
                            CellView.CellData(
                                    startIconResId = R.drawable.ic_course_add,
                                    iconTintResId = R.color.primary,
                                    titleResId = R.string.put_into_course
                            ).apply {
                                // If the fragment has no context, the selector is not opened, but
                                // the sheet is still dismissed.
                                onClick = {
                                    context?.let { it.openCourseSelector(formId) }
                                    dismiss()
                                }
                            }
                    ).addTo(this@EpoxyController)
                }
            }
        }


        override fun mapStateToProps(state: AppState): EpoxyControllerProps = EpoxyControllerProps.fromState(state, formId)
    }

    private data class EpoxyControllerProps(val userId: String?, val currentStatus: LibraryItem.Status?,
                                            val accountType: AccountType?) {

        companion object {
            /**
             * A form missing from state.forms gives a null status, so no row is marked current and
             * tapping any status adds the form rather than removing it.
             */
            fun fromState(state: AppState, formId: String): EpoxyControllerProps {
                val userId = state.auth.id
                val form = state.forms.objects[formId]
                val status = form?.libraryItem?.status
                val currentUser = state.currentUser

                return EpoxyControllerProps(userId, status, currentUser?.accountType)
            }
        }
    }
}
