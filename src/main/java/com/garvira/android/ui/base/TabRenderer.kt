/*
 * Builds a TabLayout and a fragment container from store state. Each time the store connection
 * maps AppState through the provider into props, render clears and rebuilds every tab, picks the
 * selected tab and commits that tab's fragment. User taps go through TabSelectionListener: a
 * selection stores the new tab type and swaps the fragment, and a reselection scrolls the current
 * fragment's view to the top. selectedTabType and currentFragment persist across renders so a
 * selection survives changes to the tab list. reset() removes the fragment and clears the
 * selection, so the next render starts from the default tab.
 */
package com.garvira.android.ui.base

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.view.View
import android.widget.ScrollView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.extensions.applyStyle
import com.garvira.android.extensions.applyTabStyle
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.tabs
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import app.core.AppComponent

/**
 * Helper class that can programmatically setup state-based tab content, by listening for changes
 * of its state (which defines which tabs are available) and the currently selected tab.
 */
class TabRenderer(
  owner: LifecycleOwner,
  private val provider: TabRendererProvider
) : AppComponent {
  private val storeSubscription: StoreConnection
  /**
   * Holds the listener added by the last render, so the next render can detach it and only one
   * listener, bound to the latest props, stays attached.
   */
  private var tabSelectedListener: TabLayout.OnTabSelectedListener? = null
  /**
   * The fragment last committed by showTab; null while no tabs are shown or after reset().
   */
  var currentFragment: Fragment? = null
    private set
  /**
   * Returns the currently selected tab type, or null if no tabs are shown at the moment.
   */
  var selectedTabType: TabType? = null
    private set

  init {
    storeSubscription = store.connect(
        owner = owner,
        mapStateToProps = provider::buildTabRendererProps,
        render = { props, _ -> render(props) }
    )
    // Invalidates the store connection when the owner stops.
    owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_STOP) storeSubscription.invalidate()
    })
  }

  /**
   * Creates a new fragment on every call and replaces the container's content with it;
   * commitAllowingStateLoss avoids the exception a plain commit throws after state has been saved.
   */
  private fun showTab(tabType: TabType, props: TabRendererProps) {
    val newFragment = props.createFragment(this, tabType)
    provider.fragmentManager
        .beginTransaction()
        .replace(provider.containerId, newFragment)
        .commitAllowingStateLoss()
    currentFragment = newFragment
  }

  private fun render(props: TabRendererProps) {
    val tabLayout = provider.tabLayout
    val context = tabLayout.context
    tabSelectedListener?.let { tabLayout.removeOnTabSelectedListener(it) }
    tabSelectedListener = null
    tabLayout.removeAllTabs()
    // With no tab types, hides the layout, removes the shown fragment and clears the selection, so
    // a later render falls back to the default tab.
    if (props.tabTypes.none()) {
      tabLayout.visibility = View.GONE
      selectedTabType = null
      currentFragment?.let {
        provider.fragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
      }
      currentFragment = null
      return
    }

    // Keeps the previous selection if it is still present, otherwise takes the first tab; for
    // example, previous B with new types [A, C] gives A, and no previous selection gives
    // provider.defaultTabType.
    val origSelectedTabType = selectedTabType
    selectedTabType = when {
      origSelectedTabType == null -> {
        provider.defaultTabType
      }
      origSelectedTabType !in props.tabTypes -> {
        props.tabTypes.first()
      }
      else -> {
        origSelectedTabType
      }
    }

    // Each tab is tagged with its type so the listener and selectTab can map a tab back to its
    // TabType.
    props.tabTypes.forEach { tabType ->
      val tab = tabLayout.newTab()
      tab.icon = props.getTabIcon(tabType, context)
      val text = SpannableString(props.getTabText(tabType, context))
      text.applyStyle(context)
      text.applyTabStyle(tab.view)
      tab.text = text
      tab.tag = tabType
      tabLayout.addTab(tab, tabType == selectedTabType)
    }

    // The listener is added only after the tabs, so selecting a tab inside addTab does not reach
    // showTab; the block below decides whether a fragment is committed.
    val newTabSelectedListener = TabSelectionListener(props)
    tabLayout.addOnTabSelectedListener(newTabSelectedListener)
    tabSelectedListener = newTabSelectedListener
    tabLayout.visibility = View.VISIBLE
    // The fragment is replaced only when the selection changed or the fragment manager holds no
    // fragments; a render that keeps the same tab keeps the existing fragment.
    selectedTabType?.let { tabType ->
      if (tabType != origSelectedTabType || provider.fragmentManager.fragments.none()) {
        showTab(tabType, props)
      }
    }
  }

  /**
   * Does nothing if no tab carries this type; otherwise TabLayout notifies the listener, which
   * shows the fragment or handles a reselection.
   */
  fun selectTab(tabType: TabType) {
    val tabLayout = provider.tabLayout
    tabLayout.tabs().firstOrNull { it.tag == tabType }?.let { tab ->
      tabLayout.selectTab(tab)
    }
  }

  fun reset() {
    currentFragment?.let {
      provider.fragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
    }
    currentFragment = null
    selectedTabType = null
    storeSubscription.invalidate()
  }

  interface TabRendererProvider {
    val defaultTabType: TabType
    val tabLayout: TabLayout
    val fragmentManager: FragmentManager
    @get:IdRes val containerId: Int
    val appBarLayout: AppBarLayout? get() = null
    fun buildTabRendererProps(state: AppState): TabRendererProps
  }

  interface TabType

  interface TabRendererProps {
    val tabTypes: List<TabType>
    /**
     * Props must override either getTabTextResId or getTabText, because the default getTabText
     * calls this method, which throws.
     */
    @StringRes fun getTabTextResId(tabType: TabType): Int = throw NotImplementedError("You must override either getTabTextResId or getTabText!")
    fun getTabText(tabType: TabType, context: Context): CharSequence = context.getString(getTabTextResId(tabType))
    fun getTabIcon(tabType: TabType, context: Context): Drawable? = null
    fun onTabChanged(tabType: TabType) {}
    fun isReselectIgnored(tabType: TabType): Boolean = false
    fun createFragment(tabRenderer: TabRenderer, tabType: TabType): Fragment
  }

  /**
   * Has no tab types, so render hides the layout and never reaches createFragment.
   */
  object EmptyProps : TabRendererProps {
    override val tabTypes: List<TabType> = emptyList()
    override fun createFragment(tabRenderer: TabRenderer, tabType: TabType): Nothing {
      throw IllegalStateException()
    }
  }

  /**
   * Bound to the props of the render that created it; render replaces it on every pass.
   */
  private inner class TabSelectionListener(private val props: TabRendererProps) :
      TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab?) {
      // Tabs whose tag is not a TabType are ignored.
      val tabType = tab?.tag as? TabType ?: return
      selectedTabType = tabType

      // This is one way to set the current screen when tabs are used
      val context = provider.tabLayout.context
      context.findAppCompatActivity()?.let { activity ->
        FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, "Tab: $tabType", null)
      }

      props.onTabChanged(tabType)
      // Collapses the app bar with animation, if the provider has one.
      provider.appBarLayout?.setExpanded(false, true)
      showTab(tabType, props)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    override fun onTabReselected(tab: TabLayout.Tab?) {
      val tabType = tab?.tag as? TabType ?: return
      if (props.isReselectIgnored(tabType)) {
        return
      }

      provider.appBarLayout?.setExpanded(false, true)
      // Scrolls known scrolling root views back to the top; any other view gets a new fragment.
      when (val view = currentFragment?.view) {
        is NestedScrollView -> view.scrollTo(0, 0)
        is RecyclerView -> view.layoutManager?.scrollToPosition(0)
        is ScrollView -> view.scrollTo(0, 0)
        // Unknown view type: replace the fragment instead.
        else -> showTab(tabType, props)
      }
    }
  }
}
