// Stand-in for androidx.navigation:navigation-ui, which no registry serves here: ties a bottom
// navigation bar and a toolbar to a NavController (navigation-runtime, which is served). Selecting a
// bar item navigates to the destination of that id and the selection follows destination changes;
// a toolbar's title follows the destination's label and its up button navigates up.
package androidx.navigation.ui

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavOptions
import com.google.android.material.navigation.NavigationBarView
import java.lang.ref.WeakReference

object NavigationUI {
    /**
     * Navigates to the destination whose id is the item's id, as a single top destination above the
     * graph's start destination; with [saveState], the state of the destinations popped is saved
     * and the destination's saved state restored. Returns whether the destination is now shown.
     */
    @JvmStatic
    fun onNavDestinationSelected(item: MenuItem, navController: NavController, saveState: Boolean = true): Boolean {
        // Unlike the library, no default enter or exit animations are set. The pop to the start
        // destination is also made for every item, where the library skips it for items in the
        // secondary menu category.
        val options = NavOptions.Builder()
            .setLaunchSingleTop(true)
            .setRestoreState(saveState)
            .setPopUpTo(navController.graph.findStartDestination().id, false, saveState)
            .build()
        return try {
            navController.navigate(item.itemId, null, options)
            navController.currentDestination?.hierarchy?.any { it.id == item.itemId } == true
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}

/** Calls [onChange] for each destination change while [view] lives, then drops the listener. */
private fun <V : Any> NavController.followDestinations(view: V, onChange: (V, NavDestination, Bundle?) -> Unit) {
    val viewRef = WeakReference(view)
    addOnDestinationChangedListener(object : NavController.OnDestinationChangedListener {
        override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
            val target = viewRef.get()
            if (target == null) {
                controller.removeOnDestinationChangedListener(this)
            } else {
                onChange(target, destination, arguments)
            }
        }
    })
}

fun NavigationBarView.setupWithNavController(navController: NavController) {
    setOnItemSelectedListener { item -> NavigationUI.onNavDestinationSelected(item, navController) }
    navController.followDestinations(this) { view, destination, _ ->
        val menu = view.menu
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (destination.hierarchy.any { it.id == item.itemId }) {
                item.isChecked = true
            }
        }
    }
}

/**
 * The title is the destination's label, its {argument} placeholders filled from the arguments; the
 * up button shows on every destination but the graph's start destination.
 */
fun Toolbar.setupWithNavController(navController: NavController) {
    setNavigationOnClickListener { navController.navigateUp() }
    navController.followDestinations(this) { toolbar, destination, arguments ->
        destination.label?.let { label ->
            toolbar.title = Regex("\\{(.+?)\\}").replace(label) { match ->
                arguments?.get(match.groupValues[1])?.toString() ?: match.value
            }
        }
        val isTopLevel = destination.id == navController.graph.findStartDestination().id
        toolbar.navigationIcon = if (isTopLevel) null else DrawerArrowDrawable(toolbar.context).apply { progress = 1f }
    }
}
