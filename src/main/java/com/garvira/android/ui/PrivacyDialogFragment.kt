/*
 * Shows a bottom sheet with one checkbox cell for each privacy option the current user may pick.
 * PrivacyDialogBuilder packs the title, the option names, the current selection and the course and
 * school ids into the arguments bundle. onViewCreated reads them back through the same keys,
 * narrows the options against the store state and builds the cells. Tapping a cell first reports
 * the choice to listener, then dismisses the sheet, and onDismiss then calls dismissListener.
 * Because of this order, a selection fires both callbacks, and the selection callback comes first.
 */
package com.garvira.android.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.core.AppComponent
import app.core.AppConfig
import app.core.AppHolder
import com.garvira.android.R
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.flux.states.forCurrentUser
import com.garvira.android.models.Course
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.School
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.image.ImageUrls

/**
 * Privacy dialog to choose visibility option.
 */
class PrivacyDialogFragment :
    BottomSheetDialogFragment(),
    AppComponent {

    /**
     * Both listeners live only in fields and not in the arguments, so a fragment recreated by the
     * system has none until the caller sets them again.
     */
    var listener: OnPrivacySelectedListener? = null
    var dismissListener: OnDismissListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottomsheet_privacy, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs for every dismissal, including the one after a selection, so dismissListener cannot
     * tell a cancel from a choice.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(
            ResourcesCompat.getColor(view.resources, R.color.bottom_sheet_background, null)
        )

        val titleTextView = view.findViewById<TextView>(R.id.title)
        titleTextView.text = arguments?.getString(KEY_TITLE)

        // The description and action areas are hidden, so only the option list shows.
        view.findViewById<TextView>(R.id.privacy_description).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.privacy_actions).visibility = View.GONE

        // Names are parsed with valueOf, which throws on a name that is not a PrivacyValue
        // constant; missing arguments give an empty list and no cells.
        val privacyValues = arguments?.getStringArrayList(KEY_PRIVACY_VALUES)
            ?.map { PrivacyValue.valueOf(it) }
            ?: emptyList<PrivacyValue>()

        // forCurrentUser filters against the store state, so only the options it keeps get a cell.
        val availablePrivacyValues = privacyValues.forCurrentUser(store.state)

        val selectedPrivacyValueText = arguments?.getString(KEY_SELECTED_PRIVACY_VALUE)
        // With no selection in the arguments this stays null, and no cell is checked.
        val selectedPrivacyValue = selectedPrivacyValueText?.let { PrivacyValue.valueOf(it) }
        val selectedCourseId = arguments?.getString(KEY_COURSE_ID)
        val selectedSchoolId = arguments?.getString(KEY_SCHOOL_ID)

        availablePrivacyValues.forEachIndexed { index, privacyValue ->
            val cell = OsCellCheckbox(view.context, null)
            cell.setIconResource(privacyValue.icon, true)

            when (privacyValue) {
                // The COURSE option is labelled with the "everybody" string. If the course id is
                // found in the store, the icon is replaced by the course image; otherwise it keeps
                // privacyValue.icon, set above.
                PrivacyValue.COURSE -> {
                    cell.text = getString(R.string.everybody)
                    var selectedCourse: Course? = null
                    if (selectedCourseId != null) {
                        selectedCourse = store.state.courses.courses[selectedCourseId]
                    }
                    if (selectedCourse != null) {
                        // The image is requested at the icon's pixel size, so the URL asks for an
                        // image that width.
                        val size = resources.getDimensionPixelSize(R.dimen.privacy_icon_size)
                        AppHolder.imageLoader
                            .load(ImageUrls.withWidth(selectedCourse.imageUrlOrDefault, size))
                            .into(cell.iconTarget)
                    }
                }
                // Works the same way as COURSE, using the "whole school" label and the school
                // looked up in the store.
                PrivacyValue.SCHOOL -> {
                    cell.text = getString(R.string.whole_school)
                    var selectedSchool: School? = null
                    if (selectedSchoolId != null) {
                        selectedSchool = store.state.schools.schools[selectedSchoolId]
                    }
                    if (selectedSchool != null) {
                        val size = resources.getDimensionPixelSize(R.dimen.privacy_icon_size)
                        AppHolder.imageLoader
                            .load(ImageUrls.withWidth(selectedSchool.imageUrlOrDefault, size))
                            .into(cell.iconTarget)
                    }
                }
                else -> {
                    cell.text = getString(privacyValue.labelId)
                }
            }
            // Every cell but the last gets a separator; with three options, the cells at indices 0
            // and 1 show one and the cell at index 2 does not.
            cell.showSeparator = index + 1 < availablePrivacyValues.size
            cell.isChecked = privacyValue == selectedPrivacyValue
            cell.onClick = {
                selectAndDismiss(privacyValue)
            }

            view.findViewById<LinearLayout>(R.id.privacy_options).addView(cell)
        }
    }

    /**
     * The listener gets the choice before dismiss, so it runs ahead of the dismissListener
     * callback triggered by onDismiss.
     */
    private fun selectAndDismiss(privacyValue: PrivacyValue) {
        listener?.onPrivacySelected(privacyValue)
        dismiss()
    }

    /**
     * Callback for listening to privacy dialog events.
     */
    interface OnPrivacySelectedListener {

        fun onPrivacySelected(privacyValue: PrivacyValue)
    }

    /**
     * Callback for listening to dismiss and cancel events of the privacy dialog.
     */
    interface OnDismissListener {

        fun onDismiss()
    }

    /**
     * Convenience builder for creating a new [PrivacyDialogFragment] to view [PrivacyValue]s.
     */
    class PrivacyDialogBuilder {
        var title: String? = null
        /**
         * Defaults to the product's allowed values; onViewCreated can still narrow them per user.
         */
        var privacyValues: List<PrivacyValue> = AppConfig.educationProduct.allowedPrivacyValues
        var selectedPrivacyValue: PrivacyValue? = null
        var courseId: String? = null
        var schoolId: String? = null

        /**
         * Enums are stored by name because the bundle only holds strings here, and onViewCreated
         * turns them back into enums with valueOf.
         */
        fun build(): PrivacyDialogFragment {
            val fragment = PrivacyDialogFragment()
            val arguments = Bundle()
            arguments.putString(KEY_TITLE, title)
            arguments.putStringArrayList(
                KEY_PRIVACY_VALUES,
                ArrayList(privacyValues.map { it.name })
            )
            // The selection is written only when set, but the course and school ids are written
            // even when null; either way they read back as null.
            selectedPrivacyValue?.let {
                arguments.putString(KEY_SELECTED_PRIVACY_VALUE, it.name)
            }
            arguments.putString(KEY_COURSE_ID, courseId)
            arguments.putString(KEY_SCHOOL_ID, schoolId)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * These keys are shared by build and onViewCreated, so a key renamed on one side alone loses
     * that argument.
     */
    private companion object {
        const val KEY_TITLE = "title"
        const val KEY_PRIVACY_VALUES = "privacy_values"
        const val KEY_SELECTED_PRIVACY_VALUE = "selected_privacy_value"
        const val KEY_COURSE_ID = "course_id"
        const val KEY_SCHOOL_ID = "school_id"
    }
}
