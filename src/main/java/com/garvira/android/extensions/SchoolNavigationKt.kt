package com.garvira.android.extensions

import androidx.fragment.app.Fragment
import com.garvira.android.features.more.activities.SchoolsListActivity

/** The teacher's schools, opened from the book purchase's purchaser page ("add school"). */
fun Fragment.openAddSchool() = SchoolsListActivity.start(requireContext())
