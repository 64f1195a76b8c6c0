/*
 * A factory that gives each createDataSource call a new SchoolTeachersLoader for the stored,
 * possibly null, schoolId.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner

class SchoolTeachersPager(
        private val lifecycleOwner: LifecycleOwner,
        private val schoolId: String?)
    : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean) =
            SchoolTeachersLoader(lifecycleOwner, localOnly, schoolId)

}
