/*
 * Shows a bottom sheet menu of actions for one form, whose id comes from the fragment arguments.
 * The fragment puts an EpoxyController into its RecyclerView. The controller turns app state into
 * a Props snapshot in mapStateToProps, then draws rows from that snapshot in buildModels. Each
 * row's click either dispatches requests and snackbar actions to the store or opens another
 * screen, then calls onItemSelected, which the fragment wires to dismiss the sheet. The request,
 * download or delete, and admin rows appear only when the matching Props values allow them.
 */
package com.garvira.android.features.book

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import analytics.formMetadata
import analytics.AnalyticsTracker
import com.garvira.android.R
import com.garvira.android.R.layout as ResourceLayouts
import com.garvira.android.components.BookCell
import com.garvira.android.components.CellView
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.AdminActionListeners
import com.garvira.android.extensions.IconItemAdapter
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.openBookReview
import com.garvira.android.extensions.openRequestForm
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Book
import com.garvira.android.models.Form
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.models.PrivacyValue
import com.garvira.android.ui.BaseBottomSheetFragment
import com.garvira.android.ui.base.BaseConnectedEpoxyController

class BookMenuBottomSheetFragment : BaseBottomSheetFragment(ResourceLayouts.book_menu_bottom_sheet) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = view.context

        // The fragment serves as lifecycle owner, and the trailing lambda becomes onItemSelected,
        // so any row that calls it closes the sheet. requireFormId throws here if the arguments
        // hold no form id.
        val epoxyController = EpoxyController(this, ctx, requireFormId()) {
            dismiss()
        }
        view.findViewById<RecyclerView>(R.id.recycler_view)
            .also { recyclerView ->
                recyclerView.adapter = epoxyController.adapter
            }

        // Runs the first buildModels pass so the rows appear as soon as the view exists.
        epoxyController.requestModelBuild()

    }

    /**
     * Click lambdas read formId from this constructor value, not from the props.
     */
    internal class EpoxyController(
        owner: LifecycleOwner,
        val context: Context,
        val formId: String,
        val onItemSelected: () -> Unit
    ) :

        BaseConnectedEpoxyController<EpoxyController.Props>(owner) {
        /**
         * Holds everything buildModels needs; nullable fields stay null while the form, book,
         * profile or login are absent from state.
         */
        data class Props(
            val form: Form?,
            val book: Book?,
            val pinnedForms: PrivacyContainer<List<String>>?,
            val userId: String?,
            val isAdmin: Boolean,
            val isDownloaded: Boolean,
            val canRequest: Boolean
        )

        /**
         * Offers a single Commandeer entry that dispatches FormsRequests.Commandeer for this form
         * id; click routing is left to AdminActionListeners.clickListener over the same items
         * list.
         */
        private fun showAdminDialog() {
            val items = listOf(
                IconItemAdapter.Item("Commandeer", null).apply {
                    action = {
                        store.dispatch(
                            FormsRequests.Commandeer(formId)
                        )
                    }
                }
            )
            AlertDialog.Builder(context)
                .setAdapter(
                    IconItemAdapter(context, items),
                    AdminActionListeners.clickListener(items)
                )
                .setTitle("Admin Actions")
                .show()

        }
        override fun buildModels() {
            // Click handlers use the props of this build, not the ones current at click time
            val props = props

            SpacerModel("TopSpacer", 16f).addTo(this)
            // Header cell for the form, with its chevron hidden and click handler cleared, so it
            // only displays.
            BookCell.CellData
                .Form(formId = this.formId, hideChevron = true)
                .apply { clickHandler = null }
                .let { BookCell.BookCellItem(this.owner, it) }
                .addTo(this)




            // As computed in mapStateToProps, canRequest needs an online student without access, a
            // school that allows requests, and a form with prices.
            if (props.canRequest) {
                CellView.CellData(
                    startIconResId = R.drawable.ic_request_book,
                    titleResId = R.string.request_book
                ).apply {
                    // Logging and opening the request form happen only if the form has an id, but
                    // onItemSelected runs either way, so the sheet closes even when nothing
                    // opened.
                    onClick = {
                        props.form?.id?.let { formId ->
                            eventReporter.logEvent(
                                "Student Request Book",
                                mutableMapOf(
                                    "context" to "book-profile"
                                ) + (formMetadata(props.form))
                            )
                            context.openRequestForm(formId)
                        }
                        onItemSelected()
                    }
                }
                    .run { CellView.CellItem(this) }
                    .addTo(this)
            }

            // At most one of delete or download is shown: delete when the form is fully
            // downloaded, download when it is not but the form is loaded, and neither when no form
            // is loaded.
            if (props.isDownloaded) {
                CellView.CellData(
                    startIconResId = R.drawable.ic_delete,
                    iconTintResId = 0,
                    titleResId = R.string.delete_download
                ).apply {
                    // onItemSelected runs right after the confirmation dialog is shown, not after
                    // the user answers. The delete and its snackbar run only on the positive
                    // button.
                    onClick = {
                        AlertDialog
                            .Builder(context)
                            .setTitle(context.resources.getString(R.string.delete_download_title))
                            .setMessage(context.resources.getString(R.string.delete_download_message))
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete) { dialog, which ->
                                store.dispatch(FormsActions.DeleteFormAssets(formId))
                                store.dispatch(FeedbackAction.ShowSnackbar(R.string.download_deleted))
                            }.show()


                        onItemSelected()
                    }
                }.run { CellView.CellItem(this) }
                    .addTo(this)
            } else if (props.form != null) {
                CellView.CellData(
                    startIconResId = R.drawable.ic_download,
                    titleResId = R.string.download
                ).apply {
                    // Passes the form's sample flag along with the id, then shows the started
                    // snackbar without waiting for the download.
                    onClick = {
                        store.dispatch(
                            SegmentationsRequests.DownloadBook(
                                formId,
                                props.form.sample
                            )
                        )
                        store.dispatch(
                            FeedbackAction.ShowSnackbar(
                                R.string.download_started
                            )
                        )
                        onItemSelected()
                    }
                }.run { CellView.CellItem(this) }
                    .addTo(this)
            }


            CellView.CellData(
                startIconResId = R.drawable.ic_review,
                titleResId = R.string.review_book
            ).apply {
                // When the book is not in state, the click does nothing and the sheet stays open,
                // because onItemSelected sits inside the null check.
                onClick = {
                    props.book?.id?.also { bookId ->
                        openBookReview(
                            context,
                            bookId,
                            formId
                        )
                        onItemSelected()
                    }
                }
            }.run { CellView.CellItem(this) }.addTo(this)


            ((props.pinnedForms?.value ?: listOf<String>()).toMutableList()).let { pinned_form_ids ->
                val containsFormId = pinned_form_ids.contains(this.formId)


                // The pinned ids are copied into a mutable list, so the click edits the copy, not
                // the list held in state. containsFormId picks the tint, the title and whether the
                // click removes or adds. For pinned ["a", "b"] and form id "b", the row reads
                // unpin and the click leaves ["a"].
                CellView.CellData(
                    startIconResId = R.drawable.ic_pin,
                    iconTintResId = if (containsFormId) R.color.pin_active
                    else R.color.pin_inactive,
                    titleResId = if (containsFormId) R.string.unpin
                    else R.string.pin
                ).apply {
                    onClick = {
                        if (containsFormId) {
                            pinned_form_ids.remove(this@EpoxyController.formId)
                        } else {
                            pinned_form_ids.add(this@EpoxyController.formId)
                        }
                        props.userId?.also { userId ->
                            val privacy = props.pinnedForms?.privacy ?: PrivacyValue.ME
                            // Keeps the existing privacy setting, or uses PrivacyValue.ME when the
                            // profile has no pinned forms entry.
                            val pinnedFormsContainer = PrivacyContainer(
                                privacy = privacy,
                                value = pinned_form_ids
                            )
                            // Sends the whole updated list as the pinned_forms profile field.
                            // Nothing is dispatched when userId is null, but the sheet still
                            // closes.
                            store.dispatch(UserRequests.UpdateProfile(userId, "pinned_forms", pinnedFormsContainer))
                            store.dispatch(FeedbackAction.ShowSnackbar(if (containsFormId) R.string.unpinned else R.string.pinned))
                        }

                        onItemSelected()

                    }

                }.run { CellView.CellItem(this) }.addTo(this)

            }

            SpacerModel("FooterSpacer", 16f).addTo(this)
            
            if (props.isAdmin) {
                CellView.CellData(
                    title = "Admin"
                )
                    .apply {
                        onClick = {
                            this@EpoxyController.showAdminDialog()
                            onItemSelected()
                        }
                    }.run { CellView.CellItem(this) }.addTo(this)
            }

        }

        /**
         * Builds Props from the given state; missing entries become null or false instead of
         * failing.
         */
        override fun mapStateToProps(state: AppState): Props {
            val form = state.forms.objects[formId]
            val userId = state.auth.id
            // Maps the user's school ids to schools and is true if any of them has form requests
            // activated. A school missing from state counts as false, and a user with no school
            // list gives null.
            val user = state.users.schools[userId]
                ?.map { state.schools.schools[it] }
                ?.any { school ->
                    school?.formRequestActivated ?: false
                }
            // Read from the store's current state instead of the state argument.
            val pinnedForms = this.store.state.users.profiles[userId]?.pinnedForms

            val book = state.books.books[form?.book?.id]
            val isAdmin = state.currentUser?.admin ?: false

            // A null answer from isFormFullyDownloaded counts as not downloaded.
            val isDownloaded = state.isFormFullyDownloaded(formId) ?: false

            val uncompressed = state.ui.isOffline

            // True only when online, on a student account, with the form loaded and no access to
            // it.
            val isStudentWithoutAccess: Boolean = !uncompressed
                    && state.currentUser?.accountType == AccountType.STUDENT
                    && form != null
                    && !form.access

            // Take an online student without access, in one school with requests activated, on a
            // form with a non-empty price list: this gives true. Going offline or an empty price
            // list makes it false, and a null school flag fails the == true check.
            val canRequest: Boolean = isStudentWithoutAccess
                    && user == true
                    && !form?.prices.isNullOrEmpty()


            return Props(
                form, book, pinnedForms, userId, isAdmin, isDownloaded, canRequest
            )

        }


    }

    /**
     * Throws IllegalArgumentException when the arguments are null or getFormId returns null for
     * them.
     */
    private fun requireFormId(): String =
        arguments?.let { getFormId(it) }
            ?: throw IllegalArgumentException()


}
