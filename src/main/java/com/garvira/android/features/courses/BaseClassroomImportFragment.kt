/*
 * Shows a bottom sheet where the user picks a course from an external grant source and imports it,
 * then follows the import until it finishes. In onStart a fetch of grantable courses is dispatched
 * for the subclass's slug. The selecting controller reads the result from the store under that
 * same slug and shows a paged list, or an error, an empty or a loading header. A course click
 * dispatches an IMPORT sync request and swaps the RecyclerView adapter to an importing controller,
 * which watches the last synced course id. Subclasses supply the slug, the selecting controller,
 * the insufficient-access text and each item's model.
 */
package com.garvira.android.features.courses

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.PrimaryButtonCell as ActionButtonCell
import com.garvira.android.components.ActionLabel
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.KeyedCell
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.PrimaryButtonCell
import com.garvira.android.components.SecondaryButtonCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.TextViewData
import com.garvira.android.extensions.openCourse
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.GrantableCourse
import com.garvira.android.models.Result
import com.garvira.android.ui.BaseBottomSheetFragment
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.core.AppComponent
import app.network.ApiException

abstract class BaseClassroomImportFragment : BaseBottomSheetFragment(), AppComponent {
    /**
     * Blocks closing the sheet by a touch outside it. The cast assumes the base class returns a
     * BottomSheetDialog; any other dialog type throws ClassCastException here.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also { dialog ->
            (dialog as BottomSheetDialog).setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_generic_recyclerview, container, false)

    override fun onStart() {
        super.onStart()

        // The fetch runs in onStart, so it is dispatched again each time the sheet returns to the
        // started state, not only on first creation.
        store.dispatch(UserRequests.FetchGrantableCourses(getGrantTypeSlug()))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no item animator, model rebuilds change the rows in place without change
        // animations.
        view.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null

        // Course clicks go to initiateGrantableCourseImport, which replaces this controller's
        // adapter. The dismiss lambda closes the whole sheet.
        createSelectingController(
            this@BaseClassroomImportFragment::initiateGrantableCourseImport,
            onDismissClick = { dismiss() }
        ).also { controller ->
            view.findViewById<RecyclerView>(R.id.recyclerView).adapter = controller.adapter
            // Requests the first build of the models once the adapter is attached to the list.
            controller.requestModelBuild()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The same slug is the fetch key, the sync request's grant type and the key the selecting
     * controller reads from state, so it must return the same value on every call.
     */
    protected abstract fun getGrantTypeSlug(): String

    protected abstract fun createSelectingController(
        onGrantableCourseClick: (GrantableCourse) -> Unit,
        onDismissClick: () -> Unit
    ): BaseSelectingEpoxyController

    /**
     * Dispatches the sync first, then replaces the list's adapter with an
     * ImportingEpoxyController. If the view is already gone, the request is still dispatched but
     * no progress is shown.
     */
    private fun initiateGrantableCourseImport(course: GrantableCourse) {
        CoursesRequests.SyncGrantedCourse(
            CoursesRequests.SyncGrantedCourse.Mode.IMPORT,
            getGrantTypeSlug(),
            course.externalId
        ).also { request ->
            store.dispatch(request)
        }

        (this@BaseClassroomImportFragment::goToCourse).let { onGoToCourseClick ->
            ImportingEpoxyController(
                this,
                onGoToCourseClick,
                onDismissClick = { dismiss() }
            )
        }.also { controller ->
            view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = controller.adapter

            // The new controller is rebuilt at once so the syncing row shows as soon as the
            // adapter changes.
            controller.requestModelBuild()
        }
    }

    private fun goToCourse(courseId: String) {
        // With no context, for example after the fragment has detached, no course is opened. The
        // sheet is still dismissed below.
        context?.let { context ->
            context.openCourse(courseId)
        }

        dismiss()
    }

    /**
     * Paged list of grantable courses with one item model per course. The header above the items
     * changes with Props, and subclasses only choose the item view and the insufficient-access
     * text.
     */
    protected abstract class BaseSelectingEpoxyController(
        owner: LifecycleOwner,
        private val grantTypeSlug: String,
        private val onGrantableCourseClick: (GrantableCourse) -> Unit,
        private val onGrantAccessClick: (() -> Unit)? = null,
        private val onDismissClick: () -> Unit
    ) : BaseConnectedPagedEpoxyController<BaseSelectingEpoxyController.Props, GrantableCourse>(
        owner
    ) {

        override fun addFooterModels(itemCount: Int) {
            // Added before the base footer models, so this spacer sits above them.
            SpacerModel("FooterSpacer", 24f).addTo(this@BaseSelectingEpoxyController)

            super.addFooterModels(itemCount)
        }

        override fun addHeaderModels(itemCount: Int) {
            super.addHeaderModels(itemCount)

            // Branch order matters. A Failure maps to hasGrantableCourses = false with an error,
            // but the error branch is checked first, so a failed fetch shows the error and never
            // the empty placeholder.
            when {
                props.error != null -> {
                    SpacerModel("Error.HeaderTopSpacer", 24f).addTo(this@BaseSelectingEpoxyController)

                    // The safe cast turns any error that is not an ApiException into null, so
                    // those errors take the generic branch below.
                    val apiError = props.error as? ApiException

                    when {
                        // Offer to authorize again only when access was rejected and a handler was given
                        apiError?.isAuthRejected == true && onGrantAccessClick != null -> {
                            KeyedCell(
                                "Error.InsufficientAccess.Text",
                                TextViewData(textResId = getInsufficientAccessTextResId(), textAlignment = 4)
                            ).addTo(this)

                            SpacerModel(
                                "Error.InsufficientAccess.AuthorizeSpacer",
                                16f
                            ).addTo(this@BaseSelectingEpoxyController)

                            // ActionButtonCell is an import alias of PrimaryButtonCell, so this is
                            // the primary-style button.
                            ActionButtonCell(
                                "Error.InsufficientAccess.AuthorizeButton",
                                ActionLabel(
                                    labelTextResId = R.string.data_accounts_authorize_button,
                                    onClick = { onGrantAccessClick.invoke() }
                                )
                            ).addTo(this@BaseSelectingEpoxyController)

                            SpacerModel("Error.InsufficientAccess.DismissSpacer", 8f).addTo(this@BaseSelectingEpoxyController)

                            SecondaryButtonCell(
                                "Error.InsufficientAccess.DismissButton",
                                ActionLabel(
                                    labelTextResId = R.string.data_fragment_importing_dismiss_button,
                                    onClick = { onDismissClick.invoke() }
                                )
                            ).addTo(this@BaseSelectingEpoxyController)
                        }
                        else -> {
                            KeyedCell(
                                "Error.Generic.Text",
                                TextViewData(textResId = R.string.data_generic_error, textAlignment = 4)
                            ).addTo(this)

                            SpacerModel("Error.Generic.TextSpacer", 8f).addTo(this@BaseSelectingEpoxyController)

                            SecondaryButtonCell(
                                "Error.Generic.DismissButton",
                                ActionLabel(
                                    labelTextResId = R.string.data_generic_ok,
                                    onClick = { onDismissClick.invoke() }
                                )
                            ).addTo(this@BaseSelectingEpoxyController)
                        }
                    }
                }
                // Reached only with no error and a Success whose list is empty.
                props.hasGrantableCourses == false -> {
                    EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                        EmptyDataSourcePlaceholder.Data(
                            titleResId = R.string.data_fragment_importing_empty_title,
                            imageResId = R.drawable.empty_import_course
                        )
                    ).also {
                        // This model takes no key in its constructor, so its id is set here to
                        // keep it stable across rebuilds.
                        it.id("Empty.Placeholder")
                    }.addTo(this)

                    SecondaryButtonCell(
                        "Empty.DismissButton",
                        ActionLabel(labelTextResId = R.string.data_generic_ok, onClick = { onDismissClick.invoke() })
                    ).addTo(this@BaseSelectingEpoxyController)
                }
                else -> {
                    SpacerModel("List.HeaderTopSpacer", 24f).addTo(this@BaseSelectingEpoxyController)

                    KeyedCell(
                        "List.HeaderTitleText",
                        TextViewData(textResId = R.string.data_fragment_importing_list_header_title)
                    ).addTo(this)

                    SpacerModel("List.HeaderTitleSpacer", 8f).addTo(this@BaseSelectingEpoxyController)

                    // Null means the slug has no Success or Failure in state yet, so a spinner
                    // shows under the list title while loading.
                    if (props.hasGrantableCourses == null) {
                        LoadingCell("List.HeaderSpinner").addTo(this)
                    }
                }
            }
        }

        /**
         * The paged source is keyed by the same slug the props are read from, so the list and its
         * header describe the same grant type.
         */
        override fun buildDataSourceFactory(): PagedDataSourceFactory<GrantableCourse> = DataSources.grantableCourses(
            owner,
            grantTypeSlug
        )

        /**
         * Final, so every item keeps the same null check, click wiring and id scheme. A null item,
         * such as an unloaded paging placeholder, makes requireNotNull throw
         * IllegalArgumentException.
         */
        final override fun buildItemModel(currentPosition: Int, item: GrantableCourse?): EpoxyModel<*> {
            val course = requireNotNull(item)

            return buildGrantableCourseItemModel(course) {
                onGrantableCourseClick.invoke(course)
            }.also {
                // The id joins the external id with the position. For example, course "abc" at
                // position 3 uses the parts ("Item", "abc", "3"), so the same course at two
                // positions still gets distinct ids.
                it.id("Item", course.externalId, currentPosition.toString())
            }
        }

        /**
         * Example: Success with two courses gives (true, null), Success with none gives (false,
         * null), Failure(e) gives (false, e), and a missing entry or any other Result gives (null,
         * null).
         */
        override fun mapStateToProps(state: AppState) = state.users.grantableCourses[grantTypeSlug].let { courses ->
            when (courses) {
                is Result.Success -> Props(hasGrantableCourses = courses.value.isNotEmpty(), error = null)
                is Result.Failure -> Props(hasGrantableCourses = false, error = courses.error)
                else -> Props(hasGrantableCourses = null, error = null)
            }
        }

        @StringRes
        protected abstract fun getInsufficientAccessTextResId(): Int

        protected abstract fun buildGrantableCourseItemModel(
            course: GrantableCourse,
            onClick: () -> Unit
        ): EpoxyModel<*>

        /**
         * hasGrantableCourses has three states: true when courses exist, false when none exist or
         * the fetch failed, and null while unknown.
         */
        data class Props(
            val hasGrantableCourses: Boolean?,
            val error: Throwable?
        )
    }

    /**
     * Shows the progress of the import that was started from the list. Its state comes only from
     * courses.lastSyncedCourseId, not from the course that was clicked.
     */
    private class ImportingEpoxyController(
        owner: LifecycleOwner,
        private val onGoToCourseClick: (String) -> Unit,
        private val onDismissClick: () -> Unit
    ) : BaseConnectedEpoxyController<ImportingEpoxyController.Props>(owner) {

        override fun buildModels() {
            SpacerModel("HeaderTopSpacer", 24f).addTo(this)

            // A null id is shown as a sync still in progress.
            if (props.importedCourseId == null) {
                KeyedCell(
                    "Syncing.Text",
                    TextViewData(textResId = R.string.data_fragment_importing_syncing_label, textColorId = R.color.accent_green)
                ).addTo(this)

                LoadingCell("Syncing.Spinner").addTo(this)
            } else {
                // Binding the value in the when subject lets the click lambda use the smart-cast
                // Success and its value.
                when (val importedCourseId = props.importedCourseId) {
                    is Result.Success -> {
                        KeyedCell(
                            "Success.Text",
                            TextViewData(textResId = R.string.data_fragment_importing_success_label, textAlignment = 4)
                        ).addTo(this)

                        SpacerModel("Success.Spacer1", 16f).addTo(this)

                        PrimaryButtonCell(
                            "Success.GoToCourseButton",
                            ActionLabel(
                                labelTextResId = R.string.data_fragment_importing_success_go_to_course_button,
                                onClick = {
                                    onGoToCourseClick.invoke(importedCourseId.value)
                                }
                            )
                        ).addTo(this)
                    }
                    is Result.Failure -> {
                        KeyedCell(
                            "Error.Text",
                            TextViewData(textResId = R.string.data_generic_error, textAlignment = 4)
                        ).addTo(this)

                        SpacerModel("Error.Spacer1", 8f).addTo(this)

                        SecondaryButtonCell(
                            "Error.DismissButton",
                            ActionLabel(labelTextResId = R.string.data_generic_ok, onClick = { onDismissClick.invoke() })
                        ).addTo(this)
                    }
                    else -> {}
                }
            }

            // The footer spacer is added in every state.
            SpacerModel("FooterSpacer", 24f).addTo(this)
        }

        /**
         * Reads the shared last-synced id without matching it to the slug or the course that was
         * clicked.
         */
        override fun mapStateToProps(state: AppState) = Props(importedCourseId = state.courses.lastSyncedCourseId)

        /**
         * Null while syncing, otherwise the Success or Failure outcome of the sync.
         */
        data class Props(
            val importedCourseId: Result<String>?
        )
    }
}
