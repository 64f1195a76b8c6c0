/*
 * Builds a search screen on a shared layout: it sets up the toolbar and the search view, then
 * inflates the subclass's own layout into contentHolder. Query text changes are forwarded through
 * watchQuery to onQueryTextChange, and subclasses can override both that hook and the hint.
 */
package com.garvira.android.ui.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.SearchView
import com.garvira.android.R
import com.garvira.android.extensions.getSearchManager
import com.garvira.android.extensions.watchQuery
import kotlinx.android.synthetic.main.activity_base_search.*
import kotlinx.coroutines.CoroutineScope

/**
 * The class is abstract, so it is never registered in the manifest itself, and this suppresses the
 * lint warning about that.
 */
@SuppressLint("Registered")
abstract class BaseSearchActivity(
        @LayoutRes private val innerContentLayoutId: Int,
        private val requestFocusOnCreate: Boolean = true
) : StoreConnectedActivity(R.layout.activity_base_search) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = ""
        }

        getSearchView().apply {
            val searchManager = getSearchManager()
            // This activity's componentName selects its searchable configuration.
            val searchableInfo = searchManager.getSearchableInfo(componentName)
            setSearchableInfo(searchableInfo)

            // The activity is cast to CoroutineScope, so any concrete subclass must implement it
            // or this cast throws.
            watchQuery(this@BaseSearchActivity as CoroutineScope, onQueryChange = this@BaseSearchActivity::onQueryTextChange)

            queryHint = getSearchHint()

            // Stops the keyboard from opening a fullscreen extract editor; this replaces any IME
            // options already set on the field rather than adding to them.
            findViewById<EditText>(androidx.appcompat.R.id.search_src_text).imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI

            if (requestFocusOnCreate) requestFocus()
        }

        // This runs after super.onCreate has set the base layout, so contentHolder exists and the
        // inner layout is attached to it.
        layoutInflater.inflate(innerContentLayoutId, contentHolder)
    }

    protected open fun onQueryTextChange(query: String) { }

    protected open fun getSearchHint(): CharSequence = getString(R.string.search_hint)

    fun getSearchView(): SearchView = findViewById(R.id.searchView)
}
