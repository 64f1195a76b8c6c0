/*
 * Hosts a tab bar with one tab per TabType, in declaration order, and swaps the matching debug
 * fragment into a container when a tab is selected. Each tab carries its enum value as a tag, and
 * the shared listener reads it back to pick the fragment.
 */
package com.garvira.android.features.debug

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_debug_styles.*
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts

class DebugStylesActivity : AppCompatActivity() {

    private enum class TabType {
        TEXT_APPEARANCES,
        BUTTONS,
        COLORS,
        COMPONENTS,
        OTHERS;

        val title: CharSequence get()  {
            return when (this) {
                TEXT_APPEARANCES -> "Fonts"
                BUTTONS -> "Buttons"
                COLORS -> "Colors"
                COMPONENTS -> "Components"
                OTHERS -> "Others"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Layouts.activity_debug_styles)
        TabType.values().forEach { type ->
            val tab = tabLayout.newTab()
            tab.tag = type
            tab.text = type.title
            tabLayout.addTab(tab)
        }
        tabLayout.addOnTabSelectedListener(tabSelectedListener)
        // The listener is attached only after the tabs exist, so any selection made while adding
        // them never reached it. Calling it once for the selected tab shows the first fragment.
        tabLayout.getTabAt(tabLayout.selectedTabPosition)?.let { tabSelectedListener.onTabSelected(it) }
    }

    /**
     * Initialised during construction, so it is ready before onCreate uses it even though it is
     * declared later.
     */
    private val tabSelectedListener = object: TabLayout.OnTabSelectedListener {

        override fun onTabReselected(tab: TabLayout.Tab) {
        }

        override fun onTabSelected(tab: TabLayout.Tab) {
            val type = tab.tag as TabType
            val fragment = when (type) {
                TabType.TEXT_APPEARANCES -> TextStyleDebugFragment()
                TabType.BUTTONS -> ReaderThemeDebugFragment()
                TabType.COLORS -> Fragment()
                TabType.COMPONENTS -> DebugComponentsFragment()
                TabType.OTHERS -> ReaderThemeSampleFragment()
            }
            // Each selection puts a new fragment instance in the container.
            // commitAllowingStateLoss avoids an exception if state was already saved, at the cost
            // of losing this change on restore.
            supportFragmentManager.beginTransaction()
                .replace(Ids.fragmentContainer, fragment)
                .commitAllowingStateLoss()
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
        }
    }
}
