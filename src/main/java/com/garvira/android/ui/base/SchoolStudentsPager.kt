/*
 * A factory that gives each createDataSource call a new SchoolStudentsLoader for the stored,
 * possibly null, schoolId.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner

class SchoolStudentsPager(
        private val lifecycleOwner: LifecycleOwner,
        private val schoolId: String?)
    : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean) =
            SchoolStudentsLoader(lifecycleOwner, localOnly, schoolId)

}
