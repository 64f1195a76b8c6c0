/*
 * Shows Google Classroom courses for import, with rows that carry the Classroom logo. When the
 * user taps grant access, the controller calls requestGoogleClassroomScopes, which starts a Google
 * sign-in through googleSignInProxy under a dedicated request code. onActivityResult matches that
 * code and handles the result. On success, it dispatches a silent Google authentication for the
 * last signed-in account and closes the screen.
 */
package com.garvira.android.features.courses

import android.app.Activity
import android.content.Intent
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import app.core.RequestCode
import com.garvira.android.R.drawable as DrawableIds
import com.garvira.android.R.string as StringIds
import com.garvira.android.components.CellView.CellData
import com.garvira.android.components.CellView.CellItem
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.models.GrantableCourse

class GoogleClassroomImportFragment : BaseClassroomImportFragment() {

    /**
     * Must stay equal to the literal that the nested controller passes to its base class, since
     * the two are set separately.
     */
    private val grantTypeSlug: String = "google"

    /**
     * The request code given here is the one onActivityResult checks, so both must use
     * REQUEST_GOOGLE_CLASSROOM_SCOPES.
     */
    private fun requestGoogleClassroomScopes() {
        googleSignInProxy.startSignIn(
            fragment = this,
            requestCode = RequestCode.REQUEST_GOOGLE_CLASSROOM_SCOPES.toRequestCode(),
        )
    }

    /**
     * A cancelled or failed sign-in, or a missing last account, returns early and leaves the
     * screen open. Only a completed sign-in dispatches the silent auth and then dismisses.
     */
    private fun handleScopeResult(resultCode: Int) {
        if (resultCode != Activity.RESULT_OK) return
        val accountId = googleSignInProxy.getLastSignedInAccountId(requireContext()) ?: return
        store.dispatch(AuthRequests.AuthenticateGoogleSilent(accountId))
        dismiss()
    }

    /**
     * Only results carrying the Classroom scope code are handled here; every other request code
     * goes to the superclass unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.REQUEST_GOOGLE_CLASSROOM_SCOPES.toRequestCode()) {
            handleScopeResult(resultCode = resultCode)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun createSelectingController(
        onGrantableCourseClick: (GrantableCourse) -> Unit,
        onDismissClick: () -> Unit,
    ): BaseSelectingEpoxyController =
        SelectingEpoxyController(
            owner = this,
            onGrantableCourseClick = onGrantableCourseClick,
            onGrantAccessClick = ::requestGoogleClassroomScopes,
            onDismissClick = onDismissClick,
        )

    override fun getGrantTypeSlug(): String = grantTypeSlug

    /**
     * Takes a grant-access callback, which the generic controller lacks, and fixes the slug as
     * "google" instead of receiving it.
     */
    private class SelectingEpoxyController(
        owner: LifecycleOwner,
        onGrantableCourseClick: (GrantableCourse) -> Unit,
        onGrantAccessClick: () -> Unit,
        onDismissClick: () -> Unit,
    ) : BaseSelectingEpoxyController(
        owner = owner,
        grantTypeSlug = "google",
        onGrantableCourseClick = onGrantableCourseClick,
        onGrantAccessClick = onGrantAccessClick,
        onDismissClick = onDismissClick,
    ) {
        override fun buildGrantableCourseItemModel(
            grantableCourse: GrantableCourse,
            onClick: () -> Unit,
        ): CellItem =
            CellItem(
                CellData(
                    title = grantableCourse.name,
                    startIconResId = DrawableIds.googleClassroomLogo,
                ).apply {
                    this.onClick = { onClick() }
                },
            )

        /**
         * The base controller asks for this text, which is specific to Google Classroom.
         */
        @StringRes
        override fun getInsufficientAccessTextResId(): Int = StringIds.googleClassroomInsufficientAccess
    }
}
