package com.garvira.android.store

import com.garvira.android.library.clickText
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import org.junit.Test
import org.robolectric.annotation.Config

/** A tall screen, so that whole lists are laid out. */
@Config(qualifiers = "h2000dp")
class StoreTest : AppTest() {

    @Test
    fun `the bookstore opens a store of its top bar`() {
        val activity = launchApp()
        waitUntil { "New and notable" in visibleTexts(activity.window.decorView) }
        clickText(activity.window.decorView, "Classics")
        waitUntil { "By Ada Merriweather" in visibleTexts(activity.window.decorView) }
    }
}
