/*
 * Extension functions that route the app to its screens and dialogs from any Context, Activity,
 * Fragment or Toolbar. Most open* functions pack their arguments into a Bundle and pass a
 * navigation id plus a fragment class to navigateToDestination, which picks one of three routes by
 * the current activity: the main nav graph in TabbarMainActivity, a deep-link PendingIntent from a
 * reader activity, or HostActivity otherwise. Dialog screens go through navigateOrShowDialog,
 * which navigates inside TabbarMainActivity but builds and shows the DialogFragment itself in
 * other activities. NavDestination properties drive bottom bar, mini player and screen-name
 * decisions, and the task helpers move existing app tasks to the front.
 */
package com.garvira.android.extensions

import analytics.AnalyticsTracker
import analytics.formMetadata
import android.app.Activity
import android.app.ActivityManager
import android.app.PendingIntent
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavDeepLinkBuilder
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.findNavController as findNavControllerById
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.FragmentNavigatorExtras
import androidx.navigation.fragment.findNavController as findFragmentNavController
import androidx.navigation.ui.R as NavigationUiR
import com.garvira.android.R
import com.garvira.android.features.admin.AdminSearchDialogFragment
import com.garvira.android.features.author.AuthorFragment
import com.garvira.android.features.book.BookFragment
import com.garvira.android.features.book.BookReviewFragment
import com.garvira.android.features.book.CourseSelectorFragment
import com.garvira.android.features.book.RequestFormDialogFragment
import com.garvira.android.features.book.TeacherBuyBookCalloutDialogFragment
import com.garvira.android.features.bookpurchase.RedeemMediumEmployeeDialogFragment
import com.garvira.android.features.bookpurchase.RedeemPublisherCreditsDialogFragment
import com.garvira.android.features.bookpurchase.RedeemSimonSchusterDialogFragment
import com.garvira.android.features.books.fragments.DownloadedBooksFragment
import com.garvira.android.features.courses.CourseFragment
import com.garvira.android.features.courses.CreateClassroomFragment
import com.garvira.android.features.feed.fragments.FeedItemFragment
import com.garvira.android.features.feed.fragments.PostToFeedFragment
import com.garvira.android.features.group.activities.GroupFragment
import com.garvira.android.features.group.activities.GroupMembersFragment
import com.garvira.android.features.login.SetPasswordDialogFragment
import com.garvira.android.features.more.AccountSettingsFragment
import com.garvira.android.features.more.AddPaymentCardDialogFragment
import com.garvira.android.features.more.AppSettingsFragment
import com.garvira.android.features.more.GeneralAccountSettingsFragment
import com.garvira.android.features.more.PaymentSettingsFragment
import com.garvira.android.features.more.ThirdPartySoftwareFragment
import com.garvira.android.features.notifications.fragments.NotificationsFragment
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.reactions.ReactionsPickerBottomSheetDialogFragment
import com.garvira.android.features.readaloud.ReadAloudDiscoverDialogFragment
import com.garvira.android.features.readaloud.ReadAloudFragment
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.features.reader.activities.ReaderFeedActivity
import com.garvira.android.features.reader.activities.ReaderTocActivity
import com.garvira.android.features.schools.SchoolFragment
import com.garvira.android.features.search.SearchFragment
import com.garvira.android.features.shelves.ShelfFragment
import com.garvira.android.features.user.DownloadPurchaseInvoiceDialogFragment
import com.garvira.android.features.user.UserPurchaseListFragment
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.flux.states.StoreRef
import com.garvira.android.models.BookstoreTarget
import com.garvira.android.models.FeedType
import com.garvira.android.models.Price
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserReport
import com.garvira.android.tabbar.TabbarMainActivity
import com.garvira.android.ui.HostActivity
import org.rekotlin.StoreType
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

fun Context.openGroupFragment(groupId: String, tab: GroupMembersFragment.GroupMembersTab? = null) {
    val args = Bundle().also {
        it.groupId = groupId
        it.initialGroupMembersTab = tab
    }

    // hostOnly is left false, so when called from a reader activity the group opens through a deep
    // link into TabbarMainActivity rather than in HostActivity.
    navigateToDestination(this, R.id.groupFragment, GroupFragment::class, args)
}

fun Context.navigateToHomeTab(homeTab: HomeTab) {
    // The tab's menuItemId serves as the destination id. launchSingleTop keeps a repeated tap on
    // the current tab from stacking a second copy. Nothing happens when no activity is found or it
    // has no main nav host, because mainNavController yields null instead of throwing.
    findAppCompatActivity()?.mainNavController?.navigate(
        homeTab.menuItemId,
        null,
        NavOptions.Builder()
            .setLaunchSingleTop(true)
            .setEnterAnim(NavigationUiR.anim.nav_default_enter_anim)
            .setExitAnim(NavigationUiR.anim.nav_default_exit_anim)
            .setPopEnterAnim(NavigationUiR.anim.nav_default_pop_enter_anim)
            .setPopExitAnim(NavigationUiR.anim.nav_default_pop_exit_anim)
            .build(),
    )
}

fun Context.bringMainActivityToFront() {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    // A task matches only when its base intent names TabbarMainActivity by fully qualified class
    // name; a null component never matches. Because apply returns the non-null task, the run
    // branch below runs only when no task matched.
    activityManager.appTasks.firstOrNull {
        (it.taskInfo.baseIntent.component?.className == TabbarMainActivity::class.qualifiedName)
    }?.apply {
        this.moveToFront()
    } ?: run {
        // FLAG_ACTIVITY_NEW_DOCUMENT is set so the activity can be started from a non-activity
        // Context and opens as its own task.
        startActivity(Intent(this, TabbarMainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        })
    }
}

/**
 * The branches are tried in order. TabbarMainActivity always wins, even with hostOnly set. The
 * reader branch needs hostOnly false. Everything else, including a Context with no activity at
 * all, falls through to HostActivity with the given fragment class.
 */
private fun navigateToDestination(
    context: Context,
    @IdRes id: Int,
    destination: KClass<out Fragment>,
    bundle: Bundle? = null,
    hostOnly: Boolean = false,
    navigatorExtras: Navigator.Extras? = null,
) {
    // Stays null when the Context has no activity behind it; the when then reaches the
    // HostActivity branch.
    val activity = context.findAppCompatActivity()

    when {
        activity is TabbarMainActivity -> {
            activity.navController.navigate(
                id,
                bundle,
                when (navigatorExtras) {
                    // Custom enter and exit animations are used only when no navigator extras are
                    // given. With extras, for example a shared element, NavOptions is null and the
                    // transition is left to the extras.
                    null -> NavOptions.Builder()
                        .setEnterAnim(R.anim.enter_anim)
                        .setExitAnim(R.anim.exit_anim)
                        .build()

                    else -> null
                },
                navigatorExtras,
            )
        }

        // From the reader, go back to the main activity through a deep link
        !hostOnly && (activity is ReaderActivity || activity is ReaderFeedActivity || activity is ReaderTocActivity) -> {
            // send() fires the intent built by createDeepLinkPendingIntent, so the screen opens on
            // the nav_main graph in TabbarMainActivity with the same id and arguments.
            context.createDeepLinkPendingIntent(id, bundle).send()
        }

        else -> {
            // Reached from any other activity, from a null activity, and from reader activities
            // when hostOnly is true.
            HostActivity.start(context, destination, bundle)
        }
    }
}

fun Context.openNotifications() {
    navigateToDestination(this, R.id.notificationsFragment, NotificationsFragment::class)
}

fun Context.openPaymentSettings() {
    navigateToDestination(this, R.id.paymentSettingsFragment, PaymentSettingsFragment::class)
}

fun Context.openPostToFeed(feedType: FeedType, feedItemId: String? = null) {
    val args = Bundle().also { bundle ->
        bundle.feedType = feedType
        bundle.feedItemId = feedItemId
    }

    navigateToDestination(this, R.id.postToFeedFragment, PostToFeedFragment::class, args)
}

/**
 * readingContext has no default value, so callers must pass it explicitly, even when it is null.
 */
fun Context.openQuote(
    from: QuoteFragment.QuoteMode,
    quoteId: String? = null,
    quoteRef: QuoteRef? = null,
    annotationId: String? = null,
    readingContext: ReadingContext?,
    initialTab: QuoteFragment.QuoteTab? = null,
    userReport: UserReport? = null,
) {
    val args = Bundle().also { bundle ->
        bundle.quoteFrom = from
        bundle.quoteId = quoteId
        bundle.quoteRef = quoteRef
        bundle.annotationId = annotationId
        bundle.readingContext = readingContext
        bundle.initialQuoteTab = initialTab
        bundle.userReport = userReport
    }

    // hostOnly = true keeps a quote opened from a reader activity in HostActivity instead of
    // sending it through a deep link into the main activity.
    navigateToDestination(this, R.id.quoteFragment, QuoteFragment::class, args, hostOnly = true)
}

fun Context.openReadAloud(
    readAloudId: String,
    readingContext: ReadingContext?,
    autoPlay: Boolean = false,
) {
    navigateToDestination(this, R.id.readAloudFragment, ReadAloudFragment::class, ReadAloudFragment.createArguments(readAloudId, readingContext, autoPlay))
}

fun Context.openSchool(schoolId: String, tab: SchoolFragment.TabType? = null) {
    val args = Bundle().also { bundle ->
        bundle.schoolId = schoolId
        bundle.initialSchoolTab = tab
    }

    navigateToDestination(this, R.id.schoolFragment, SchoolFragment::class, args)
}

fun Context.openSearch(searchTab: SearchFragment.SearchTab? = null) {
    // The event is logged before any lookup, so it is recorded even when no main nav controller
    // exists and no navigation follows.
    inject<AnalyticsTracker>().logEvent("Open Search")

    val activity = findAppCompatActivity()
    // The search view is looked up only inside the app bar layout, so a search view placed
    // elsewhere is ignored. The result is null when either view is missing.
    val searchView = activity
        ?.findViewById<View>(R.id.appBarLayout)
        ?.findViewById<View>(R.id.searchView)

    // Shared element transition on the search view when it is on screen
    val navigatorExtras = when {
        // Pairs the on-screen view with the transition name "searchView" for
        // FragmentNavigatorExtras.
        activity != null && searchView != null -> FragmentNavigatorExtras(searchView to "searchView")
        else -> null
    }

    // Unlike navigateToDestination, this has no HostActivity or deep-link fallback: search opens
    // only when the activity has a main nav host. It passes no NavOptions, so the default
    // animations apply.
    findAppCompatActivity()?.mainNavController?.let { navController ->
        val args = Bundle().also { bundle ->
            bundle.searchTabType = searchTab
        }

        navController.navigate(R.id.searchFragment, args, null, navigatorExtras)
    }
}

/**
 * Every argument is optional, including userId, so a Bundle may carry only nulls; the shelf screen
 * must handle that combination.
 */
fun Context.openShelf(userId: String?, slug: Shelf.Slug? = null, shelfId: String? = null) {
    val args = Bundle().also { bundle ->
        bundle.userId = userId
        bundle.slug = slug
        bundle.shelfId = shelfId
    }

    navigateToDestination(this, R.id.shelfFragment, ShelfFragment::class, args)
}

fun Context.openThirdPartySoftware() {
    navigateToDestination(this, R.id.thirdPartySoftwareFragment, ThirdPartySoftwareFragment::class)
}

fun Context.openUser(userId: String, tab: UserFragment.UserTab? = null) {
    val args = Bundle().also { bundle ->
        bundle.userId = userId
        bundle.initialUserTab = tab
    }

    navigateToDestination(this, R.id.userFragment, UserFragment::class, args)
}

fun Context.openUserPurchaseList(userId: String) {
    val args = Bundle().also { bundle ->
        bundle.userId = userId
    }

    navigateToDestination(this, R.id.userPurchaseListFragment, UserPurchaseListFragment::class, args)
}

fun Context.openGroupMembers(groupId: String, tab: GroupMembersFragment.GroupMembersTab? = null) {
    val args = Bundle().also { bundle ->
        bundle.groupId = groupId
        bundle.initialGroupMembersTab = tab
    }

    navigateToDestination(this, R.id.groupMembersFragment, GroupMembersFragment::class, args)
}

/**
 * showCancel defaults to true; callers pass false to build the dialog without a cancel choice.
 */
fun Context.openAddPaymentCard(showCancel: Boolean = true) {
    navigateOrShowDialog(
        this,
        R.id.addPaymentCardDialogFragment,
        AddPaymentCardDialogFragment::class,
        AddPaymentCardDialogFragment.createArguments(showCancel),
    )
}

fun Context.createDeepLinkPendingIntent(@IdRes resId: Int, args: Bundle? = null): PendingIntent {
    // Builds a PendingIntent that launches TabbarMainActivity on the nav_main graph, positioned at
    // resId with args attached. navigateToDestination uses it to leave the reader activities.
    return NavDeepLinkBuilder(this)
        .setGraph(R.navigation.nav_main)
        .setComponentName(TabbarMainActivity::class.java)
        .setDestination(resId)
        .setArguments(args)
        .createPendingIntent()
}

fun Context.openAdminSearch(mode: AdminSearchDialogFragment.Mode) {
    navigateOrShowDialog(
        this,
        R.id.adminSearchDialogFragment,
        AdminSearchDialogFragment::class,
        AdminSearchDialogFragment.newArguments(mode),
    )
}

/**
 * Only the post-to-feed and search destinations hide the bottom bar; every other id, including
 * ones this code doesn't know, shows it.
 */
val NavDestination.hasBottomNavigationView: Boolean
    get() = when (id) {
        R.id.postToFeedFragment,
        R.id.searchFragment,
            -> false

        else -> true
    }

fun Context.openDownloadPurchaseInvoice(purchaseId: String) {
    navigateOrShowDialog(
        this,
        R.id.downloadPurchaseInvoiceDialogFragment,
        DownloadPurchaseInvoiceDialogFragment::class,
        DownloadPurchaseInvoiceDialogFragment.createArguments(purchaseId),
    )
}

/**
 * Navigation's findNavController throws IllegalArgumentException when no view with the given id
 * exists, and IllegalStateException when that view has no NavController. Both cases become null
 * here, so callers can use safe calls in activities without a main nav host.
 */
val Activity.mainNavController: NavController?
    get() = try {
        findNavControllerById(R.id.mainNavHostFragment)
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: IllegalStateException) {
        null
    }

fun Context.openReactionsPicker(reactionTarget: ReactionTarget) {
    navigateOrShowDialog(
        this,
        R.id.reactionsPickerBottomSheetDialogFragment,
        ReactionsPickerBottomSheetDialogFragment::class,
        Bundle().also { it.reactionTarget = reactionTarget },
    )
}

/**
 * This is the throwing form of the lookup. navigateToDestination and navigateOrShowDialog use it
 * only after checking for TabbarMainActivity; openBookstoreTarget and openSearch do not rely on
 * that check.
 */
val Activity.navController: NavController
    get() = findNavControllerById(R.id.mainNavHostFragment)

/**
 * Keeps only the simple class name, e.g. "com.garvira.android.features.book.BookFragment" becomes
 * "BookFragment". Non-fragment destinations fall back to their toString.
 */
val NavDestination.screenName: String
    get() = when (this) {
        is FragmentNavigator.Destination -> className.split('.').last()
        else -> this.toString()
    }

fun Context.openReadAloudDiscover() {
    navigateOrShowDialog(this, R.id.readAloudDiscoverDialogFragment, ReadAloudDiscoverDialogFragment::class)
}

fun Context.openRedeemMediumEmployee(formId: String, price: Price.Store.MediumEmployee) {
    navigateOrShowDialog(
        this,
        R.id.redeemMediumEmployeeDialogFragment,
        RedeemMediumEmployeeDialogFragment::class,
        RedeemMediumEmployeeDialogFragment.createArguments(formId, price),
    )
}

/**
 * Mirrors the bottom bar rule, so the mini player is hidden on exactly the post-to-feed and search
 * destinations.
 */
val NavDestination.shouldShowMiniPlayer: Boolean
    get() = hasBottomNavigationView

fun Context.openRedeemPublisherCredits(formId: String, price: Price.Store.PublisherCredits) {
    navigateOrShowDialog(
        this,
        R.id.redeemPublisherCreditsDialogFragment,
        RedeemPublisherCreditsDialogFragment::class,
        RedeemPublisherCreditsDialogFragment.createArguments(formId, price),
    )
}

/**
 * Unlike bringMainActivityToFront, nothing is started when no ReaderActivity task exists. The call
 * simply does nothing, and the null from the else branch is discarded.
 */
fun Context.bringReaderToFront() {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    activityManager.appTasks.firstOrNull {
        (it.taskInfo.baseIntent.component?.className == ReaderActivity::class.qualifiedName)
    }?.let { appTask ->
        // numActivities is only available from API 23; skip tasks left without activities
        when {
            // Below API 23 the first test short-circuits, so numActivities is never read there.
            // From 23 on, a matching task with zero activities is left in the background.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M || appTask.taskInfo.numActivities >= 1 -> {
                appTask.moveToFront()
            }

            else -> null
        }
    }
}

fun Context.openRedeemSimonSchuster(formId: String, price: Price.Store.SimonSchuster) {
    navigateOrShowDialog(
        this,
        R.id.redeemSimonSchusterDialogFragment,
        RedeemSimonSchusterDialogFragment::class,
        RedeemSimonSchusterDialogFragment.createArguments(formId, price),
    )
}

fun Context.openAccountSettings() {
    navigateToDestination(this, R.id.accountSettingsFragment, AccountSettingsFragment::class)
}

fun Context.openRequestForm(formId: String) {
    navigateOrShowDialog(this, R.id.requestFormDialogFragment, RequestFormDialogFragment::class, RequestFormDialogFragment.createArguments(formId))
}

fun Context.openAppSettings() {
    navigateToDestination(this, R.id.appSettingsFragment, AppSettingsFragment::class)
}

fun Context.openSetPassword(token: String? = null) {
    navigateOrShowDialog(this, R.id.setPasswordDialogFragment, SetPasswordDialogFragment::class, SetPasswordDialogFragment.createArguments(token))
}

fun Context.openAuthor(authorId: String, tab: AuthorFragment.TabType? = null) {
    val args = Bundle().also { bundle ->
        bundle.authorId = authorId
        bundle.initialAuthorTab = tab
    }

    navigateToDestination(this, R.id.authorFragment, AuthorFragment::class, args)
}

fun Context.openTeacherBuyBookCallout(formId: String, courseId: String) {
    navigateOrShowDialog(
        this,
        R.id.teacherBuyBookCalloutFragment,
        TeacherBuyBookCalloutDialogFragment::class,
        TeacherBuyBookCalloutDialogFragment.createArguments(formId, courseId),
    )
}

/**
 * Logs an analytics event before navigating. The event's map gets a "tab" entry only when tab is
 * non-null, and the form's metadata only when the store already holds that form. For example, a
 * null tab and an uncached form log an empty map.
 */
fun Context.openBook(formId: String, tab: BookFragment.Tab? = null, extras: Navigator.Extras? = null, referrer: String? = null) {
    with(inject<AnalyticsTracker>()) {
        logEvent(
            "Open Book Page",
            mutableMapOf<String, Any?>().also { map ->
                tab?.let { valueNotNull -> map["tab"] = valueNotNull.trackingName }
                // Reads the current AppState snapshot once; later changes to the store are not
                // reflected in this event.
                inject<StoreType<AppState>>().state.forms.objects[formId]?.let { formNotNull -> map.putAll(formNotNull.formMetadata) }
            },
        )
    }

    // Extras pass through as navigatorExtras, so a caller that supplies a shared element also
    // gives up the custom enter and exit animations in TabbarMainActivity.
    navigateToDestination(
        this,
        R.id.bookFragment,
        BookFragment::class,
        BookFragment.createArguments(formId, tab, referrer),
        navigatorExtras = extras,
    )
}

fun Toolbar.setToolbarBackNavigation(fragment: Fragment) {
    // fragment.activity is read at click time, not when the listener is set. In the main activity,
    // back navigates up the fragment's nav controller; in other activities it finishes the
    // activity. With no activity attached, a click does nothing.
    this.setNavigationOnClickListener { view ->
        when (fragment.activity) {
            is TabbarMainActivity -> fragment.findFragmentNavController().navigateUp()
            else -> fragment.activity?.finish()
        }
    }
}

fun Context.openBookReview(bookId: String, formId: String) {
    val args = Bundle().also {
        it.bookId = bookId
        it.formId = formId
    }

    navigateToDestination(this, R.id.bookReviewFragment, BookReviewFragment::class, args)
}

fun Fragment.sendFeedbackEmail(subject: String? = null, text: String? = null) {
    startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).also {
                // The message/rfc822 type narrows the chooser toward email apps. The single
                // recipient is the contact email from the current auth state.
                it.type = "message/rfc822"
                it.putExtra(Intent.EXTRA_EMAIL, arrayOf(inject<StoreType<AppState>>().state.auth.contactEmail))
                // Subject and body are attached only when given, so a call with no arguments sends
                // just the recipient.
                subject?.let { s -> it.putExtra(Intent.EXTRA_SUBJECT, s) }
                text?.let { t -> it.putExtra(Intent.EXTRA_TEXT, t) }
            },
            getString(R.string.contact_us),
        ),
    )
}

fun Context.openBookstoreTarget(target: BookstoreTarget) {
    // Without an activity the target is ignored entirely, including the Author and Form cases that
    // would not need it.
    val activity = findAppCompatActivity() ?: return

    when (target) {
        is BookstoreTarget.Author -> openAuthor(target.authorId)
        is BookstoreTarget.Form -> openBook(target.formId)
        is BookstoreTarget.Href -> activity.navController.navigate(
            R.id.bookstoreFragment,
            Bundle().also { it.href = target.href },
        )

        is BookstoreTarget.Store -> activity.navController.navigate(
            R.id.bookstoreFragment,
            Bundle().also { it.storeRef = StoreRef.Id(target.storeId) },
        )

        is BookstoreTarget.StoreSlug -> activity.navController.navigate(
            R.id.bookstoreFragment,
            Bundle().also { it.storeRef = StoreRef.Slug(target.storeSlug) },
        )

        is BookstoreTarget.Unknown -> {}
    }
}

fun Context.openCourse(courseId: String, tab: CourseFragment.Tab? = null) {
    navigateToDestination(
        this,
        R.id.courseFragment,
        CourseFragment::class,
        CourseFragment.createArgs(courseId, tab),
    )
}

/**
 * Dialog counterpart of navigateToDestination. It has no deep-link branch, and with no activity it
 * does nothing at all, because the when has no else.
 */
private fun navigateOrShowDialog(
    context: Context,
    @IdRes id: Int,
    destination: KClass<out DialogFragment>,
    bundle: Bundle? = null,
) {
    val activity = context.findAppCompatActivity()

    when {
        activity is TabbarMainActivity -> {
            // Inside the main activity the dialog is a nav graph destination, so the NavController
            // owns showing and dismissing it.
            activity.navController.navigate(id, bundle)
        }

        // Outside the main activity, instantiate the dialog and show it directly
        activity != null -> {
            // call() passes no arguments, so this works only when the primary constructor needs
            // none; a class without a primary constructor yields null and no dialog is shown.
            // Arguments are set before show so the fragment can read them, and the fragment is
            // added without a tag.
            destination.primaryConstructor?.call()?.let { dialogFragment ->
                dialogFragment.arguments = bundle
                dialogFragment.show(activity.supportFragmentManager, null)
            }
        }
    }
}

fun Context.openCourseSelector(formId: String) {
    val args = Bundle().also { bundle ->
        bundle.formId = formId
    }

    navigateToDestination(this, R.id.courseSelectorFragment, CourseSelectorFragment::class, args)
}

fun Context.openWebSearch(query: String) {
    val intent = Intent(Intent.ACTION_WEB_SEARCH)
        .putExtra(SearchManager.QUERY, query)

    // The activity is started only when something can handle web search, so devices without a
    // handler do nothing instead of throwing ActivityNotFoundException.
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
    }
}

/**
 * With no arguments, this opens the create mode with null school and course ids.
 */
fun Context.openCreateClassroom(mode: CreateClassroomFragment.Mode = CreateClassroomFragment.Mode.Create, schoolId: String? = null, courseId: String? = null) {
    val args = Bundle().also { bundle ->
        bundle.createClassroomMode = mode
        bundle.schoolId = schoolId
        bundle.courseId = courseId
    }

    navigateToDestination(this, R.id.createClassroomFragment, CreateClassroomFragment::class, args)
}

fun Context.openDownloadedBooks() {
    navigateToDestination(this, R.id.downloadedBooksFragment, DownloadedBooksFragment::class)
}

/**
 * A non-null report is carried to the feed item screen in the same userReport key that openQuote
 * uses.
 */
fun Context.openFeedItem(feedItemId: String, report: UserReport? = null) {
    val args = Bundle().also { bundle ->
        bundle.feedItemId = feedItemId
        bundle.userReport = report
    }

    navigateToDestination(this, R.id.feedItemFragment, FeedItemFragment::class, args)
}

fun Context.openGeneralAccountSettings() {
    navigateToDestination(this, R.id.generalAccountSettingsFragment, GeneralAccountSettingsFragment::class)
}
