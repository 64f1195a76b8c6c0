/*
 * Watches store state while a LifecycleOwner is alive and opens the terms of use screen when the
 * user has not accepted the current version. observe passes Props.fromState as the selector and
 * render as the callback.
 */
package app.auth.login

import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import app.core.AppComponent
import com.garvira.android.extensions.getAppContext
import com.garvira.android.features.login.TermsOfUseActivity
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Features
import com.garvira.android.models.hasFeature

class TermsOfUseController : AppComponent {

    fun observe(lifecycleOwner: LifecycleOwner) {
        store.connect(lifecycleOwner, { Props.fromState(it) }, ::render)
    }

    // Opens the terms of use screen when the current version has not been accepted yet
    private fun render(props: Props, previousProps: Props?) {
        // Nothing opens while either version field is null. With current "2" and accepted ["1"]
        // the screen opens, and with ["1", "2"] it does not.
        if (
            props.currentVersion != null &&
            props.acceptedVersions != null &&
            !props.acceptedVersions.contains(props.currentVersion) &&
            props.hasTermsOfUseFeature
        ) {
            getAppContext().startActivity(
                Intent(getAppContext(), TermsOfUseActivity::class.java).apply {
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                },
            )
        }
    }

    private data class Props(
        val currentVersion: String?,
        val acceptedVersions: List<String>?,
        val hasTermsOfUseFeature: Boolean,
    ) {
        companion object Factory {
            fun fromState(state: AppState): Props {
                return Props(
                    currentVersion = state.auth.termsOfUseVersion,
                    acceptedVersions = state.currentUser?.acceptedTermsOfUse,
                    hasTermsOfUseFeature = state.currentUser.hasFeature(Features.TERMS_OF_USE),
                )
            }
        }
    }
}
