/*
 * Puts Espresso idling resources behind one interface so code can count busy work the same way in
 * every build. The counting variant delegates to a CountingIdlingResource, while the no-op variant
 * always reports idle and ignores counts. Because the interface is sealed, only these two nested
 * classes implement it.
 */
package app.core

import androidx.test.espresso.IdlingResource
import androidx.test.espresso.idling.CountingIdlingResource

sealed interface TestIdlingResource : IdlingResource {
    fun increment()
    fun decrement()

    class CountingTestIdlingResource(resourceName: String) : TestIdlingResource {
        private val proxiedResource = CountingIdlingResource(resourceName)
        override fun getName(): String = proxiedResource.name

        override fun isIdleNow() = proxiedResource.isIdleNow

        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback) {
            proxiedResource.registerIdleTransitionCallback(callback)
        }

        override fun increment() = proxiedResource.increment()

        // CountingIdlingResource throws if the counter would drop below zero, so each decrement
        // must follow a matching increment.
        override fun decrement() = proxiedResource.decrement()
    }

    class NoopTestIdlingResource : TestIdlingResource {
        override fun getName() = "noop"
        override fun isIdleNow() = true
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback) {}
        override fun increment() {}
        override fun decrement() {}
    }
}
