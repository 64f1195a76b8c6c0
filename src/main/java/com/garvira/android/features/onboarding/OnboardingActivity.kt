/*
 * Shows an onboarding screen whose swipeable pages, title and profile shortcut depend on the
 * signed-in user's account type. onCreate wires the toolbar, tabs, pager adapter and AutoScroller,
 * and onDestroy stops the scroller. Each store update reaches newState, which sets the title,
 * reveals one profile button, rebinds both click handlers to that state and asks the adapter to
 * recount. The adapter reads the store on every call rather than being handed data, so newState's
 * notifyDataSetChanged is what makes it reflect a changed account type. Either button logs an
 * event, opens the first matching school or course if present, and finishes the activity.
 */
package com.garvira.android.features.onboarding

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.garvira.android.R
import com.garvira.android.extensions.openCourse
import com.garvira.android.extensions.openSchool
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Course
import com.garvira.android.ui.AutoScroller
import com.garvira.android.ui.base.StoreConnectedActivity
import com.google.android.material.tabs.TabLayout
import app.core.AppComponent
import org.rekotlin.Subscription
import com.garvira.android.features.onboarding.OnboardingPageFragment

class OnboardingActivity : StoreConnectedActivity() {

    /**
     * Kept so onDestroy can stop the same scroller that onCreate started; null before onCreate.
     */
    private var autoScroller: AutoScroller? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_onboarding)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_home_up)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // setupWithViewPager follows adapter changes on the pager, so assigning the adapter on the
        // next line still fills the tabs.
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById(R.id.viewPager))

        findViewById<ViewPager>(R.id.viewPager).adapter = OnboardingPagerAdapter(supportFragmentManager)
        AutoScroller(findViewById(R.id.viewPager), 5000)
            .also { autoScroller = it }
            .start()
    }

    override fun onDestroy() {
        // The timer outlives the activity unless stopped.
        autoScroller?.stop()
        super.onDestroy()
    }

    override fun newState(state: AppState) {
        super.newState(state)

        // Any account type other than student or teacher, or no current user, leaves the title
        // empty.
        findViewById<TextView>(R.id.txtTitle).text = when (state.currentUser?.accountType) {
            AccountType.STUDENT -> {
                getString(R.string.onboarding_welcome_student)
            }
            AccountType.TEACHER -> {
                getString(R.string.onboarding_welcome_teacher)
            }
            else -> {
                ""
            }
        }

        // True only when the list of schools stored for the signed-in id exists and has at least
        // one entry.
        val schoolAvailable = state.users.schools[state.auth.id]
            ?.isNotEmpty() ?: false
        val classroomAvailable = state.users.sortedCourses[state.auth.id]
            ?.get(Course.Sort.Name)
            ?.totalCount
            ?.hasAny ?: false

        // The school button wins: the class button is only revealed when no school is available.
        // Neither button is hidden again here, so their starting visibility comes from the layout.
        if (schoolAvailable) {
            findViewById<Button>(R.id.btnViewProfileSchool).visibility = View.VISIBLE
        } else if (classroomAvailable) {
            findViewById<Button>(R.id.btnViewProfileClass).visibility = View.VISIBLE
        }

        // Handlers are rebound on every update so each click uses the latest state rather than the
        // one from the first update.
        findViewById<Button>(R.id.btnViewProfileSchool).setOnClickListener { goToSchoolProfile(state, it) }
        findViewById<Button>(R.id.btnViewProfileClass).setOnClickListener { goToClassroomProfile(state, it) }

        // Page count comes from the account type in the store, so the pager must recount after the
        // user changes.
        findViewById<ViewPager>(R.id.viewPager).adapter?.notifyDataSetChanged()
    }

    override fun applySubscription(subscription: Subscription<AppState>): Subscription<AppState> {
        // newState only runs when the users slice changes; updates elsewhere in AppState are
        // skipped.
        return subscription.skipRepeats { curr, next -> curr.users == next.users }
    }

    private fun goToSchoolProfile(state: AppState, view: View) {
        eventReporter.logEvent("Onboarding - Go To My School Profile", mapOf("context" to "Pitch Again"))

        // Opens the first stored school only. The activity finishes even when there is none.
        state.users.schools[state.auth.id]?.firstOrNull()?.let {
            openSchool(this, it)
        }

        finish()
    }

    private fun goToClassroomProfile(state: AppState, view: View) {
        eventReporter.logEvent("Onboarding - Go To My Classroom Profile", mapOf("context" to "Pitch Again"))

        // Takes the first course in the name-sorted list. An empty or missing list opens nothing
        // but still finishes.
        state.users.sortedCourses[state.auth.id]
            ?.get(Course.Sort.Name)
            ?.items
            ?.firstOrNull()
            ?.let {
                openCourse(it)
            }

        finish()
    }

    /**
     * Only the visible page is resumed; neighbouring pages stay at most started.
     */
    private class OnboardingPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), AppComponent {

        data class Data(@StringRes val textResId: Int, @DrawableRes val imageResId: Int)

        private fun buildPages(): List<Data> {
            /**
             * Reads the store afresh on each call. Students get 4 pages, teachers 6, and anyone
             * else 0, which leaves the pager empty.
             */
            return when (store.state.currentUser?.accountType) {
                AccountType.STUDENT -> {
                    listOf(
                        Data(R.string.onboarding_page1_student, R.drawable.img_onboarding_student_1),
                        Data(R.string.onboarding_page2_student, R.drawable.img_onboarding_student_2),
                        Data(R.string.onboarding_page3_student, R.drawable.img_onboarding_student_3),
                        Data(R.string.onboarding_page4_student, R.drawable.img_onboarding_student_4))
                }
                AccountType.TEACHER -> {
                    listOf(
                        Data(R.string.onboarding_page1_teacher, R.drawable.img_onboarding_teacher_1),
                        Data(R.string.onboarding_page2_teacher, R.drawable.img_onboarding_teacher_2),
                        Data(R.string.onboarding_page3_teacher, R.drawable.img_onboarding_teacher_3),
                        Data(R.string.onboarding_page4_teacher, R.drawable.img_onboarding_teacher_4),
                        Data(R.string.onboarding_page5_teacher, R.drawable.img_onboarding_teacher_5),
                        Data(R.string.onboarding_page6_teacher, R.drawable.img_onboarding_teacher_6))
                }
                else -> {
                    listOf()
                }
            }
        }

        override fun getCount(): Int {
            return buildPages().size
        }

        override fun getItem(position: Int): Fragment {
            // The page list is rebuilt for both fields; position must be below the count returned
            // by getCount.
            return OnboardingPageFragment.newInstance(buildPages()[position].textResId, buildPages()[position].imageResId)
        }
    }
}
