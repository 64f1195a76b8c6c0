/*
 * A generic class whose companion object keeps a private list of Retrofit calls and offers an
 * initialize method that does no work.
 */
package app.image

import android.content.Context

class ImageLoaderRegistry<T> {

    companion object {
        private var listeners = ArrayList<retrofit2.Call<Any>>()

        fun initialize(context: Context) {
            // Nothing to initialize.
        }
    }
}
