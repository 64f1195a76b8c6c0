/*
 * Provides a course import screen for any grant type without its own fragment, using a selecting
 * controller whose rows show only the course name. The slug travels from the secondary constructor
 * through the arguments bundle to getGrantTypeSlug, which feeds it to the controller when the base
 * fragment asks for one.
 */
package com.garvira.android.features.courses

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.components.CellView.CellData
import com.garvira.android.components.CellView.CellItem
import com.garvira.android.models.GrantableCourse

/**
 * Import screen for a grant type that has no dedicated fragment; the slug is supplied by the
 * caller and kept in the arguments, so a fragment the system re-creates still has it.
 */
class GenericClassroomImportFragment() : BaseClassroomImportFragment() {

    /**
     * Build the fragment with this constructor; the no-arg one leaves the slug key out of the
     * arguments, and getGrantTypeSlug then fails.
     */
    constructor(grantTypeSlug: String) : this() {
        arguments = Bundle().apply { putString("grant_type_slug", grantTypeSlug) }
    }

    override fun createSelectingController(
        onGrantableCourseClick: (GrantableCourse) -> Unit,
        onDismissClick: () -> Unit,
    ): BaseSelectingEpoxyController =
        SelectingEpoxyController(this, getGrantTypeSlug(), onGrantableCourseClick, onDismissClick)

    /**
     * checkNotNull throws IllegalStateException if the arguments are null or lack the slug, so
     * this must only run on an instance built with the slug.
     */
    override fun getGrantTypeSlug(): String = checkNotNull(arguments?.getString("grant_type_slug"))

    /**
     * Unlike the Google and Microsoft controllers, this one passes no grant-access callback to the
     * base controller.
     */
    private class SelectingEpoxyController(
        owner: LifecycleOwner,
        grantTypeSlug: String,
        onGrantableCourseClick: (GrantableCourse) -> Unit,
        onDismissClick: () -> Unit,
    ) : BaseSelectingEpoxyController(
        owner = owner,
        grantTypeSlug = grantTypeSlug,
        onGrantableCourseClick = onGrantableCourseClick,
        onDismissClick = onDismissClick,
    ) {
        override fun buildGrantableCourseItemModel(
            grantableCourse: GrantableCourse,
            onClick: () -> Unit,
        ): CellItem =
            CellItem(
                CellData(title = grantableCourse.name).apply {
                    this.onClick = { onClick() }
                },
            )

        // 0 is never a valid Android resource ID, so no insufficient-access text is supplied for
        // generic grant types.
        @StringRes
        override fun getInsufficientAccessTextResId(): Int = 0
    }
}
