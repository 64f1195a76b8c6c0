/*
 * Wires search and text fields to debounced callbacks. In the CoroutineScope form of watchQuery,
 * both listener methods share one pending Job: each change cancels it and launches a new delayed
 * one, and a submit cancels it, so a submitted query is not followed by a late change report. The
 * other functions only forward to that form, to addDebouncedTextWatcher or to the keyboard
 * extensions.
 */
package com.garvira.android.extensions

import android.view.View
import android.view.Window
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reports query changes of this search view after 300 ms without typing, and submits at once.
 * A change handler returning a value gets it ignored; the submit handler's result says whether
 * the submit was handled.
 */
fun SearchView.watchQuery(
    scope: CoroutineScope,
    onQueryChange: ((String) -> Unit)? = null,
    onQueryChangeSuccess: ((String) -> Unit)? = null,
    onQuerySubmitSuccess: ((String) -> Boolean)? = null,
) {
    // Captured by both listener methods; it holds the most recent delayed launch.
    var job: Job? = null
    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(newText: String): Boolean {
            job?.cancel()
            job = scope.launch {
                // Typing "a" then "b" quickly: "a" starts a job, "b" cancels it during the delay,
                // so only "ab" reaches the handlers, 300 ms after the last keystroke.
                delay(300L)
                onQueryChange?.invoke(newText)
                onQueryChangeSuccess?.invoke(newText)
            }
            return true
        }

        override fun onQueryTextSubmit(query: String): Boolean {
            job?.cancel()
            // Without a submit handler, false lets the SearchView carry out its default submit
            // action.
            return onQuerySubmitSuccess?.invoke(query) ?: false
        }
    })
}

fun SearchView.watchQuery(
    owner: LifecycleOwner,
    onQueryChange: ((String) -> Unit)? = null,
    onQueryChangeSuccess: ((String) -> Unit)? = null,
    onQuerySubmitSuccess: ((String) -> Boolean)? = null,
) = watchQuery(owner.lifecycleScope, onQueryChange, onQueryChangeSuccess, onQuerySubmitSuccess)

fun EditText.bindTextChanges(scope: CoroutineScope, onChanged: (CharSequence) -> Unit) =
    addDebouncedTextWatcher(scope, onChanged = onChanged)

// The keyboard helpers called with the view or window as argument.
@JvmName("showKeyboardOf")
fun showKeyboard(view: View?) = view?.showKeyboard()

@JvmName("hideKeyboardOf")
fun hideKeyboard(window: Window) = window.hideKeyboard()
