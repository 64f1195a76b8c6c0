/*
 * Shows a school's teachers in a RecyclerView: construction attaches a teacher-list
 * UserListEpoxyController's adapter to the view, and each onStart dispatches a fetch of the first
 * page of teachers to the store.
 */
package com.garvira.android.features.schools.controllers

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.core.AppComponent
import com.garvira.android.components.user.UserListEpoxyController
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.LifecycleCallbacks

class SchoolTeachersController(
  owner: LifecycleOwner,
  private val schoolId: String,
  recyclerView: RecyclerView
) : AppComponent, LifecycleCallbacks {

  /**
   * Declared above the init block, and Kotlin runs initializers in declaration order, so the
   * adapter is already set when init reads it.
   */
  private var listController: UserListEpoxyController? = UserListEpoxyController(
    owner = owner,
    userListType = UserListEpoxyController.UserListType.SchoolTeachers,
    schoolId = schoolId
  )

  override fun onStart() {
    super<LifecycleCallbacks>.onStart()
    // Offset 0 and limit 50 ask for the first 50 teachers only, and the request is sent again on
    // every start.
    store.dispatch(SchoolRequests.FetchTeachers(schoolId = schoolId, limit = 50, offset = 0))
  }

  init {
    recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)
    recyclerView.adapter = listController?.adapter
  }
}
