/*
 * Runs the explore screen: a toolbar that opens a drawer menu, a row of top tabs, and a child
 * container whose page is picked from the flux store. onViewCreated connects the store so that
 * each AppState is mapped through Props.fromState and passed to render, which updates the drawer,
 * the tabs and the child fragment in that order. The store reference and href come from the
 * fragment arguments. onStart dispatches the fetches that fill in the state. Tab clicks log an
 * analytics event and dispatch a navigation action instead of swapping content directly.
 */
package com.garvira.android.features.explore.fragments

import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import analytics.AnalyticsTracker
import analytics.topBarItemMetadata
import com.garvira.android.R
import com.garvira.android.extensions.getHref
import com.garvira.android.extensions.getStoreRef
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.StoreRef
import com.garvira.android.models.BookstoreTarget
import com.garvira.android.models.BookstoreTopBarItem
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.fragment_explore.*
import kotlinx.android.synthetic.main.fragment_explore.view.*
import app.tabbar.MainFragment

class ExploreFragment : MainFragment(R.layout.fragment_explore) {

    private data class Props(
        val topBarItems: List<BookstoreTopBarItem>,
        val hasMenu: Boolean,
        val storeId: String?,
        val href: String?,
        val isOffline: Boolean,
    ) {
        companion object {
            fun fromState(state: AppState, storeRef: StoreRef?, href: String?): Props {
                // An Id reference is used as is. A Slug is looked up in storeIdsBySlug and stays
                // null until that store has been fetched, which onStart requests. Any other
                // reference, including null, falls back to the home store.
                val storeId = when (storeRef) {
                    is StoreRef.Id -> storeRef.storeId
                    is StoreRef.Slug -> state.explore.storeIdsBySlug[storeRef.storeSlug]
                    else -> state.explore.homeStoreId
                }
                val topBarItems = state.explore.topBarItems
                // The menu is shown when the store has sidebar sections or the user belongs to a school
                val hasMenu = state.explore.stores[storeId]?.sidebarSections
                    .let { it.orEmpty().any() || state.users.schools[state.auth.id].orEmpty().any() }

                return Props(topBarItems, hasMenu, storeId, href, state.ui.isOffline)
            }
        }
    }

    /**
     * Re-read from the arguments on each access, so the state selector in onViewCreated always
     * uses the current arguments.
     */
    private val storeRef: StoreRef?
        get() = arguments?.getStoreRef()

    /**
     * Lazy, so it is first built when onSaveInstanceState or onViewStateRestored uses it, and
     * requireContext runs only then.
     */
    private val navigationController by lazy {
        NavigationEpoxyController(
            owner = this,
            context = requireContext(),
            storeRef = storeRef,
        )
    }

    /**
     * The fragment last placed in R.id.container. renderContent compares against it to keep a page
     * that is already shown.
     */
    private var currentFragment: Fragment? = null

    /**
     * Switches the icon to back once the drawer is open and to menu once it is closed. Sliding and
     * state changes are ignored.
     */
    private val drawerListener = object : DrawerLayout.DrawerListener {
        override fun onDrawerSlide(drawerView: View, slideOffset: Float) = Unit

        override fun onDrawerOpened(drawerView: View) {
            setNavigationIcon(view, R.drawable.animated_navigation_back)
        }

        override fun onDrawerClosed(drawerView: View) {
            setNavigationIcon(view, R.drawable.animated_navigation_menu)
        }

        override fun onDrawerStateChanged(newState: Int) = Unit
    }

    private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            if (tab != null) {
                onTabItemSelected(tab)
            }
        }

        // Reselecting also navigates, so tapping the current tab dispatches its target again.
        override fun onTabReselected(tab: TabLayout.Tab?) {
            if (tab != null) {
                onTabItemSelected(tab)
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) = Unit
    }



    private fun onTabItemSelected(tab: TabLayout.Tab) {
        val activity = context ?: return
        // renderTabs stores the BookstoreTopBarItem as each tab's tag, which this cast relies on.
        val topBarItem = tab.tag as BookstoreTopBarItem

        eventReporter.logEvent("Store - Click Topbar Item", topBarItem.topBarItemMetadata())
        store.dispatch(ExploreAction.NavigateToTarget(topBarItem.target, activity))
    }

    private fun render(props: Props, oldProps: Props?) {
        renderDrawer(props)
        renderTabs(props)
        renderContent(props)
    }

    /**
     * Without a menu, the drawer is locked closed and 0 is passed so that setNavigationIcon clears
     * the icon.
     */
    private fun renderDrawer(props: Props) {
        val drawableRes = if (props.hasMenu) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            R.drawable.animated_navigation_menu
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            0
        }

        setNavigationIcon(view, drawableRes)
    }

    private fun renderTabs(props: Props) {
        // The listener is detached while the tabs are rebuilt, so adding the current tab as
        // selected does not dispatch navigation on every render. It is attached again afterwards.
        toptabs.removeOnTabSelectedListener(tabSelectedListener)
        toptabs.removeAllTabs()
        // The tab pointing at the page currently displayed
        val currentItem = props.topBarItems.find {
            when {
                // An href takes priority and matches only Href targets with the same string. For
                // example, href "a" never selects a Store tab. If no item matches, no tab is
                // selected.
                props.href != null -> props.href == (it.target as? BookstoreTarget.Href)?.href
                props.storeId == null -> false
                else -> props.storeId == (it.target as? BookstoreTarget.Store)?.storeId
            }
        }

        for (item in props.topBarItems) {
            toptabs.newTab().apply {
                text = item.title
                tag = item
                toptabs.addTab(this, currentItem == item)
            }
        }

        toptabs.addOnTabSelectedListener(tabSelectedListener)
        toptabs.isVisible = props.topBarItems.any()
    }

    private fun renderContent(props: Props) {
        val oldFragment = currentFragment
        // Offline wins over href, and href wins over storeId. Offline creates a new
        // EmptyExploreFragment on each render, so the reference check below treats it as a change
        // every time.
        val fragment = when {
            props.isOffline -> EmptyExploreFragment()
            props.href != null -> {
                // Keeps the shown WebFragment when its current URL already equals href, so the
                // page is not reloaded.
                if ((currentFragment as? WebFragment)?.getCurrentUrl() == props.href) {
                    currentFragment
                } else {
                    WebFragment.newInstance(props.href)
                }
            }
            props.storeId != null -> {
                if ((currentFragment as? StoreFragment)?.storeId == props.storeId) {
                    currentFragment
                } else {
                    StoreFragment.newInstance(props.storeId)
                }
            }
            else -> null
        }

        // Fragments are compared by reference. A new fragment replaces the container content, and
        // null removes the old one. commitAllowingStateLoss lets a render that arrives after state
        // is saved still commit.
        if (fragment != oldFragment) {
            if (fragment != null) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .commitAllowingStateLoss()
            } else if (oldFragment != null) {
                childFragmentManager.beginTransaction()
                    .remove(oldFragment)
                    .commitAllowingStateLoss()
            }
        }

        this.currentFragment = fragment
    }

    /**
     * A drawableRes of 0 means no icon.
     */
    private fun setNavigationIcon(view: View?, @DrawableRes drawableRes: Int) {
        view?.toolbar?.navigationIcon = if (drawableRes != 0) {
            AnimatedVectorDrawableCompat.create(requireContext(), drawableRes)
        } else {
            null
        }
    }

    /**
     * Starts the current icon's animation. The drawer listener then sets the final icon once
     * opening or closing finishes.
     */
    private fun toggleDrawer() {
        val isOpen = drawer.isDrawerOpen(menu)
        if (isOpen) {
            drawer.closeDrawer(menu)
            (view?.toolbar?.navigationIcon as AnimatedVectorDrawableCompat).start()
        } else {
            drawer.openDrawer(menu)
            (view?.toolbar?.navigationIcon as AnimatedVectorDrawableCompat).start()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        // Closes the drawer so that the screen comes back with it closed.
        drawer.closeDrawer(menu)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Controller state goes into the same bundle and is read back in onViewStateRestored.
        navigationController.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Fetches the root on every start. A slug reference also fetches that store, or returns
        // early when the slug is null.
        store.dispatch(ExploreAction.FetchBookstoreRoot())
        when (val ref = storeRef) {
            is StoreRef.Slug -> {
                val slug = ref.storeSlug ?: return
                store.dispatch(ExploreAction.FetchBookstoreBySlug(slug))
            }
            else -> Unit
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read once here and captured by the selector, unlike storeRef.
        val href = arguments?.getHref()
        connect(
            store,
            this,
            { state -> Props.fromState(state, storeRef, href) },
            ::render
        )

        view.drawer.addDrawerListener(drawerListener)
        // Starts with the menu icon. The first render clears it when there is no menu.
        setNavigationIcon(view, R.drawable.animated_navigation_menu)
        view.toolbar.setNavigationOnClickListener {
            toggleDrawer()
        }

        // The adapter is attached in onViewStateRestored, which runs after this, once the
        // controller has restored its state.
        view.menu.layoutManager = UnpredictiveLinearLayoutManager(view.context)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        navigationController.onRestoreInstanceState(savedInstanceState)
        menu.adapter = navigationController.adapter
    }
}
