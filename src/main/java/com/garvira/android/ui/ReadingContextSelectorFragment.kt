/*
 * Shows a dialog that lets the user pick one reading context for a form and reports the choice
 * through two callback properties. The mode, form id, optional preselection and two dismiss flags
 * travel in the arguments bundle, so a recreated fragment reads the same values. On start it
 * dispatches a fetch of the form's reading contexts. The store state then flows into Props, which
 * render uses only to auto-dismiss, and into EpoxyControllerProps, which the inner controller
 * turns into a list of radio rows. A row click sets the controller's click flag, calls
 * onSelectedListener and dismisses, and onDismiss then reports a selection to onDismissListener
 * only when no row was clicked.
 */
package com.garvira.android.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.core.AppConfig
import com.garvira.android.components.KeyedItemComponent
import com.garvira.android.components.LargeSectionModel
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.components.SmallSectionModel
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.TextCellData
import com.garvira.android.extensions.appContext
import com.garvira.android.extensions.configureDialog
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.putJsonValue
import com.garvira.android.extensions.setFormId
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.Group
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.School
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.google.android.material.R as MaterialR
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.reflect.TypeToken
import java.util.Locale
import com.garvira.android.R

/**
 * The no-argument constructor is the one the framework uses when it recreates the fragment, so
 * every setting must come from arguments and not from constructor fields.
 */
class ReadingContextSelectorFragment() : BaseConnectedFragment<ReadingContextSelectorFragment.Props>() {
    enum class Mode {
        ANNOTATION,
        QUOTE,
        READER
    }

    /**
     * Called with the clicked context just before the dialog dismisses itself. It is a plain
     * property and not part of arguments, so after recreation it stays null until the caller
     * assigns it again.
     */
    var onSelectedListener : ((ReadingContext?) -> Unit)? = null
    /**
     * Receives the selection the list opened with when the dialog closes without a row click. It
     * receives null after a click, because the choice already went to onSelectedListener, and also
     * when the view and its controller are gone.
     */
    var onDismissListener : ((ReadingContext?) -> Unit)? = null

    /**
     * Packs every option into the arguments bundle through the private Bundle extensions below, so
     * the no-argument path can rebuild the same state.
     */
    @SuppressLint("ValidFragment")
    constructor(mode : Mode,
                formId : String,
                selectedReadingContext : ReadingContext? = null,
                dismissOnSingleCourse : Boolean = false,
                dismissOnOnlyMe : Boolean = false
    ) : this() {
        arguments = Bundle().also {
            it.mode = mode
            it.setFormId(formId)
            it.selectedReadingContext = selectedReadingContext
            it.dismissOnSingleCourse = dismissOnSingleCourse
            it.dismissOnOnlyMe = dismissOnOnlyMe
        }
    }

    /**
     * Stored as a Serializable enum. A missing or mistyped entry reads as null, and requireMode
     * turns that into an exception.
     */
    private var Bundle.mode: Mode?
        get() = getSerializable("mode") as? Mode
        set(value) = putSerializable("mode", value)

    /**
     * Stored as JSON through putJsonValue and parsed back with Gson and the type token. An absent
     * key yields null, which buildModels treats as having no preselection.
     */
    private var Bundle.selectedReadingContext: ReadingContext?
        get() {
            val json = getString("selected_reading_context", null) ?: return null
            return AppConfig.createGson().create().fromJson(json, ReadingContextTypeToken().type)
        }
        set(value) = putJsonValue("selected_reading_context", value)

    /**
     * Both dismiss flags default to false when the key is absent.
     */
    private var Bundle.dismissOnSingleCourse: Boolean
        get() = getBoolean("dismiss_on_single_course", false)
        set(value) = putBoolean("dismiss_on_single_course", value)

    private var Bundle.dismissOnOnlyMe: Boolean
        get() = getBoolean("dismiss_on_only_me", false)
        set(value) = putBoolean("dismiss_on_only_me", value)

    /**
     * Throws IllegalStateException when the fragment was built without a mode, for example through
     * the no-argument constructor with empty arguments.
     */
    private fun requireMode(): Mode = checkNotNull(arguments?.mode)

    /**
     * Looks up the form's contexts by form id. Before the fetch completes there is no entry, so
     * formReadingContexts is null and render does nothing.
     */
    override fun mapStateToProps(state: AppState): Props {
        return Props.fromState(state, arguments?.getFormId())
    }

    /**
     * Auto-closes when either flag is set and the form offers exactly one context that is a Course
     * or Me. The two flags are not told apart. For example, dismissOnOnlyMe with contexts [Course]
     * also dismisses, while [School] keeps the dialog open. dismissAllowingStateLoss avoids the
     * exception a plain dismiss throws after state has been saved.
     */
    override fun render(props : Props, prevProps : Props?) {
        arguments?.apply where@ {
            when {
                // Dismiss on single course enabled and only one course is available.
                (dismissOnSingleCourse || dismissOnOnlyMe) && props.formReadingContexts?.size == 1 &&
                        // Make sure the single element is not School
                        props.formReadingContexts.any { it is ReadingContext.Course || it is ReadingContext.Me } -> {
                    dismissAllowingStateLoss()
                    return
                }
            }
        }
    }

    /**
     * Re-applies the peek height on every rotation. Landscape uses a fixed dimension, and every
     * other orientation falls back to automatic peek height.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Nothing happens when the dialog or its Material bottom-sheet container is absent.
        dialog?.findViewById<FrameLayout>(MaterialR.id.design_bottom_sheet)?.apply {
            val behavior = BottomSheetBehavior.from<FrameLayout>(this)
            when(newConfig.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    behavior.peekHeight = this.resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height_landscape)
                }
                else -> {
                    behavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        return super.onCreateDialog(savedInstanceState).also { dialog ->
            dialog.configureDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reading_context_selector, container, false)
    }

    /**
     * Dropping the controller before the view goes away means a later onDismiss passes null to
     * onDismissListener.
     */
    override fun onDestroyView() {
        epoxyController = null
        super.onDestroyView()
    }

    private var epoxyController : EpoxyController? = null

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Example: the list opens with Me preselected and the user dismisses without clicking, so
        // the listener gets Me. After a row click, takeIf yields null and the listener gets null.
        onDismissListener?.invoke(
            epoxyController
                ?.takeIf { !it.hasBeenClicked }
                ?.selectedReadingContext
        )
    }

    /**
     * Runs on every start, so returning to the dialog fetches the contexts again. Without a form
     * id nothing is dispatched.
     */
    override fun onStart() {
        super.onStart()

        arguments?.getFormId()?.apply {
            store.dispatch(FormsRequests.FetchReadingContexts(this))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The controller is created before its adapter is attached and a first build is requested.
        // Later builds come from store updates through the base controller.
        epoxyController = EpoxyController()
        view.findViewById<RecyclerView>(R.id.recycler_view).also {
            it.adapter = epoxyController?.adapter
        }

        epoxyController?.requestModelBuild()

        // Disabling the item animator keeps rebuilt rows from animating when radio states change.
        view.findViewById<RecyclerView>(R.id.recycler_view)
            .itemAnimator = null
    }

    /**
     * Holds only the form's context list, which render needs for the auto-dismiss rule.
     */
    data class Props(
        val formReadingContexts : List<ReadingContext>?
    ) {
        companion object {
            fun fromState(state : AppState, formId : String?) : Props {
                return Props(state.forms.readingContexts[formId])
            }
        }
    }

    /**
     * Owns the current selection and the click flag that onDismiss reads. Being an inner class
     * lets it read the fragment's arguments and listeners.
     */
    private inner class EpoxyController : BaseConnectedEpoxyController<EpoxyControllerProps>(this@ReadingContextSelectorFragment) {
        /**
         * Recomputed at the start of every buildModels, so its value is whatever the latest build
         * chose.
         */
        var selectedReadingContext: ReadingContext? = null
            private set

        var hasBeenClicked = false
            private set

        /**
         * Joins each Group, Course and School context with its entity from the store. A context
         * whose entity is not loaded yet is left out of its map. For example, a Course context
         * whose courseId is missing from state.courses gets no entry, and buildModels then draws
         * no row for it.
         */
        override fun mapStateToProps(state: AppState): EpoxyControllerProps {
            val readingContexts = arguments?.getFormId()?.let { state.forms.readingContexts[it] }

            return EpoxyControllerProps(
                readingContexts = readingContexts,
                readerReadingContext = state.reader.readingContext,
                readingGroups = readingContexts?.filterIsInstance<ReadingContext.Group>()
                    ?.mapNotNull { readingContext ->
                        state.groups.readingGroups[readingContext.groupId]?.let { group ->
                            readingContext to group
                        }
                    }?.toMap(),
                courses = readingContexts?.filterIsInstance<ReadingContext.Course>()
                    ?.mapNotNull { readingContext ->
                        state.courses.courses[readingContext.courseId]?.let { course ->
                            readingContext to course
                        }
                    }?.toMap(),
                schools = readingContexts?.filterIsInstance<ReadingContext.School>()
                    ?.mapNotNull { readingContext ->
                        state.schools.schools[readingContext.schoolId]?.let { school ->
                            readingContext to school
                        }
                    }?.toMap()
            )
        }

        override fun buildModels() {
            val readingContexts = props.readingContexts ?: listOf()

            val description: Int
            // Precedence runs from the argument preselection, to the reader's current context, to
            // Me. Without an argument preselection, a change to the reader's context in the store
            // moves the checked row on the next build.
            selectedReadingContext =
                arguments?.selectedReadingContext
                    ?: props.readerReadingContext
                            ?: ReadingContext.Me

            // Keeps any context subtype that carries a privacy value, so these rows come before
            // groups, schools and courses whatever their type.
            val privaceValues = readingContexts.filter { it.privacyValue != null }
            // Sorted with SchoolOrder. Its output order is the order of the school sections.
            val schools = readingContexts.filterIsInstance<ReadingContext.School>().sortedWith(SchoolOrder())
            val courses = readingContexts.filterIsInstance<ReadingContext.Course>()

            // EXTRA EMPTY SPACE AT TOP NO MATTER WHAT
            SpacerModel(
                key = "TitleSpacer",
                heightDp = 16f
            ).addTo(this)

            // The when covers every mode, which lets the compiler accept the unassigned val
            // description.
            when(requireMode()) {
                Mode.ANNOTATION -> description = R.string.reading_context_title_annotation
                Mode.QUOTE -> description = R.string.reading_context_title_quote
                Mode.READER -> description = R.string.reading_context_title_reader
            }
            KeyedItemComponent(
                key = "Title",

                data = TextCellData(
                    textResId = description,
                    textColorId = R.color.title_text
                )
            ).addTo(this)


            // Only READER mode shows the help text under the title.
            when(requireMode()) {
                Mode.READER -> {
                    SpacerModel(
                        key = "HelpSpacer",
                        heightDp = 8f
                    ).addTo(this)


                    SmallSectionModel(
                        key = "Help",
                        data = TextCellData(
                            textResId = R.string.reading_context_help_reader,
                            textColorId = R.color.secondary_text
                        )
                    ).addTo(this)
                }
                else -> {}
            }

            // Adds a spacer only when at least one privacy row follows.
            if (privaceValues.isNotEmpty()) {
                SpacerModel(
                    key = "PrivaceValuesSpacer",
                    heightDp = 16f
                ).addTo(this)


            }

            // Each privacy row is checked when it equals the current selection. A missing label or
            // icon resource falls back to 0.
            privaceValues.forEach { readingContext ->
                OsCellCheckbox.CheckboxItem(
                    OsCellCheckbox.Data(
                        mode = OsCellCheckbox.Mode.RADIO,
                        textResId = readingContext.privacyValue?.labelId ?: 0,
                        iconResId = readingContext.privacyValue?.icon ?: 0,
                        isChecked = selectedReadingContext == readingContext
                    ).apply {
                        // The cell is checked before the handler runs, so the tapped row shows as
                        // selected while the dialog closes.
                        onClickListener = { cell ->
                            cell.isChecked = true
                            onReadingContextClicked(readingContext)
                        }
                    }
                ).addTo(this)
            }

            props.readingGroups?.forEach { (readingContext, group) ->
                OsCellCheckbox.CheckboxItem(
                    OsCellCheckbox.Data(
                        mode = OsCellCheckbox.Mode.RADIO,
                        text = group.name,
                        iconUrl = group.imageUrlOrDefault,
                        tintedIcon = false,
                        isChecked = selectedReadingContext == readingContext
                    ).apply {
                        onClickListener = { cell ->
                            cell.isChecked = true
                            onReadingContextClicked(readingContext)
                        }
                    }
                ).addTo(this)
            }

            // Each school that has a loaded entity gets a spacer, an upper-cased heading, its own
            // radio row and then its courses. Keys include school.id so that several sections stay
            // distinct.
            schools.forEach { readingContext ->
                props.schools?.get(readingContext)?.let { school ->
                    SpacerModel(
                        key = "SchoolSpacer${school.id}",
                        heightDp = 32f
                    ).addTo(this)


                    LargeSectionModel(
                        key = "SchoolName${school.id}",
                        data = TextCellData(
                            text = school.name.toUpperCase(Locale.getDefault()),
                            textColorId = R.color.secondary_text
                        )
                    ).addTo(this)


                    OsCellCheckbox.CheckboxItem(
                        OsCellCheckbox.Data(
                            mode = OsCellCheckbox.Mode.RADIO,
                            textResId = R.string.reading_context_school,
                            iconUrl = school.imageUrlOrDefault,
                            tintedIcon = false,
                            isChecked = selectedReadingContext == readingContext
                        ).apply {
                            // A school whose id is null ignores taps, so its row never checks and
                            // nothing is reported.
                            onClickListener = { cell ->
                                school.id?.also {
                                    cell.isChecked = true
                                    onReadingContextClicked(readingContext)
                                }
                            }
                        }
                    ).addTo(this)


                    // Lists the courses whose loaded entity names this school. Courses without a
                    // loaded entity never match.
                    courses.filter {
                        props.courses?.get(it)?.school?.id == readingContext.schoolId
                    }.forEach { course ->
                        props.courses?.get(course)?.let { course1 ->
                            OsCellCheckbox.CheckboxItem(
                                OsCellCheckbox.Data(
                                    mode = OsCellCheckbox.Mode.RADIO,
                                    text = course1.name,
                                    iconUrl = course1.imageUrlOrDefault,
                                    tintedIcon = false,
                                    isChecked = selectedReadingContext == course
                                ).apply {
                                    onClickListener = { cell ->
                                        cell.isChecked = true
                                        onReadingContextClicked(course)
                                    }
                                }
                            ).addTo(this)
                        }
                    }
                }
            }

            // Keeps each course whose school id is null, missing, or names no listed School
            // context. Example: a course in school 7 while the school contexts are [3] lands here
            // and is drawn after all school sections.
            val schoolLess = courses.filterNot { schoolLessCourse ->
                props.courses?.get(schoolLessCourse)?.school?.id?.let { courseSchoolId ->
                    schools.any { it.schoolId == courseSchoolId }
                } ?: false
            }


            // With school sections above, the orphan courses get a titled section. Without any
            // schools, they only get a smaller spacer under the earlier rows.
            if (schoolLess.isNotEmpty()) {
                if (schools.isNotEmpty()) {
                    SpacerModel(
                        key = "SchoollessCoursesSpacer",
                        heightDp = 32f
                    ).addTo(this)


                    LargeSectionModel(
                        key = "SchoollessCoursesTitle",
                        data = TextCellData(
                            text = appContext.getString(
                                R.string.courses_outside_of_school
                            ).toUpperCase(Locale.getDefault()),
                            textColorId = R.color.secondary_text
                        )
                    ).addTo(this)
                } else {
                    SpacerModel(
                        key = "SchoollessCoursesSpacer",
                        heightDp = 16f
                    ).addTo(this)
                }
            }

            // Courses whose entity is not loaded are skipped here, even though they counted toward
            // showing the header.
            schoolLess.forEach { readingContext ->
                props.courses?.get(readingContext)?.let { course ->
                    OsCellCheckbox.CheckboxItem(
                        OsCellCheckbox.Data(
                            mode = OsCellCheckbox.Mode.RADIO,
                            text = course.name,
                            iconUrl = course.imageUrlOrDefault,
                            tintedIcon = false,
                            isChecked = selectedReadingContext == readingContext
                        ).apply {
                            onClickListener = { cell ->
                                cell.isChecked = true
                                onReadingContextClicked(readingContext)
                            }
                        }
                    ).addTo(this)
                }
            }

            SpacerModel(
                key = "FooterSpacer",
                heightDp = 24f
            ).addTo(this)

        }


        /**
         * The flag must be set before dismiss triggers onDismiss, so that the dismiss listener
         * receives null instead of repeating the choice.
         */
        private fun onReadingContextClicked(readingContext: ReadingContext) {
            hasBeenClicked = true
            onSelectedListener?.invoke(readingContext)
            dismiss()
        }

    }

    /**
     * The maps are keyed by context objects, and buildModels finds entities by looking up the same
     * contexts it iterates.
     */
    data class EpoxyControllerProps(
        val readingContexts : List<ReadingContext>?,
        val readerReadingContext : ReadingContext?,
        val readingGroups : Map<ReadingContext.Group, Group>?,
        val courses : Map<ReadingContext.Course, Course>?,
        val schools : Map<ReadingContext.School, School>?
    )

    /**
     * Subclassing TypeToken captures ReadingContext as the target type for Gson parsing.
     */
    private class ReadingContextTypeToken : TypeToken<ReadingContext>()
    /**
     * Sorts schools by ascending schoolOrder, with unordered schools last. For example, orders [2,
     * null, 1] become 1, 2, null. sortedWith is stable, so schools with equal or missing orders
     * keep their list order.
     */
    private class SchoolOrder : Comparator<ReadingContext.School> {
        override fun compare(first: ReadingContext.School, second: ReadingContext.School): Int {
            val schoolOrder0 = first.schoolOrder
            val schoolOrder1 = second.schoolOrder
            return when {
                // if the first school has no order but the second does, circle off to the end
                schoolOrder0 == null && schoolOrder1 != null -> 1
                // if the first school has an order but the second doesn't, the second goes to the end
                schoolOrder0 != null && schoolOrder1 == null -> -1
                // both schools have an order: compare them
                schoolOrder0 != null && schoolOrder1 != null -> schoolOrder0.compareTo(schoolOrder1)
                // neither school has an order
                else -> 0
            }
        }
    }
}
