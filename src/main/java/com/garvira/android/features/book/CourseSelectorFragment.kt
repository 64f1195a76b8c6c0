/*
 * Lets the signed-in user pick one of their own courses, listed by name, for the form whose id is
 * in the fragment arguments. Each view creation builds a new paged controller from the current
 * auth id, attaches its adapter to the RecyclerView and requests the first model build. Every cell
 * is in select mode and carries the form id.
 */
package com.garvira.android.features.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.components.CourseCells.Cell as CourseCell
import com.garvira.android.components.CourseCells.Data as CourseCellData
import com.garvira.android.components.CourseCells.Mode as CourseCellMode
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.models.Course
import com.garvira.android.ui.base.BaseFragment
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.PagedDataSourceFactory

class CourseSelectorFragment : BaseFragment() {

    /**
     * Items are course ids, and formId and userId go through unchanged to the cells and the data
     * source.
     */
    private class UserCoursesEpoxyController(
        owner: LifecycleOwner,
        private val formId: String?,
        private val userId: String?
    ) : BasePagedEpoxyController<String>(owner) {

        override fun buildDataSourceFactory(): PagedDataSourceFactory<String> {
            return DataSources.userCourses(owner, userId = userId, sort = Course.Sort.Name)
        }

        override fun buildItemModel(currentPosition: Int, item: String?): CourseCell {
            return CourseCell(
                owner,
                CourseCellData(
                    courseId = item,
                    mode = CourseCellMode.Select,
                    formId = formId,
                )
            )
        }

    }

    /**
     * Read from the arguments on every access, and throws if no form id was set.
     */
    private val formId: String
        get() = arguments?.getFormId() ?: throw IllegalStateException()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_course_selector, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar).setToolbarBackNavigation(this)

        // Read once per view creation, so a later change to the auth id is not seen until the view
        // is recreated; a null id is passed on as is.
        val userId = store.state.auth.id

        val controller = UserCoursesEpoxyController(this, formId, userId)
        // The adapter is attached before the first build request, so the built models have a list
        // to go into.
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = controller.adapter
        controller.requestModelBuild()
    }
}
