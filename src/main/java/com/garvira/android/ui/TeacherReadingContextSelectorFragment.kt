/*
 * Shows a teacher a single-choice list of where a book on a form should be read: an optional Me
 * row, the form's reading contexts, then the user's courses sorted by name and paged in. The
 * fragment reads its ids from arguments and creates an EpoxyController in onViewCreated, dropping
 * it in onDestroyView. The controller turns app state into its Props and builds the header rows
 * plus one row or spacer per paged course id. A row click marks the controller as clicked and goes
 * to the fragment's callback, which reports the choice and dismisses. On dismissal the fragment
 * reports the reader's current context only if nothing was clicked, and it can close itself when
 * the form offers only Me and every loaded course of the user is hidden.
 */
package com.garvira.android.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.KeyedItemComponent
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.components.SmallSectionModel
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.TextViewData
import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.setUserId
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.getImageUrlOrDefault
import com.garvira.android.models.getName
import com.garvira.android.models.Group
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.School
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.PagedDataSourceFactory

class TeacherReadingContextSelectorFragment : BaseConnectedFragment<TeacherReadingContextSelectorFragment.Props>(R.layout.fragment_reading_context_select) {

    /**
     * Both ids are read from the arguments written by newInstance; reading either with no
     * arguments, or with the key absent, throws IllegalStateException.
     */
    private val userId get() = checkNotNull(arguments?.getUserId())
    private val formId get() = arguments?.getFormId() ?: throw IllegalStateException("Required value was null.".toString())

    /**
     * Set only by newInstance; while null, selections and dismissals are not reported to anyone.
     */
    private var onSelected: ((ReadingContext, canBeSuggested: Boolean) -> Unit)? = null
    private var onDismissed: ((ReadingContext?) -> Unit)? = null

    /**
     * Exists only between onViewCreated and onDestroyView, so onDismiss after the view is gone
     * sees null.
     */
    private var controller: EpoxyController? = null

    /**
     * Reads the unfiltered form contexts, unlike the controller's Props, which drop hidden
     * courses.
     */
    override fun mapStateToProps(state: AppState): Props {
        val readingContexts = state.forms.readingContexts[formId]
        val isOnlyMe = readingContexts != null && readingContexts.size == 1 && readingContexts[0] is ReadingContext.Me
        val courses = state.users.sortedCourses[userId]?.get(Course.Sort.Name)
        val totalCount = courses?.totalCount
        val items = courses?.items

        // Example: contexts [Me], total EQ 3, three ids loaded, all hidden gives true; relation
        // not EQ or only 2 of 3 loaded gives false, since an unloaded course might be visible. An
        // exact total of 0 with an empty list also gives true, as all on an empty list is true.
        return Props(
                canDismiss = isOnlyMe && totalCount != null && totalCount.relation == RelativeCount.Relation.EQ && items != null && totalCount.value == items.size && items.all { state.courses.courses[it]?.isHidden() == true }
        )
    }

    override fun render(new: Props, old: Props?) {
        // Checked on each props change, so the dialog closes as soon as loaded state meets
        // canDismiss, but only if the caller passed dismissOnOnlyMe.
        if (new.canDismiss && arguments?.shouldDismissOnOnlyMe() == true) {
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        controller = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // takeIf keeps the reader's context only when no row was clicked; after a click, or with
        // no controller, onDismissed gets null. As clicks also dismiss, a click leads to
        // onSelected followed by a null dismissal.
        onDismissed?.invoke(controller?.selectedReadingContext.takeIf { controller?.hasBeenClicked == false })
    }

    override fun onStart() {
        super.onStart()

        // Fetched on every start with the same Name sort that mapStateToProps and the controller
        // read back from sortedCourses.
        store.dispatch(UserRequests.FetchCourses(userId, Course.Sort.Name))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setBackgroundColor(ResourcesCompat.getColor(view.resources, R.color.background, null))

        // Reports the choice first, then dismisses; allowing state loss lets the dismissal go
        // through even after state is saved.
        controller = EpoxyController(viewLifecycleOwner, userId, formId, Course.Sort.Name) { context, canBeSuggested ->
            onSelected?.invoke(context, canBeSuggested)
            dismissAllowingStateLoss()
        }

        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = controller?.adapter
        controller?.requestModelBuild()

        // Disable item animations
        view.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    data class Props(val canDismiss: Boolean)

    /**
     * addHeaderModels lays out the fixed rows and the form's contexts, buildItemModel turns each
     * paged course id into a row or spacer, and mapStateToProps fills Props through Props.create.
     */
    class EpoxyController(owner: LifecycleOwner, private val userId: String, private val formId: String, private val courseSort: Course.Sort, private val onSelected: (context: ReadingContext, canBeSuggested: Boolean) -> Unit) : BaseConnectedPagedEpoxyController<EpoxyController.Props, String>(owner) {

        /**
         * Set by every row click that acts; the fragment's onDismiss is its only reader.
         */
        var hasBeenClicked = false
            private set

        /**
         * With no reader context set this is Me, so the Me row starts checked.
         */
        val selectedReadingContext get() = props.readerReadingContext ?: ReadingContext.Me

        override fun buildDataSourceFactory(): PagedDataSourceFactory<String> {
            return DataSources.userCourses(owner, userId, courseSort)
        }

        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            // Paged items must be non-null ids; a null item throws IllegalArgumentException.
            val courseId = requireNotNull(item)

            return when {
                // A course already shown as a header context, or a hidden one, gets a zero-height
                // spacer so it is not listed twice; keying it by course id keeps model ids unique.
                props.readingContexts?.any { context -> context.courseId == courseId } == true || courseId in props.hiddenCourseIds -> SpacerModel("Placeholder.$courseId", 0f)
                else -> {
                    val course = props.courses?.get(courseId)

                    when (course) {
                        // Ids whose course is not yet in state get a 1-unit spacer in place of a
                        // row until the course is loaded.
                        null -> SpacerModel("Placeholder.$courseId", 1f)
                        else -> {
                            val data = OsCellCheckbox.Data(
                                    mode = OsCellCheckbox.Mode.RADIO,
                                    text = course.getName(),
                                    iconUrl = course.getImageUrlOrDefault(),
                                    tintedIcon = false,
                                    isChecked = (selectedReadingContext as? ReadingContext.Course)?.courseId == courseId
                            )

                            // canBeSuggested is true only when the course lists this form in its
                            // formIds.
                            data.onClickListener = { cell ->
                                cell.isChecked = true
                                hasBeenClicked = true
                                onSelected(ReadingContext.Course(courseId), courseId in props.formCourseIds.orEmpty())
                            }

                            OsCellCheckbox.CheckboxItem(data)
                        }
                    }
                }
            }
        }

        override fun addHeaderModels(itemCount: Int) {
            super.addHeaderModels(itemCount)

            SpacerModel("TitleSpacer", 16f).addTo(this)

            KeyedItemComponent(
                    "Title",
                    TextViewData(
                            textResId = R.string.teacher__readingcontext_select__title,
                            textColorId = R.color.text_title
                    )
            ).addTo(this)

            SpacerModel("DetailsSpacer", 8f).addTo(this)

            SmallSectionModel(
                    "Details",
                    TextViewData(
                            textResId = R.string.teacher__readingcontext_select__details,
                            textColorId = R.color.text_details
                    )
            ).addTo(this)

            SpacerModel("ItemsSpacer", 16f).addTo(this)

            // The Me row appears only when at least one loaded course is linked to this form; a
            // null or empty formCourseIds hides it even though selectedReadingContext may still
            // default to Me. Picking Me always reports canBeSuggested false.
            if (!props.formCourseIds.isNullOrEmpty()) {
                val meData = OsCellCheckbox.Data(
                        mode = OsCellCheckbox.Mode.RADIO,
                        textResId = PrivacyValue.ME.labelId,
                        iconResId = PrivacyValue.ME.icon,
                        isChecked = selectedReadingContext == ReadingContext.Me
                )

                meData.onClickListener = { cell ->
                    cell.isChecked = true
                    hasBeenClicked = true
                    onSelected(ReadingContext.Me, false)
                }

                OsCellCheckbox.CheckboxItem(meData).addTo(this)
            }

            // Contexts follow the form's order; a course, group or school not yet loaded is
            // skipped for this build by return@forEach.
            props.readingContexts?.forEach { context ->
                when (context) {
                    is ReadingContext.Course -> {
                        val courseId = context.courseId
                        val course = props.courses?.get(courseId) ?: return@forEach

                        OsCellCheckbox.CheckboxItem(
                                OsCellCheckbox.Data(
                                        mode = OsCellCheckbox.Mode.RADIO,
                                        text = course.getName(),
                                        iconUrl = course.getImageUrlOrDefault(),
                                        tintedIcon = false,
                                        isChecked = (selectedReadingContext as? ReadingContext.Course)?.courseId == courseId
                                ).apply {
                                    onClickListener = { cell ->
                                        cell.isChecked = true
                                        hasBeenClicked = true
                                        onSelected(ReadingContext.Course(courseId), courseId in props.formCourseIds.orEmpty())
                                    }
                                }
                        ).addTo(this@EpoxyController)
                    }

                    // Friends, Everybody and Unknown add no row here.
                    ReadingContext.Friends -> {
                    }

                    ReadingContext.Everybody -> {
                    }

                    ReadingContext.Me -> {
                        // already added
                    }

                    is ReadingContext.Group -> {
                        val groupId = context.groupId
                        // Groups are looked up by the context's groupId in a map keyed by each
                        // loaded group's own id.
                        val group = props.groups?.get(groupId) ?: return@forEach

                        OsCellCheckbox.CheckboxItem(
                                OsCellCheckbox.Data(
                                        mode = OsCellCheckbox.Mode.RADIO,
                                        text = group.getName(),
                                        iconUrl = group.getImageUrlOrDefault(),
                                        tintedIcon = false,
                                        isChecked = selectedReadingContext == context
                                ).apply {
                                    // Group and school clicks set hasBeenClicked, so onDismiss
                                    // passes null after them.
                                    onClickListener = { cell ->
                                        cell.isChecked = true
                                        hasBeenClicked = true
                                        onSelected(ReadingContext.Group(groupId), false)
                                    }
                                }
                        ).addTo(this@EpoxyController)
                    }

                    is ReadingContext.School -> {
                        val schoolId = context.schoolId
                        val school = props.schools?.get(schoolId) ?: return@forEach

                        // School rows show a fixed label, not the school's name.
                        OsCellCheckbox.CheckboxItem(
                                OsCellCheckbox.Data(
                                        mode = OsCellCheckbox.Mode.RADIO,
                                        textResId = R.string.ui__courselist_section_enroll__subtitle,
                                        iconUrl = school.getImageUrlOrDefault(),
                                        tintedIcon = false,
                                        isChecked = (selectedReadingContext as? ReadingContext.School)?.schoolId == schoolId
                                ).apply {
                                    onClickListener = { cell ->
                                        if (school.id != null) {
                                            cell.isChecked = true
                                            hasBeenClicked = true
                                            onSelected(ReadingContext.School(schoolId), false)
                                        }
                                    }
                                }
                        ).addTo(this@EpoxyController)
                    }

                    ReadingContext.Unknown -> {
                    }
                }
            }

            // The closing note appears whenever the filtered list has any context, even one that
            // added no row, such as Friends alone.
            if (!props.readingContexts.isNullOrEmpty()) {
                SpacerModel("ContextSpacer", 16f).addTo(this)

                KeyedItemComponent(
                        "Book not in those reading context",
                        TextViewData(
                                textResId = R.string.teacher__readingcontext_select__xoutofreadingcontext,
                                textColorId = R.color.text_title
                        )
                ).addTo(this)

                SpacerModel("ContextSpacerDetails", 8f).addTo(this)

                SmallSectionModel(
                        "This book will be added",
                        TextViewData(
                                textResId = R.string.teacher__readingcontext_select__xoutofreadingcontext_message,
                                textColorId = R.color.text_details
                        )
                ).addTo(this)
            }
        }

        override fun mapStateToProps(state: AppState): Props {
            return Props.create(state, userId, formId, courseSort)
        }

        data class Props(val courses: Map<String, Course>?, val groups: Map<String, Group>?, val schools: Map<String, School>?, val formCourseIds: Set<String>?, val readerReadingContext: ReadingContext?, val readingContexts: List<ReadingContext>?, val hiddenCourseIds: List<String>) {
            companion object {
                /**
                 * Example: courses a (hidden), b (formIds has f1), c, and formId f1 give
                 * hiddenCourseIds [a] and formCourseIds {b}; contexts [Course(a), Me, Course(b)]
                 * become [Me, Course(b)], so b shows in the header and the paged list shows only
                 * c, with spacers for a and b.
                 */
                fun create(state: AppState, userId: String, formId: String, courseSort: Course.Sort): Props {
                    val courseIds = state.users.sortedCourses[userId]?.get(courseSort)?.items
                    // Ids whose course is missing from state are dropped, so courses can hold
                    // fewer entries than the page of ids.
                    val courses = courseIds?.associateWith { state.courses.courses[it] }?.filterNonNullValues()
                    val hiddenCourseIds = courses?.values?.filter { it.isHidden() }?.map { it.id }.orEmpty()
                    // Contexts of hidden courses are removed, and buildItemModel also spaces out
                    // hidden ids, so a hidden course gets no row in either place.
                    val readingContexts = state.forms.readingContexts[formId]?.filter { it !is ReadingContext.Course || it.courseId !in hiddenCourseIds }

                    // formCourseIds is null when courses is null, which also hides the Me row.
                    return Props(
                            courses = courses,
                            groups = readingContexts?.filterIsInstance<ReadingContext.Group>()?.mapNotNull { state.groups.readingGroups[it.groupId]?.let { group -> group.id to group } }?.toMap(),
                            schools = readingContexts?.filterIsInstance<ReadingContext.School>()?.mapNotNull { state.schools.schools[it.schoolId]?.let { school -> it.schoolId to school } }?.toMap(),
                            formCourseIds = courses?.filterValues { it.formIds.orEmpty().contains(formId) }?.keys,
                            readerReadingContext = state.reader.readingContext,
                            readingContexts = readingContexts,
                            hiddenCourseIds = hiddenCourseIds
                    )
                }
            }
        }
    }

    companion object Factory {
        /**
         * The ids and dismissOnOnlyMe travel in the arguments bundle; the two callbacks are stored
         * straight on the instance.
         */
        fun newInstance(userId: String, formId: String, dismissOnOnlyMe: Boolean, onSelected: (context: ReadingContext, canBeSuggested: Boolean) -> Unit, onDismissed: ((context: ReadingContext?) -> Unit)?): TeacherReadingContextSelectorFragment {
            val fragment = TeacherReadingContextSelectorFragment()

            fragment.arguments = Bundle().apply {
                setUserId(userId)
                setFormId(formId)
                putDismissOnOnlyMe(dismissOnOnlyMe)
            }
            fragment.onSelected = onSelected
            fragment.onDismissed = onDismissed

            return fragment
        }
    }
}
