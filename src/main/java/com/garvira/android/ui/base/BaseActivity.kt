/*
 * Provides an activity base that sets its content from a layout id or a binding, runs a coroutine
 * scope on the main dispatcher, forwards launch and new intents to trackingService, and restyles
 * the status bar on every onStart. The scope's Job is lateinit and is created in onCreate, so
 * coroutineContext must not be read before super.onCreate has run. onDestroy cancels the Job.
 * Failures other than cancellation are reported through eventReporter.
 */
package com.garvira.android.ui.base

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import app.core.AppComponent
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import com.garvira.android.R

abstract class BaseActivity(
    @LayoutRes private val layoutId: Int = 0
) : AppCompatActivity(), CoroutineScope, AppComponent {

    private lateinit var job: Job

    protected open val binding: ViewBinding? = null

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A layoutId of 0, the default, means no layout resource is inflated.
        if (layoutId != 0) {
            setContentView(layoutId)
        }
        // When both a layout id and a binding are given, the binding's root is set last and
        // replaces the layout.
        binding?.root?.let { setContentView(it) }

        job = Job().also {
            it.invokeOnCompletion { throwable ->
                if (throwable != null && throwable !is CancellationException) {
                    // A plain cancel from onDestroy completes the Job with a
                    // CancellationException, so only real failures reach this report.
                    eventReporter.logError(
                        "coroutinescope job failure",
                        throwable,
                        metadata = mapOf("context" to this::class.simpleName)
                    )
                }
            }
        }

        trackingService.handleIntent(intent)
    }

    override fun onDestroy() {
        // The Job is cancelled before super.onDestroy, so coroutines launched in this scope stop
        // while the activity is still being torn down.
        job.cancel()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        trackingService.onActivityIntent(this, intent)
        super.onNewIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        applyStatusBarStyle()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation just finishes the activity; returning true marks the event as handled.
        finish()
        return true
    }

    protected open fun applyStatusBarStyle() {
        // The light status bar flag exists only from API 23, so older devices skip the whole
        // restyle, including the color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarColor)
            // Clear the light status bar flag
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
