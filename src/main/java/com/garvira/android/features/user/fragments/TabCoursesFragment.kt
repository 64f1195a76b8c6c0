/*
 * Shows a paged list of one user's courses sorted by name, with import, redeem and
 * create-classroom rows above it, or an empty-state placeholder when the user has no courses. The
 * fragment lazily builds an EpoxyController from the user id in its arguments and the current
 * Google sign-in state. The controller turns AppState into Props, wraps pages of course ids with
 * header and footer models, and calls back into the fragment when an import action is tapped.
 * onStart dispatches the course and school fetches whose results reach the controller through the
 * app state.
 */
package com.garvira.android.features.user.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.CellView
import com.garvira.android.components.CourseCells
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.setUserId
import com.garvira.android.features.courses.GenericClassroomImportFragment
import com.garvira.android.features.courses.GoogleClassroomImportFragment
import com.garvira.android.features.courses.MicrosoftClassroomImportFragment
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Course
import com.garvira.android.models.Features
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.hasFeature
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.EpoxyFragment
import com.garvira.android.R

class TabCoursesFragment : EpoxyFragment(R.layout.fragment_classes) {

    /**
     * Lazy, so the arguments and context are read on first use rather than at construction, when
     * neither is available yet. The Google sign-in flag is captured once here, so a later sign-in
     * is not seen by this controller instance.
     */
    private val controller by lazy {
        EpoxyController(this, userId, googleSignInProxy.isSignedIn(requireContext()), ::showClassroomImportSelector)
    }

    /**
     * Requires arguments set through newInstance; a fragment created any other way throws
     * IllegalStateException as soon as the controller is built.
     */
    private val userId
      get() = arguments?.getUserId() ?: throw IllegalStateException()

    class EpoxyController(
        owner: LifecycleOwner,
        private val userId: String,
        private val isGoogleSignedIn: Boolean,
        private val onImportClassroomClick: (String) -> Unit,
    ) : BaseConnectedPagedEpoxyController<EpoxyController.Props, String>(owner) {

        // totalItemCount is null while the course count is unknown; the header and footer logic
        // below treats null as still loading.
        data class Props(
            val totalItemCount: RelativeCount?,
            val canRedeem: Boolean,
            val canCreateClassroom: Boolean,
            val canCreateFreemiumClassroom: Boolean,
            val accountType: AccountType?,
            val canImport: Map<String, Boolean>,
        ) {

            companion object {
                /**
                 * True only when the viewed user is the signed-in user, that user is a teacher,
                 * and the user's connection list contains the given key.
                 */
                private fun hasConnection(state: AppState, userId: String, connection: String) =
                    userId == state.auth.id && state.currentUser?.accountType == AccountType.TEACHER && state.currentUser?.connections.orEmpty().contains(connection)

                /**
                 * Example: the signed-in teacher views their own tab, has a "microsoft" connection
                 * and no schools. canCreateClassroom is false because no schools are loaded,
                 * canCreateFreemiumClassroom is true, and canImport is google=false,
                 * microsoft=true, gar=false. canCreateFreemiumClassroom is true whenever
                 * canCreateClassroom is.
                 */
                fun createProps(state: AppState, userId: String, isGoogleSignedIn: Boolean): Props {
                    // Reads the count from the Name-sorted list, the same sort the data source and
                    // FetchCourses use, so the count matches the list that is paged.
                    val totalItemCount = state.users.sortedCourses[userId]?.get(Course.Sort.Name)?.totalCount
                    return Props(
                        totalItemCount,
                        userId == state.auth.id && state.currentUser?.accountType == AccountType.STUDENT,
                        userId == state.auth.id && state.currentUser?.accountType == AccountType.TEACHER && state.users.schools[userId].orEmpty().isNotEmpty() && state.currentUser.hasFeature(Features.CREATE_COURSE),
                        userId == state.auth.id && state.currentUser?.accountType == AccountType.TEACHER,
                        state.currentUser?.accountType,
                        mapOf(
                            "google" to (isGoogleSignedIn && hasConnection(state, userId, "google")),
                            "microsoft" to hasConnection(state, userId, "microsoft"),
                            "gar" to hasConnection(state, userId, "gar"),
                        )
                    )
                }
            }
        }

        override fun buildDataSourceFactory() =
            DataSources.userCourses(owner, userId, Course.Sort.Name)

        override fun mapStateToProps(state: AppState) =
            Props.createProps(state, userId, isGoogleSignedIn)

        // An empty id stands for a row that has not loaded yet. Its model id is built from the
        // position so that several placeholders do not share one id. A null item throws.
        override fun buildItemModel(currentPosition: Int, item: String?) =
            item?.let { itemId ->
                when (itemId) {
                    "" -> {
                        CourseCells.Cell(owner, CourseCells.Data()).apply {
                            id("Placeholder", currentPosition.toLong())
                        }
                    }
                    else -> {
                        CourseCells.Cell(owner, CourseCells.Data(courseId = itemId, mode = CourseCells.Mode.Open))
                    }
                }
            } ?: throw IllegalStateException()

        override fun addFooterModels(currentPosition: Int) {
            // show a load indicator while the total is unknown or more items remain
            if (props.totalItemCount == null || props.totalItemCount!!.hasMoreThan(currentPosition)) {
                SpacerModel("LoadSpacer", 8f).addTo(this)

                LoadingCell("LoadIndicator").addTo(this)
            }

            // The footer spacer is added in every case, whether or not the loading indicator is
            // shown.
            SpacerModel("FooterSpacer", 16f).addTo(this)

            // Called after this class's own models, so any base footers come below the loading
            // indicator.
            super.addFooterModels(currentPosition)
        }

        override fun addHeaderModels(currentPosition: Int) {
            super.addHeaderModels(currentPosition)

            // While the count is unknown no header is built, so neither the empty placeholder nor
            // the action rows appear before the first count arrives.
            if (props.totalItemCount == null) {
                return
            } else if (props.totalItemCount!!.hasNone) {
                // Any account type other than student or teacher, including null, gets 0 for both
                // the title and the subtitle resource.
                val titleResId = when (props.accountType) {
                    AccountType.STUDENT -> R.string.classrooms_placeholder_title_joincourse
                    AccountType.TEACHER -> R.string.classrooms_placeholder_title_createclassroom
                    else -> 0
                }

                val subtitleResId = when (props.accountType) {
                    AccountType.STUDENT -> R.string.classrooms_placeholder_subtitle_joincourse
                    AccountType.TEACHER -> R.string.classrooms_placeholder_subtitle_createclassroom
                    else -> 0
                }

                val data = EmptyDataSourcePlaceholder.Data(
                    titleResId = titleResId,
                    subtitleResId = subtitleResId,
                    imageResId = R.drawable.ic_premium,
                    button1 = when {
                        props.canCreateClassroom -> EmptyDataSourcePlaceholder.ButtonData(R.string.classrooms_placeholder_btn_createclassroom).apply {
                            listener = { context -> CourseCells.defaultOnCreateClassroomClick(context) }
                        }
                        props.canCreateFreemiumClassroom -> EmptyDataSourcePlaceholder.ButtonData(R.string.classrooms_placeholder_btn_createclassroom).apply {
                            listener = {
                                it.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.getString(R.string.link_pricing))))
                            }
                        }
                        else -> null
                    },
                    button2 = when {
                        props.canImport["google"] == true -> EmptyDataSourcePlaceholder.ButtonData(R.string.classrooms_btn_import, R.drawable.ic_googleclassroom, R.color.google_classroom_green).apply { listener = { onImportClassroomClick("google") } }
                        props.canImport["microsoft"] == true -> EmptyDataSourcePlaceholder.ButtonData(R.string.connect_btn_microsoft, R.drawable.ic_microsoft).apply { listener = { onImportClassroomClick("microsoft") } }
                        props.canImport["gar"] == true -> EmptyDataSourcePlaceholder.ButtonData(R.string.classrooms_btn_import_generic).apply { listener = { onImportClassroomClick("gar") } }
                        else -> null
                    }
                )

                EmptyDataSourcePlaceholder.EmptyPlaceholderModel(data).addTo(this)
            } else {
                // When courses exist, each enabled import source gets its own row. All rows route
                // to the same callback, with the connection key as the argument.
                if (props.canImport["google"] == true) {
                    CellView.CellItem(
                        CellView.CellData(
                            startIconResId = R.drawable.ic_googleclassroom,
                            iconTintResId = R.color.google_classroom_tint,
                            titleResId = R.string.classrooms_btn_import,
                        ).apply {
                            onClick = { onImportClassroomClick("google") }
                        }
                    ).addTo(this)
                }

                if (props.canImport["microsoft"] == true) {
                    CellView.CellItem(
                        CellView.CellData(
                            startIconResId = R.drawable.ic_microsoft,
                            iconTintResId = 0,
                            titleResId = R.string.connect_btn_microsoft,
                        ).apply {
                            onClick = { onImportClassroomClick("microsoft") }
                        }
                    ).addTo(this)
                }

                if (props.canImport["gar"] == true) {
                    CellView.CellItem(
                        CellView.CellData(
                            titleResId = R.string.classrooms_btn_import_generic,
                        ).apply {
                            onClick = { onImportClassroomClick("gar") }
                        }
                    ).addTo(this)
                }

                // The separator is added only when at least one import row was added above.
                if (props.canImport.values.any { it }) {
                    SpacerModel("ImportSeparator", 8f, backgroundResId = R.color.bg).addTo(this)
                }

                // Shown to a student viewing their own courses; the cell uses Manage mode with a
                // fixed "Redeem" id.
                if (props.canRedeem) {
                    CourseCells.Cell(owner, CourseCells.Data(mode = CourseCells.Mode.Manage))
                        .id("Redeem")
                        .addTo(this)
                }

                // The click logs an analytics event before running the default create handler, so
                // the event is recorded even if that handler navigates away.
                if (props.canCreateClassroom) {
                    CourseCells.Cell(
                        owner,
                        CourseCells.Data(mode = CourseCells.Mode.CreateClassroom(
                            onCreateClassroomClick = {
                                eventReporter.logEvent("Click Create Classroom", mapOf("source" to "My Classrooms"))
                                CourseCells.defaultOnCreateClassroomClick(it)
                            }
                        ))
                    )
                        .id("CreateClassroom")
                        .addTo(this)
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    companion object {
        /**
         * The only path that sets the user id argument the userId getter requires.
         */
        fun newInstance(userId: String) = TabCoursesFragment().apply {
            arguments = Bundle().apply { setUserId(userId) }
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Fragment lifecycle

    override fun createEpoxyController() = controller

    override fun onStart() {
        super.onStart()

        // Runs on every start, so returning to the tab refreshes the list. The school fetch feeds
        // the schools check in canCreateClassroom.
        store.dispatch(UserRequests.FetchCourses(userId, Course.Sort.Name))
        store.dispatch(UserRequests.FetchSchools(userId))
    }

    // ------------------------------------------------------------------------------------------------
    // Views

    override fun getRecyclerView() = view?.findViewById<RecyclerView>(R.id.recyclerView)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            // Set on each view creation, since the RecyclerView is recreated along with the view.
            layoutManager = UnpredictiveLinearLayoutManager(view.findViewById<RecyclerView>(R.id.recyclerView).context)
        }
    }

    private fun showClassroomImportSelector(connectionType: String) {
        // The callback can fire after the fragment is detached, and parentFragmentManager throws
        // in that state, so the call stops early.
        if (!isAdded) { return }

        // Google and Microsoft have their own import dialogs. Any other key, including "gar",
        // opens the generic import dialog with that key passed through.
        when (connectionType) {
            "google" -> GoogleClassroomImportFragment()
            "microsoft" -> MicrosoftClassroomImportFragment()
            else -> GenericClassroomImportFragment(connectionType)
        }.show(parentFragmentManager, null)
    }
}
