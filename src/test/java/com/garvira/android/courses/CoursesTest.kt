/*
 * Drives the class and school screens from end to end against an in-memory backend. Each test
 * seeds backend.state with users, schools, classes, invitations or reading activity, signs in
 * through the app's store, launches the tab-bar activity and then acts on views found across every
 * window root, so dialogs and sheets are reached too. The helpers wait before they act, because
 * screens load asynchronously: they look for visible text, click the nearest clickable ancestor of
 * a label, fire toolbar menu items and press a dialog's positive button. Each test then checks the
 * backend's stored state or the texts on screen.
 */
package com.garvira.android.courses

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.components.FormField
import com.garvira.android.extensions.openCourse
import com.garvira.android.extensions.openCourseSelector
import com.garvira.android.extensions.openCreateClassroom
import com.garvira.android.extensions.openSchool
import com.garvira.android.extensions.openUser
import com.garvira.android.features.courses.CourseFragment
import com.garvira.android.features.courses.CreateClassroomFragment
import com.garvira.android.features.more.activities.SchoolsListActivity
import com.garvira.android.features.schools.SchoolFragment
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.tabbar.TabbarMainActivity
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import stubs.server.COURSE_REQUEST
import stubs.server.CourseActivity
import stubs.server.invite
import stubs.server.invitations
import stubs.server.StoredCourse
import stubs.server.StoredSchool
import stubs.server.StoredUser
import stubs.server.addCourse
import stubs.server.addExternalClass
import stubs.server.addSchool
import stubs.server.courseStore
import stubs.server.membersOf
import stubs.server.recordActivity
import stubs.server.subscribe
import stubs.server.subscribeSchool

/**
 * backend, store, waitUntil, waitForIdle, launchApp and useEducationFlavour are used unqualified
 * and without imports, so they come from AppTest.
 */
class CoursesTest : AppTest() {

    /**
     * Assigned by teacherWithClass, or directly by the student test; type() reads it, so calling
     * type() before either assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: TabbarMainActivity

    /**
     * Registers the user with password "password1" and an address built from the username, lets
     * before change the stored user, then authenticates through the store and returns only once
     * auth holds that user's id; accountType defaults to "TEACHER".
     */
    private fun signIn(username: String, accountType: String = "TEACHER", before: (StoredUser) -> Unit = {}): StoredUser {
        // before runs through also, so changes such as a subscription or provider connections are
        // in place before the sign-in request reaches the backend.
        val user = backend.state.register(username, "password1", "$username@example.org", accountType = accountType).also(before)
        store.dispatch(AuthRequests.AuthenticatePassword(username, "password1"))
        waitUntil { store.state.auth.userId == user.id }
        return user
    }

    /** A subscribed teacher of a subscribed school with one class, signed in in the education app. */
    private fun teacherWithClass(before: (StoredUser) -> Unit = {}): Triple<StoredUser, StoredSchool, StoredCourse> {
        // The flavour is chosen before sign-in and launch, and the school is subscribed and given
        // the teacher as a member before launchApp; the class is added after launch. The Triple's
        // order lets tests destructure only what they need, as in val (teacher) or val (_,
        // school).
        useEducationFlavour()
        // before runs after subscribe, so a caller's hook sees an already subscribed user.
        val teacher = signIn("teacher") { backend.state.subscribe(it.id); before(it) }
        val school = backend.state.addSchool("Harbour School", address = "1 Quay Street")
        backend.state.subscribeSchool(school.id)
        // membersOf yields a mutable collection, so += adds the teacher to the school in place;
        // the same call is used with class ids for class members.
        backend.state.membersOf(school.id) += teacher.id
        activity = launchApp()
        return Triple(teacher, school, backend.state.addCourse("Year 9 English", teacher.id, school.id))
    }

    /**
     * Collects the root view of every window that WindowManagerGlobal tracks, so texts in dialogs,
     * bottom sheets and popups are searched along with the activity's own window.
     */
    private fun roots(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }
    private fun texts() = roots().flatMap(::visibleTexts)
    /**
     * Flattens a view tree depth-first, each parent before its children; a layout holding a
     * TextView and a Button yields [layout, TextView, Button].
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * When waitUntil gives up with an AssertionError, the error is rethrown with the texts that
     * were visible, so a failure shows what the screen held instead.
     */
    private fun see(text: String) = try { waitUntil { text in texts() } } catch (e: AssertionError) { throw AssertionError("'$text' not in ${texts()}") }

    /** Sees [text] in a shown list laid out on a phone-sized screen (the test's window leaves it a few pixels). */
    private fun seeInList(text: String) = try {
        // On every poll, each shown RecyclerView is measured and laid out at exactly 1080×1920
        // from its current left and top, so rows that the few-pixel test window left unbound are
        // created before the texts are read.
        waitUntil {
            roots().flatMap(::views).filter { it is RecyclerView && it.isShown }.forEach {
                it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                it.layout(it.left, it.top, it.left + 1080, it.top + 1920)
            }
            text in texts()
        }
    } catch (e: AssertionError) { throw AssertionError("'$text' not in ${texts()}") }

    private fun click(text: String) {
        // The bottom bar's labels are not the screen's: a "Statistics" tab of a class is not the Statistics tab.
        fun target() = roots().reversed().flatMap(::views).firstOrNull {
            // Windows are searched from the last root, so a dialog or sheet on top wins over the
            // screen beneath it; labels are compared trimmed, and any label with a
            // BottomNavigationView among its ancestors is skipped.
            it.isShown && it is TextView && it.text.toString().trim() == text && generateSequence(it.parent) { p -> p.parent }.none { p -> p is BottomNavigationView }
        }
        try { waitUntil { target() != null } } catch (e: AssertionError) { throw AssertionError("'$text' not in ${texts()}") }
        var v: View? = target()
        // A label rarely has a click listener of its own, so the loop climbs to the first ancestor
        // that has one, or stops at a view whose class is named TabView even without a listener.
        while (v != null && !v.hasOnClickListeners() && v.javaClass.simpleName != "TabView") v = v.parent as? View
        // If neither is found before the top of the tree, v is null and !! throws.
        v!!.performClick()
    }

    /**
     * Waits until some toolbar in any window shows the item, then invokes it through the first
     * toolbar whose menu contains that id.
     */
    private fun menu(id: Int) {
        waitUntil { roots().flatMap(::views).any { it is Toolbar && it.menu.findItem(id)?.isVisible == true } }
        roots().flatMap(::views).filterIsInstance<Toolbar>().first { it.menu.findItem(id) != null }.menu.performIdentifierAction(id, 0)
    }

    /**
     * Waiting for idle lets the dialog opened by the previous action be shown; the latest dialog
     * is then cast to an appcompat AlertDialog, so the cast throws if some other kind of dialog is
     * on top.
     */
    private fun confirm() {
        waitForIdle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Looks the FormField up in the activity's window only, not in dialogs, and writes into its
     * inner input.
     */
    private fun type(id: Int, text: String) {
        waitUntil { activity.findViewById<FormField>(id) != null }
        activity.findViewById<FormField>(id).input.setText(text)
    }

    @Test
    fun `a teacher lists their classes and imports one from their provider`() {
        // The teacher gets the connection "gar" before sign-in, and addExternalClass gives that
        // provider the class "ext-7" named "Maths 7B" to offer in the import sheet.
        val (teacher) = teacherWithClass { it.connections += "gar" }
        backend.state.addExternalClass("gar", teacher.id, "ext-7", "Maths 7B")
        activity.openUser(teacher.id, UserFragment.UserTab.COURSES)
        see("Year 9 English")
        click(activity.getString(R.string.classrooms_btn_import_generic))
        // The system re-creates the screen (a rotation, say): the sheet comes back for the same provider.
        activity.recreate()
        click("Maths 7B")
        // The import succeeds only when a stored course carries the grant pair (provider, external
        // id) and the external class's name.
        waitUntil { backend.state.courseStore.courses.values.any { it.grant == ("gar" to "ext-7") && it.name == "Maths 7B" } }
    }

    @Test
    fun `a teacher opens a class and sees its school, teacher and tabs`() {
        val (_, _, course) = teacherWithClass()
        activity.openCourse(course.id)
        see("Year 9 English"); see("Harbour School"); see(activity.getString(R.string.tab_statistics))
    }

    @Test
    fun `a teacher creates a classroom, a missing name being refused, and edits it`() {
        val (_, school) = teacherWithClass()
        activity.openCreateClassroom(schoolId = school.id)
        menu(R.id.save)
        see(activity.getString(R.string.create_classroom_name_error))
        // The name error is shown as a dialog; it is dismissed before typing so that the later
        // save is not blocked behind it.
        ShadowDialog.getLatestDialog().dismiss()
        type(R.id.classroomName, "Poetry Club"); type(R.id.level, "Year 10")
        menu(R.id.save)
        waitUntil { backend.state.courseStore.courses.values.any { it.name == "Poetry Club" && it.level == "Year 10" } }
        val created = backend.state.courseStore.courses.values.first { it.name == "Poetry Club" }
        activity.openCreateClassroom(CreateClassroomFragment.Mode.Edit, courseId = created.id)
        // Edit mode loads the class asynchronously, so typing waits until the form shows the
        // stored name; typing earlier would be overwritten by that load.
        waitUntil { activity.findViewById<FormField>(R.id.classroomName)?.input?.text.toString() == "Poetry Club" }
        type(R.id.classroomName, "Poetry Society")
        menu(R.id.save)
        // created is the backend's stored object, so the wait expects the edit to change that same
        // instance's name.
        waitUntil { created.name == "Poetry Society" }
    }

    @Test
    fun `without a subscription no classroom is made and the subscription dialog shows`() {
        val (teacher, school) = teacherWithClass()
        // The subscription is removed only in the backend, after sign-in and launch, so the
        // refusal has to come from the save request's response.
        teacher.hasSubscription = false
        activity.openCreateClassroom(schoolId = school.id)
        type(R.id.classroomName, "Poetry Club")
        menu(R.id.save)
        see(activity.getString(R.string.subscriptionExpiredTitle))
        ShadowDialog.getLatestDialog().dismiss() // the app shows one queued dialog at a time, app-wide
        // The seeded class must be the only one left, which proves the refused save stored
        // nothing.
        assertEquals(listOf("Year 9 English"), backend.state.courseStore.courses.values.map { it.name })
    }

    @Test
    fun `a teacher shows a class's student code and copies it`() {
        val (_, _, course) = teacherWithClass()
        activity.openCourse(course.id)
        menu(R.id.invite_code)
        // The dialog title is formatted with the class's own student code, so this also checks
        // that the right code is shown.
        see(activity.getString(R.string.student_code_title, course.studentCode))
        click(activity.getString(R.string.copy_code))
        waitUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == activity.getString(R.string.code_copied) }
        val clipboard = activity.getSystemService(android.content.ClipboardManager::class.java)
        // The copied clip's first item must equal the code exactly.
        assertEquals(course.studentCode, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun `a teacher archives a class, then deletes it`() {
        val (_, _, course) = teacherWithClass()
        activity.openCourse(course.id)
        see("Year 9 English")
        menu(R.id.archive_course); confirm()
        waitUntil { course.archived }
        see(activity.getString(R.string.course_archived))
        menu(R.id.delete_course); confirm()
        // Deletion is checked by the class id leaving the course map, not just by the archived
        // flag set earlier.
        waitUntil { course.id !in backend.state.courseStore.courses }
    }

    @Test
    fun `a teacher adds a book to a class from the book page, sees it in the class and removes it`() {
        val (_, _, course) = teacherWithClass()
        activity.openCourseSelector("form-lantern")
        click("Year 9 English")
        waitUntil { "form-lantern" in course.formIds }
        activity.openCourse(course.id, CourseFragment.Tab.BOOKS)
        see("by Ada Merriweather")
        // The first shown action button belongs to the only book in the class, the one just added.
        roots().flatMap(::views).first { it.id == R.id.bookCellActionButton && it.isShown }.performClick()
        click(activity.getString(R.string.share_book_delete_title))
        confirm()
        waitUntil { course.formIds.isEmpty() }
    }

    @Test
    fun `a teacher removes a student and accepts a join request`() {
        val (_, _, course) = teacherWithClass()
        val ada = backend.state.register("ada", "password1", null, "Ada", "Lovelace", "STUDENT")
        backend.state.membersOf(course.id) += ada.id
        activity.openCourse(course.id)
        click(activity.getString(R.string.tab_students))
        see("Ada Lovelace")
        // Ada is the class's only student, so the first shown row menu button is hers.
        roots().flatMap(::views).first { it.id == R.id.menuButton && it.isShown }.performClick()
        click(activity.getString(R.string.menuTitle)); confirm()
        waitUntil { ada.id !in backend.state.membersOf(course.id) }
        val grace = backend.state.register("grace", "password1", null, "Grace", "Hopper", "STUDENT")
        // Grace asks to join, addressed to the class's first teacher; the trailing block adds her
        // to the members, and the last wait expects that membership once Accept is clicked.
        backend.state.invite(COURSE_REQUEST, grace.id, course.teacherIds.first(), "course" to course.id) { it.membersOf(course.id) += grace.id }
        click(activity.getString(R.string.tab_pending_invitations))
        click(activity.getString(R.string.action_accept))
        waitUntil { grace.id in backend.state.membersOf(course.id) }
    }

    @Test
    fun `a teacher views a class's statistics for a period`() {
        val (teacher, _, course) = teacherWithClass()
        // The timestamp is now in seconds, so it falls within both the default period and "Last
        // month"; 7 highlights against 42 pages keeps the expected "7" apart from the page count.
        backend.state.recordActivity(CourseActivity(course.id, teacher.id, "form-lantern", System.currentTimeMillis() / 1000, pagesRead = 42, highlights = 7))
        activity.openCourse(course.id)
        click(activity.getString(R.string.tab_statistics))
        see("7")
        click("Last month")
        see("7")
    }

    @Test
    fun `a teacher sees the detailed activity of each active student`() {
        val (_, _, course) = teacherWithClass()
        val ada = backend.state.register("ada", "password1", null, "Ada", "Lovelace", "STUDENT")
        backend.state.membersOf(course.id) += ada.id
        backend.state.recordActivity(CourseActivity(course.id, ada.id, "form-lantern", System.currentTimeMillis() / 1000, pagesRead = 42, highlights = 7))
        activity.openCourse(course.id)
        click(activity.getString(R.string.tab_detailed_activity))
        see("Ada Lovelace")
    }

    @Test
    fun `a user browses a school's address, teachers and students`() {
        val (_, school) = teacherWithClass()
        backend.state.membersOf(school.id) += listOf(backend.state.register("tess", "password1", null, "Tess", "Gray", "TEACHER").id,
            backend.state.register("ada", "password1", null, "Ada", "Lovelace", "STUDENT").id)
        activity.openSchool(school.id)
        see("1 Quay Street")
        click(activity.getString(R.string.school_tab_teachers))
        // The teachers and students tabs show lists, so seeInList lays them out before their rows
        // can be read.
        seeInList("Tess Gray")
        click(activity.getString(R.string.school_tab_students))
        seeInList("Ada Lovelace")
    }

    @Test
    fun `a teacher lists their schools and opens one`() {
        teacherWithClass()
        SchoolsListActivity.start(activity)
        // Robolectric records a started activity without running it, so the intent is taken from
        // the shadow and the schools list is built from it here.
        val started = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
        val list = org.robolectric.Robolectric.buildActivity(SchoolsListActivity::class.java, started).setup().get()
        // Reads only the schools list's own window, since it is not tracked through the app's root
        // helpers.
        waitUntil { "Harbour School" in visibleTexts(list.window.decorView) }
    }

    @Test
    fun `a student asks to join a class, then cancels the request`() {
        useEducationFlavour()
        // The teacher is never signed in and the class has no school; only the student uses the
        // app.
        val teacher = backend.state.register("teacher", "password1", null, "Tess", "Gray", "TEACHER")
        val course = backend.state.addCourse("Year 9 English", teacher.id)
        val student = signIn("ada", "STUDENT")
        activity = launchApp()
        activity.openCourse(course.id)
        click(activity.getString(R.string.request_to_join))
        waitUntil { backend.state.invitations.values.any { it.type == COURSE_REQUEST && it.from == student.id } }
        activity.openCourse(course.id) // the open class keeps its button until it is fetched again
        click(activity.getString(R.string.cancel_join_request))
        // Cancelling must remove the request, leaving no invitation in the backend at all.
        waitUntil { backend.state.invitations.isEmpty() }
    }
}
