/*
 * Shows one school: a header with its name, academy location, cover and logo images behind shimmer
 * placeholders, a toolbar with code menu items, a create-classroom button, and a tab bar whose
 * selected tab decides which controller fills the single shared RecyclerView. onViewCreated builds
 * the tabs first and then connects to the store, so each state change is mapped by mapStateOf into
 * Props and handed to renderChanges together with the previous Props for diffing. onStart
 * dispatches a fetch of the school every time. The active controller receives the fragment's
 * start, resume, pause and stop calls, and is replaced whenever another tab is selected.
 */
package com.garvira.android.features.schools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import analytics.schoolMetadata
import com.facebook.shimmer.ShimmerFrameLayout
import com.garvira.android.extensions.copyToClipboard
import com.garvira.android.extensions.createShimmerListener
import com.garvira.android.extensions.getInitialSchoolTab
import com.garvira.android.extensions.getSchoolId
import com.garvira.android.extensions.openSchoolCreateClassroom
import com.garvira.android.extensions.setInitialSchoolTab
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.extensions.stopShimmerEffect as stopShimmering
import com.garvira.android.extensions.tabSequence
import com.garvira.android.features.feed.FeedView
import com.garvira.android.features.schools.controllers.SchoolCoursesController
import com.garvira.android.features.schools.controllers.SchoolJoinRequestsTabController
import com.garvira.android.features.schools.controllers.SchoolStateController
import com.garvira.android.features.schools.controllers.SchoolStudentsController
import com.garvira.android.features.schools.controllers.SchoolTeachersController
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.FRENCH_ACADEMY
import com.garvira.android.models.Features
import com.garvira.android.models.FeedType
import com.garvira.android.models.School
import com.garvira.android.models.SchoolCodes
import com.garvira.android.models.hasFeature
import com.garvira.android.ui.base.BaseFragment
import com.garvira.android.ui.base.LifecycleCallbacks
import com.google.android.material.tabs.TabLayout
import app.core.AppHolder
import app.image.ImageUrls as ImageUrlBuilder
import com.garvira.android.R

class SchoolFragment : BaseFragment() {
    /**
     * Everything renderChanges reads from the store; school stays null until the store holds an
     * entry for schoolId, and canCreateClassroom defaults to false.
     */
    private data class Props(
        val school: School? = null,
        val canCreateClassroom: Boolean = false
    )

    /**
     * Declaration order is the order setupTabs adds the tabs; titleResId is the localized tab
     * text, while the enum value itself is stored as the tab's tag.
     */
    enum class TabType(@StringRes val titleResId: Int) {
        ABOUT(R.string.school_tab_about),
        ACTIVITY(R.string.school_tab_activity),
        TEACHERS(R.string.school_tab_teachers),
        STUDENTS(R.string.school_tab_students),
        CLASSROOMS(R.string.school_tab_classroom),
        REQUESTS(R.string.school_tab_requests);

        /**
         * Fixed English names sent with the "Show School Tab" event, so the logged value does not
         * change with the device language.
         */
        val label: String
            get() = when (this) {
                ABOUT -> "About"
                ACTIVITY -> "Activity"
                TEACHERS -> "Teachers"
                STUDENTS -> "Students"
                CLASSROOMS -> "Classrooms"
                REQUESTS -> "Requests"
            }
    }

    /**
     * Controller for the currently selected tab; null until the first tab is selected, which
     * happens only after the school has loaded.
     */
    private var controller: LifecycleCallbacks? = null
    /**
     * Latest mapped props, stored before each render so the tab listener can attach the current
     * school's metadata to its event.
     */
    private var props: Props = Props()

    /**
     * Throws if the arguments are missing or carry no school id; every store lookup, fetch and
     * controller relies on this value.
     */
    private val schoolId: String
        get() = arguments?.getSchoolId() ?: throw IllegalStateException()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_school, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setToolbarBackNavigation(this)
        // Tabs must exist before connect renders, because renderChanges decides on the first
        // selection by finding no selected tab.
        setupTabs()
        connect(
            store = store,
            lifecycleOwner = this,
            mapStateToProps = ::mapStateOf,
            render = { props, prevProps ->
                this@SchoolFragment.props = props
                renderChanges(props, prevProps)
            }
        )
    }

    override fun onStart() {
        super.onStart()
        // The controller created by an earlier tab selection survives stop and start, so it is
        // restarted here rather than rebuilt.
        controller?.onStart()
        // Fetched on every start, so coming back to the screen refreshes the school from the
        // server.
        store.dispatch(SchoolRequests.Fetch(schoolId))
    }

    override fun onResume() {
        super.onResume()
        controller?.onResume()
    }

    override fun onPause() {
        // Controller calls come before super on the way down, mirroring the order used on the way
        // up.
        controller?.onPause()
        super.onPause()
    }

    override fun onStop() {
        controller?.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun renderChanges(props: Props, prevProps: Props?) {
        // Falls back to the generic title while the school is not loaded yet.
        requireView().findViewById<Toolbar>(R.id.toolbar).title =
            props.school?.name ?: getString(R.string.school_title)

        val school = props.school
        if (school == null) {
            // Still loading: shimmer the placeholders and drop any previous images
            with(requireView().findViewById<ShimmerFrameLayout>(R.id.schoolCoverShimmer)) {
                startShimmer()
            }
            AppHolder.imageLoader.cancelRequest(requireView().findViewById<ImageView>(R.id.schoolCover))

            with(requireView().findViewById<ShimmerFrameLayout>(R.id.schoolImageShimmer)) {
                startShimmer()
            }
            AppHolder.imageLoader.cancelRequest(requireView().findViewById<ImageView>(R.id.schoolImage))

            with(requireView().findViewById<ShimmerFrameLayout>(R.id.schoolNameShimmer)) {
                startShimmer()
            }
            // Returning here leaves the button, tabs and code menu untouched, so no tab is
            // selected and no controller runs until the school arrives.
            return
        }

        // Once a school exists the name placeholder is hidden and its animation stopped.
        with(requireView().findViewById<ShimmerFrameLayout>(R.id.schoolNameShimmer)) {
            isVisible = false
            stopShimmering()
        }
        requireView().findViewById<TextView>(R.id.school_name).text = school.name
        // When opendata or its academy is missing, or the map has no entry for it, the location
        // view is left unchanged.
        FRENCH_ACADEMY[school.opendata?.academy]?.let {
            requireView().findViewById<TextView>(R.id.school_location).apply {
                text = it
                isVisible = true
            }
        }

        // Reloads only when the URL changes; on the first render prevProps is null, so null != url
        // and the cover loads, while a later render with the same URL skips the request.
        if (school.coverUrlOrDefault != prevProps?.school?.coverUrlOrDefault) {
            with(requireView().findViewById<ShimmerFrameLayout>(R.id.schoolCoverShimmer)) {
                    startShimmer()
            }

            // The image URL depends on the view width, so wait for layout if needed
            val coverImage = requireView().findViewById<ImageView>(R.id.schoolCover)
            if (coverImage.width <= 0 || coverImage.height <= 0 || coverImage.isLayoutRequested) {
                coverImage.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Removed first so the load runs once; otherwise every later layout pass
                        // of the view would start another request.
                        v.removeOnLayoutChangeListener(this)
                        // Width is read from the laid-out view, so the requested image matches its
                        // real size.
                        val imageView = requireView().findViewById<ImageView>(R.id.schoolCover)
                        AppHolder.imageLoader.load(
                            ImageUrlBuilder.withWidth(school.coverUrlOrDefault, imageView.width)
                        ).into(
                            imageView,
                            createShimmerListener(requireView().findViewById(R.id.schoolCoverShimmer))
                        )
                    }
                })
            } else {
                // Already laid out, so the current width can be used straight away; the shimmer
                // listener ends the placeholder when the load completes.
                AppHolder.imageLoader.load(
                    ImageUrlBuilder.withWidth(school.coverUrlOrDefault, coverImage.width)
                ).into(
                    coverImage,
                    createShimmerListener(requireView().findViewById(R.id.schoolCoverShimmer))
                )
            }
        }

        // Same change check as the cover, so the logo is requested only when its URL differs from
        // the previous render.
        if (school.imageUrlOrDefault
            != prevProps?.school?.imageUrlOrDefault
        ) {
            requireView().findViewById<ShimmerFrameLayout>(R.id.schoolImageShimmer)
                ?.startShimmer()

            val logo = requireView().findViewById<ImageView>(R.id.schoolImage)
            // Same deferral as the cover: without a measured width the URL cannot be sized.
            if (logo.width <= 0 || logo.height <= 0 || logo.isLayoutRequested) {
                logo.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Single-shot listener, for the same reason as the cover's.
                        v.removeOnLayoutChangeListener(this)
                        val imageView = requireView().findViewById<ImageView>(R.id.schoolImage)
                        AppHolder.imageLoader.load(
                            ImageUrlBuilder.withWidth(school.imageUrlOrDefault, imageView.width)
                        ).into(
                            imageView,
                            createShimmerListener(requireView().findViewById(R.id.schoolImageShimmer))
                        )
                    }
                })
            } else {
                AppHolder.imageLoader.load(
                    ImageUrlBuilder.withWidth(school.imageUrlOrDefault, logo.width)
                ).into(
                    logo,
                    createShimmerListener(requireView().findViewById(R.id.schoolImageShimmer))
                )
            }
        }

        with(requireView().findViewById<Button>(R.id.create_classroom_button)) {
            // The listener is set again on every render and captures the current school, so the
            // subscription check always uses the latest data.
            if (props.canCreateClassroom) {
                isVisible = true
                setOnClickListener {
                    val subscription = school.subscription
                    // An expired subscription shows the upsale snackbar instead of navigating; a
                    // school with no subscription at all goes straight to classroom creation.
                    if (subscription != null && subscription.isExpired()) {
                        store.dispatch(FeedbackAction.ShowSnackbar(R.string.upsale_message))
                    } else {
                        eventReporter.logEvent(
                            "Click Create Classroom",
                            mapOf("source" to "School")
                        )
                        this@SchoolFragment.context?.openSchoolCreateClassroom(schoolId = schoolId)
                    }
                }
            } else {
                isVisible = false
                // Clearing the listener keeps a hidden button from holding on to an older school.
                setOnClickListener(null)
            }
        }

        val tabLayout = requireView().findViewById<TabLayout>(R.id.tabs)
        if (tabLayout.selectedTabPosition < 0) {
            // First render: select the requested tab once, then forget it
            val selectedTab = arguments?.getInitialSchoolTab() ?: TabType.ABOUT
            // Cleared so the requested tab is applied only once and is not selected again later.
            arguments?.setInitialSchoolTab(null)
            // Looks the tab up by its TabType tag, which setupTabs set on every tab.
            requireView().findViewById<TabLayout>(R.id.tabs)
                .tabSequence()
                .find { it?.tag == selectedTab }
                ?.let { newTab ->
                    with(requireView().findViewById<TabLayout>(R.id.tabs)) {
                        // The scroll indicator needs a measured tab bar, so positioning waits for
                        // layout when the bar has no size yet.
                        if (width <= 0 || height <= 0 || isLayoutRequested) {
                            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                override fun onLayoutChange(
                                    v: View,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int
                                ) {
                                    v.removeOnLayoutChangeListener(this)
                                    requireView().findViewById<TabLayout>(R.id.tabs)
                                        .let { tabs ->
                                            tabs.setScrollPosition(
                                                tabs.tabSequence().indexOf(newTab), 0f, true
                                            )
                                        }
                                }
                            })
                        } else {
                            setScrollPosition(tabSequence().indexOf(newTab), 0f, true)
                        }
                    }
                    // Selection happens immediately, even when scrolling waits; this fires
                    // onTabSelected and creates the first controller.
                    requireView().findViewById<TabLayout>(R.id.tabs)
                        .selectTab(newTab)
                }
        }

        val codes = school.codes
        // Both code menu items and their click handler exist only while the school has codes.
        if (codes != null) {
            requireView().findViewById<Toolbar>(R.id.toolbar)
                .menu.findItem(R.id.menu_teacher_code).isVisible = true
            requireView().findViewById<Toolbar>(R.id.toolbar)
                .menu.findItem(R.id.menu_student_code).isVisible = true
            requireView().findViewById<Toolbar>(R.id.toolbar)
                .setOnMenuItemClickListener { item ->
                    onCodesMenuItem(item, codes)
                }
        } else {
            requireView().findViewById<Toolbar>(R.id.toolbar)
                .menu.findItem(R.id.menu_teacher_code).isVisible = false
            requireView().findViewById<Toolbar>(R.id.toolbar)
                .menu.findItem(R.id.menu_student_code).isVisible = false
        }
    }

    private fun setupTabs() {
        // The listener is added before any tab exists, so every tab it sees carries a TabType tag.
        requireView().findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val tabType = tab.tag as TabType
                eventReporter.logEvent(
                    "Show School Tab",
                    mapOf("tab" to tabType.label) + props.school?.schoolMetadata().orEmpty()
                )
                // Only onStop is sent to the outgoing controller before it is dropped.
                controller?.let {
                    it.onStop()
                    controller = null
                }
                with(requireView().findViewById<RecyclerView>(R.id.recyclerView)) {
                    // Clearing the layout manager and adapter gives each new controller an empty
                    // RecyclerView to configure.
                    layoutManager = null
                    adapter = null
                }
                controller = when (tabType) {
                    TabType.ABOUT -> SchoolStateController(
                        schoolId,
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    )
                    TabType.ACTIVITY -> FeedView(
                        FeedType.School(schoolId),
                        this@SchoolFragment,
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    )
                    TabType.TEACHERS -> SchoolTeachersController(
                        this@SchoolFragment,
                        schoolId,
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    )
                    TabType.REQUESTS -> SchoolJoinRequestsTabController(
                        this@SchoolFragment,
                        schoolId,
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    )
                    TabType.STUDENTS -> SchoolStudentsController(
                        this@SchoolFragment,
                        schoolId,
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    )
                    TabType.CLASSROOMS -> SchoolCoursesController(
                        this@SchoolFragment,
                        schoolId,
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    )
                }
                // The new controller starts at once; later lifecycle calls reach it through the
                // fragment's overrides.
                controller?.onStart()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) {
                // Reselecting the current tab scrolls its list back to the top.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
            }
        })
        // Tabs are added unselected, in enum order, leaving the first selection to renderChanges.
        TabType.values().forEach { tabType ->
            requireView().findViewById<TabLayout>(R.id.tabs).newTab().also { tab ->
                tab.text = getString(tabType.titleResId)
                tab.tag = tabType
                requireView().findViewById<TabLayout>(R.id.tabs).addTab(tab, false)
            }
        }
    }

    /**
     * Returns true for both code items, even when that code is null and no dialog opens, and false
     * for any other item so it is not handled here.
     */
    private fun onCodesMenuItem(item: MenuItem, codes: SchoolCodes): Boolean {
        when (item.itemId) {
            R.id.menu_teacher_code -> {
                // A missing teacher code consumes the click without showing anything.
                val teacherCode = codes.teacher ?: return true
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.dialog_teacher_code, teacherCode))
                    .setMessage(R.string.share_teacher_code)
                    .setNeutralButton(R.string.copy) { _, _ ->
                        context?.copyToClipboard(teacherCode)
                        // The toast confirms the copy only after the neutral button is pressed.
                        store.dispatch(FeedbackAction.ShowToast(textResId = R.string.copied_text))
                    }
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            R.id.menu_student_code -> {
                // A missing student code consumes the click without showing anything.
                val studentCode = codes.student ?: return true
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.dialog_student_code, studentCode))
                    .setMessage(R.string.share_student_code)
                    .setNeutralButton(R.string.copy) { _, _ ->
                        context?.copyToClipboard(studentCode)
                        store.dispatch(FeedbackAction.ShowToast(textResId = R.string.copied_text))
                    }
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            else -> return false
        }
        return true
    }

    /**
     * canCreateClassroom needs all three conditions: a teacher account that is a member of the
     * school and has the create-course feature. For example, a teacher who is a member but lacks
     * the feature gets false, and while the school is absent `school?.me?.member` is null, so the
     * result is false.
     */
    private fun mapStateOf(state: AppState): Props {
        val school = state.schools.schools[schoolId]
        return Props(
            school = school,
            canCreateClassroom = state.currentUser?.accountType == AccountType.TEACHER &&
                school?.me?.member == true &&
                state.currentUser.hasFeature(Features.CREATE_COURSE)
        )
    }
}
