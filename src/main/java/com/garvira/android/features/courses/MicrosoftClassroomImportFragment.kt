/*
 * Shows Microsoft courses for import, with rows that carry the Microsoft logo. When the user taps
 * grant access, the controller calls requestMicrosoftScopes, which starts a Microsoft sign-in
 * built from a config that includes the extra scopes. Results that come back with the
 * MICROSOFT_AUTH request code are passed to the shared onMicrosoftSilentResult handler. Unlike the
 * Google screen, this fragment does not dismiss itself after the result.
 */
package com.garvira.android.features.courses

import android.content.Intent
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import app.core.AppConfig
import app.core.RequestCode
import app.auth.login.onMicrosoftSilentResult
import app.auth.login.startMicrosoftSignInFromFragment
import com.garvira.android.R.drawable as DrawableIds
import com.garvira.android.R.string as StringIds
import com.garvira.android.components.CellView.CellData
import com.garvira.android.components.CellView.CellItem
import com.garvira.android.models.GrantableCourse

class MicrosoftClassroomImportFragment : BaseClassroomImportFragment() {

    /**
     * Must match the "microsoft" literal that the nested controller hands to its base class.
     */
    private val grantTypeSlug: String = "microsoft"

    /**
     * The scope-bearing config is built fresh on each tap, so the sign-in always asks for the
     * scopes the import needs.
     */
    private fun requestMicrosoftScopes() {
        startMicrosoftSignInFromFragment(
            oauthConfig = AppConfig.buildMicrosoftAuthConfigWithScopes(),
        )
    }

    /**
     * The resultCode and raw intent are passed on as they are; the shared handler decides success,
     * and other request codes fall through to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.MICROSOFT_AUTH.toRequestCode()) {
            onMicrosoftSilentResult(
                resultCode = resultCode,
                intent = data,
            )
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
            onGrantAccessClick = ::requestMicrosoftScopes,
            onDismissClick = onDismissClick,
        )

    override fun getGrantTypeSlug(): String = grantTypeSlug

    private class SelectingEpoxyController(
        owner: LifecycleOwner,
        onGrantableCourseClick: (GrantableCourse) -> Unit,
        onGrantAccessClick: () -> Unit,
        onDismissClick: () -> Unit,
    ) : BaseSelectingEpoxyController(
        owner = owner,
        grantTypeSlug = "microsoft",
        onGrantableCourseClick = onGrantableCourseClick,
        onGrantAccessClick = onGrantAccessClick,
        onDismissClick = onDismissClick,
    ) {
        /**
         * Each row shows the course name and the Microsoft logo, and a tap calls the base
         * controller's click callback.
         */
        override fun buildGrantableCourseItemModel(
            grantableCourse: GrantableCourse,
            onClick: () -> Unit,
        ): CellItem =
            CellItem(
                CellData(
                    title = grantableCourse.name,
                    startIconResId = DrawableIds.microsoftLogo,
                    iconTintResId = 0,
                ).apply {
                    this.onClick = { onClick() }
                },
            )

        @StringRes
        override fun getInsufficientAccessTextResId(): Int = StringIds.microsoftInsufficientAccess
    }
}
