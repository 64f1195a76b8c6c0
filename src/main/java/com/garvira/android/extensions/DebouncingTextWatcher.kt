/*
 * Debounces text edits: each edit cancels the pending coroutine and starts a new one in the given
 * scope, so only the last edit in a burst reaches the callback. With a 300 ms delay and edits at
 * 0, 100 and 200 ms, onChanged runs once, near 500 ms.
 */
package com.garvira.android.extensions

import android.text.Editable
import android.text.TextWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A [TextWatcher] that delays calls to [onChanged] by [delayMillis] and cancels any previous job.
 */
class DebouncingTextWatcher(
  private val scope: CoroutineScope,
  private val delayMillis: Long,
  private val onChanged: (s: CharSequence) -> Unit,
) : TextWatcher {

  private var job: Job? = null


  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

  override fun afterTextChanged(editable: Editable?) {
    if (editable == null) return

    if (!scope.isActive) return

    job?.cancel()
    job = null

    // A delay of zero or less calls back at once, on the calling thread.
    if (delayMillis > 0) {
      job = scope.launch {
        delay(delayMillis)
        job = null
        onChanged(editable)
      }
    } else {
      onChanged(editable)
    }
  }
}
