/*
 * On construction, attaches a paged Epoxy list of one school's classrooms to the given
 * RecyclerView with a linear layout, then requests the first model build.
 */
package com.garvira.android.features.schools.controllers

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.LifecycleCallbacks

class SchoolCoursesController(owner: LifecycleOwner, schoolId: String, recyclerView: RecyclerView) : LifecycleCallbacks {

    private val controller = SchoolCoursesEpoxyController(owner, schoolId)

    init {
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)
        recyclerView.adapter = controller.adapter
        controller.requestModelBuild()
    }
}
