/*
 * Renders two spinners for a course's stats screen, one listing the course's students and one its
 * forms, and dispatches each pick to the store. mapStateToProps finds the course in app state and
 * resolves its student and form ids to objects, dropping ids missing from state. render compares
 * new props with the previous ones and rebuilds a spinner's adapter and selection listener only
 * when its list changed. The student spinner is shown only to teachers.
 */
package app.course.stats

import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.flux.actions.CourseActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Form
import com.garvira.android.models.User
import com.garvira.android.ui.base.ConnectedCell
import kotlinx.android.synthetic.main.cell_stats_picker.view.*

class CourseStatsPickerModel(
        owner: LifecycleOwner,
        private val courseId: String): ConnectedCell<CourseStatsPickerModel.Props>(owner, R.layout.cell_stats_picker) {

    // Each list is null when the course or its id list is absent; data class equality lets render
    // detect changes by content.
    data class Props(val students: List<User>?, val forms: List<Form>?, val accountType: AccountType?)

    init {
        id("StatsPickerEpoxyModel")
    }

    override fun mapStateToProps(state: AppState): Props {
        val students = state.courses.courses[courseId]?.let { course ->
            course.studentIds?.mapNotNull { state.users.objects[it] }
        }

        val forms = state.courses.courses[courseId]?.let { course ->
            course.formIds?.mapNotNull { state.forms.objects[it] }
        }

        return Props(students, forms, state.currentUser?.accountType)
    }

    override fun render(nextProps: Props, prevProps: Props?, view: View) {
        // Spinner adapters are only rebuilt when the corresponding list changed
        if (nextProps?.students != prevProps?.students) {
            nextProps?.students?.let {
                val adapter = DropdownAdapter(
                        view.context,
                        it.map { student ->
                            DropdownAdapter.Dropdown(
                                    id = student.id,
                                    name = student.name.toString(),
                                    image = student.image)
                        },
                        DropdownAdapter.ListMode.STUDENTS)
                // Set here as well as below because a new student list can arrive while the
                // account type stays the same.
                view.spinnerStudents.visibility = if (nextProps?.accountType == AccountType.TEACHER) View.VISIBLE else View.GONE
                view.spinnerStudents.adapter = adapter
                view.spinnerStudents.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        val item = adapter.getItem(position)
                        // The id comes from the adapter's item at the chosen position; if no item
                        // is returned, a null student id is dispatched.
                        store.dispatch(CourseActions.SetSelectedStudentId(studentId = item?.id))
                    }

                }
            }

        }
        // Handles a role change with an unchanged student list; skipped while students is null, as
        // the block above also leaves the spinner untouched then.
        if (nextProps?.accountType != prevProps?.accountType && nextProps?.students != null) {
            view.spinnerStudents.visibility = if (nextProps?.accountType == AccountType.TEACHER) View.VISIBLE else View.GONE
        }
        if (nextProps?.forms != prevProps?.forms) {
            nextProps?.forms?.let {
                val adapter = DropdownAdapter(
                        view.context,
                        it.map { form ->
                            DropdownAdapter.Dropdown(
                                    id = form.id,
                                    name = form.title,
                                    image = form.imageUrlOrDefault)
                        },
                        DropdownAdapter.ListMode.FORMS)
                // The form spinner's visibility is never changed here, whatever the account type.
                view.spinnerForms.adapter = adapter
                view.spinnerForms.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        val item = adapter.getItem(position)
                        // Same pattern as the student listener: a missing item dispatches a null
                        // form id.
                        store.dispatch(CourseActions.SetSelectedFormId(formId = item?.id))
                    }

                }
            }
        }

    }

}
