/*
 * Navigation shorthands: each forwards to one screen-opening function under another name or call
 * form, and only navigateBack adds logic. Several names lead to the same screen. For example,
 * openBookProfile and openForm both open the book screen, and openPost and openFeedItemComments
 * both open the feed item.
 */
package com.garvira.android.extensions

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.navigation.NavDestination
import androidx.navigation.Navigator
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.models.BookstoreTarget
import com.garvira.android.models.FeedType
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext

/*
 * The screens of ContextNavigation.kt under the names and call forms their callers use.
 */
fun Context.openUserProfile(userId: String) = openUser(userId)

fun Context.openAuthorProfile(authorId: String) = openAuthor(authorId)

fun Context.openBookProfile(formId: String) = openBook(formId)

fun Context.openForm(formId: String) = openBook(formId)

fun Context.openFormDetail(formId: String, extras: Navigator.Extras? = null, imageUrl: String? = null) =
    openBook(formId, extras = extras)

fun Context.openBookDetail(formId: String, navigatorExtras: Navigator.Extras? = null, imageUrl: String? = null) =
    openBook(formId, extras = navigatorExtras)

fun Context.openGroup(groupId: String) = openGroupFragment(groupId)

fun Context.openPost(feedItemId: String) = openFeedItem(feedItemId)

fun Context.openFeedItemComments(feedItemId: String) = openFeedItem(feedItemId)

fun Context.openHomeTab(homeTab: HomeTab) = navigateToHomeTab(homeTab)

fun Context.openPasswordSettings() = openSetPassword()

/**
 * The school id is passed by name, so a null id reaches openCreateClassroom as given.
 */
fun Context.openSchoolCreateClassroom(schoolId: String?) = openCreateClassroom(schoolId = schoolId)

fun Context.openReadAloudComments(readAloudId: String, readingContext: ReadingContext?) = openReadAloud(readAloudId, readingContext)

/**
 * Only readingContext has no default, so callers must state it even when it is null.
 */
fun Context.openQuoteScreen(
    quoteMode: QuoteFragment.QuoteMode,
    quoteRef: QuoteRef? = null,
    readingContext: ReadingContext?,
    initialTab: QuoteFragment.QuoteTab? = null,
) = openQuote(quoteMode, quoteRef = quoteRef, readingContext = readingContext, initialTab = initialTab)

fun NavDestination.getScreenName(): String = screenName

fun Fragment.contactUs() = sendFeedbackEmail()

// The same screens called with the context as first argument.
fun openUser(context: Context, userId: String) = context.openUser(userId)

fun openAuthor(context: Context, authorId: String) = context.openAuthor(authorId)

fun openBook(context: Context, formId: String) = context.openBook(formId)

/**
 * Renamed on the JVM because the Context.openGroup extension above compiles to openGroup(Context,
 * String).
 */
@JvmName("openGroupOf") fun openGroup(context: Context, groupId: String) = context.openGroupFragment(groupId)

/**
 * A second name for the same group screen as openGroup.
 */
fun openReadingGroup(context: Context, groupId: String) = context.openGroupFragment(groupId)

/**
 * context.openSchool resolves to the Context extension, not back to this function, which has no
 * receiver form.
 */
fun openSchool(context: Context, schoolId: String) = context.openSchool(schoolId)

fun openPostToFeed(context: Context, feedType: FeedType, feedItemId: String?) = context.openPostToFeed(feedType, feedItemId)

fun openReactionsPicker(context: Context, reactionTarget: ReactionTarget) = context.openReactionsPicker(reactionTarget)

fun openBookReview(context: Context, bookId: String, formId: String) = context.openBookReview(bookId, formId)

fun openBookstoreTarget(context: Context, target: BookstoreTarget) = context.openBookstoreTarget(target)

fun openAppSettings(context: Context) = context.openAppSettings()

fun openAddCardForm(context: Context) = context.openAddPaymentCard()

/**
 * Here too the call goes to the Context extension, not back to this function.
 */
fun navigateToHomeTab(context: Context, homeTab: HomeTab) = context.navigateToHomeTab(homeTab)

/**
 * Reads the activity's navController property, while findMainNavController below reads
 * mainNavController instead.
 */
fun findNavController(activity: android.app.Activity) = activity.navController

fun android.app.Activity.findMainNavController() = mainNavController

/** Pops this fragment's destination, or closes its activity when nothing is left to pop. */
fun Fragment.navigateBack() {
    // popBackStack returns false when nothing could be popped. activity is null once the fragment
    // is detached, so nothing happens then. findNavController throws when the fragment is outside
    // a navigation host.
    if (!androidx.navigation.fragment.NavHostFragment.findNavController(this).popBackStack()) activity?.finish()
}
