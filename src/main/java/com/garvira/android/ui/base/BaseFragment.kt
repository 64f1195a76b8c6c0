/*
 * Gives each fragment a main-thread coroutine scope tied to its view, an optional background
 * colour and an optional TabRenderer. It also keeps a child visible while its parent is being
 * removed. The scope's job is created in onViewCreated and cancelled in onDestroyView, so
 * coroutines can only be launched between those calls; reading the lateinit job earlier throws. In
 * test builds, a NavController resolved through Koin is attached to the view.
 */
package com.garvira.android.ui.base

import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.annotation.CallSuper
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import com.garvira.android.ui.HostActivity
import app.core.AppComponent
import app.core.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.component.KoinComponent
import org.koin.core.error.NoBeanDefFoundException
import org.koin.core.qualifier.Qualifier
import kotlinx.coroutines.Dispatchers
import com.garvira.android.R
import java.util.concurrent.CancellationException

/**
 * Base implementation of our [Fragment] implementations.
 */
abstract class BaseFragment(@LayoutRes contentLayoutId: Int = 0) : Fragment(contentLayoutId), CoroutineScope, AppComponent {

    @ColorRes
    open protected val backgroundColorRes: Int = R.color.fragment_background
    open protected val transitionCallback: TabRenderer.TabRendererProvider? = null
    protected var fragmentHelper: TabRenderer? = null
        private set

    private lateinit var job: Job
    override val coroutineContext
        get() = Dispatchers.Main + job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The helper exists only when a subclass supplies transitionCallback; otherwise
        // fragmentHelper stays null.
        transitionCallback?.let { TabRenderer(this, it) }
            ?.also { fragmentHelper = it }
    }

    /**
     * While the parent fragment is being removed, keeps this fragment fully visible for as long as
     * the parent's animation runs.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Only exit animations are replaced, and only when the parent reports a root removal. The
        // 1.0-to-1.0 alpha draws the child unchanged for the parent's duration, with 250 ms given
        // as the fallback.
        if (enter.not()) {
            parentFragment?.removingRootFragment()?.also {
                val animation = AlphaAnimation(1.0f, 1.0f)
                animation.duration = it.animationDurationOr(250L)
                return animation
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    @CallSuper
    override fun onDestroyView() {

        // Cancel the coroutine scope's job.
        job.cancel()

        super.onDestroyView()
    }

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        job = Job()
            .also {
                // A failure of a child coroutine is logged with this fragment's class name.
                // Cancellation, including the cancel in onDestroyView, is not logged.
                it.invokeOnCompletion { error ->
                    if (error != null && error !is CancellationException) eventReporter
                        .logWarning(
                            "coroutinescope job failure",
                            error,
                            metadata = mapOf("context" to this::class.simpleName)
                        )
                }
            }

        // Overriding backgroundColorRes with 0 keeps the layout's own background.
        backgroundColorRes.takeIf { it != 0 }?.also {
            view.setBackgroundColor(ContextCompat.getColor(view.context, it))
        }

        // A missing Koin definition is swallowed, which leaves the view without an injected
        // controller.
        if (AppConfig.isTestBuild) {
            try {
                NavControllerProvider(null).controller as NavController?
            } catch (e: NoBeanDefFoundException) {
                null
            }?.also {
                Navigation.setViewNavController(view, it)
            }
        }
    }

    fun navigateBack() {
        // Inside HostActivity the whole activity closes; anywhere else the nav back stack is
        // popped.
        if (activity is HostActivity) {
            activity?.finish()
        } else {
            findNavController().popBackStack()
        }
    }

    /**
     * Resolves a [NavController] through dependency injection.
     */
    class NavControllerProvider(qualifier: Qualifier?) : KoinComponent {
        /**
         * Resolved eagerly at construction with no parameters. Koin throws NoBeanDefFoundException
         * when nothing is bound, and the test-build branch catches it.
         */
        val controller: Any? = getKoin().get(NavController::class, qualifier, null)
    }
}
