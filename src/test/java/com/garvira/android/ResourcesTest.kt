/*
 * Runs under Robolectric, which loads the app's resources, and checks that app_name resolves
 * through R to the expected name. A failure means the resources aren't wired to the test.
 */
package com.garvira.android

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun `the app's resources load through the generated R`() {
        assertEquals("Garvira", context.getString(R.string.app_name))
    }
}
