package com.garvira.android.ui.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.garvira.android.app.MainApplication
import com.garvira.android.ui.SpyView
import com.garvira.android.R

/**
 * Base activity that shows the [Fragment] returned by [createFragment] in its fragment container.
 */
abstract class FragmentHostActivity : BaseActivity() {

    /**
     * Stores views found by id, as a faster lookup over [findViewById].
     */
    protected val cachedViews = mutableMapOf<Int, View>()

    /**
     * Views are cached by id, and any lookup before setContentView could store a null and keep it.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setContentView(R.layout.activity_fragment_host)

        // Attach the application's listener to the spy view, if the layout has one.
        (findCachedView(R.id.spy_view) as SpyView?)?.also {
            it.listener = MainApplication.instance.spyViewListener
        }

        // Home-as-up is asked for on every host, whatever fragment it shows.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Show the initial fragment without adding it to the back stack.
        if (bundle == null) createFragment()
            ?.also { supportFragmentManager.beginTransaction().replace(R.id.fragment_container, it).commit() }
    }

    /**
     * Finds a cached view if present, or invokes [findViewById] if absent.
     *
     * @param id The int id pointing to the view to be found.
     * @return A [View] matching the [id] pointer if it exists; otherwise, null.
     */
    fun findCachedView(id: Int): View? = cachedViews.getOrPut(id) {
        // A null result is stored too, so a missing id is never looked up again.
        findViewById(id)
    }

    protected abstract fun createFragment(): Fragment?
}
