/*
 * Handle to a store binding: re-render on demand, or detach it.
 */
package com.garvira.android.flux

interface StoreConnection {
    fun invalidate()
    fun terminate()
}
