/*
 * Getter and setter functions over the Bundle argument properties. Getters take a nullable bundle,
 * so a fragment's possibly-null arguments can be passed straight in. A null bundle reads as null,
 * or as false and 0f for the two primitive values. Setters need a real bundle and write through
 * the same property, so whatever a setter stores reads back through its matching getter. The last
 * block repeats some pairs as plain functions taking the bundle first. Their JVM names end in Of
 * because their signatures would otherwise clash with the extensions.
 */
package com.garvira.android.extensions

import android.os.Bundle
import analytics.StoreItemType
import com.garvira.android.features.author.AuthorFragment
import com.garvira.android.features.book.BookFragment
import com.garvira.android.features.courses.CourseFragment
import com.garvira.android.features.courses.CreateClassroomFragment
import com.garvira.android.features.group.activities.GroupMembersFragment
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.schools.SchoolFragment
import com.garvira.android.features.search.SearchFragment
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.states.StoreRef
import com.garvira.android.models.AccountType
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.FeedType
import com.garvira.android.models.PostingContext
import com.garvira.android.models.Price
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserReport

/*
 * The argument properties of BundleExtensionsKt.kt in the accessor form their callers use:
 * bundle.getFormId(), bundle.setFormId(id), and getFormId(bundle) / setFormId(bundle, id).
 */
fun Bundle?.getAnnotationId(): String? = this?.annotationId
/**
 * A null argument is handed to the property like any other value, not skipped.
 */
fun Bundle.setAnnotationId(annotationId: String?) { this.annotationId = annotationId }
/**
 * Read-only here: no setter for the author id is declared alongside it.
 */
fun Bundle?.getAuthorId(): String? = this?.authorId
/**
 * A null bundle reads as false, so a missing bundle and a stored false look the same to callers.
 */
fun Bundle?.getAutoPlay(): Boolean = this?.autoPlay ?: false
/**
 * Setters take a non-null Bundle, so a caller holding nullable arguments must create or check the
 * bundle first.
 */
fun Bundle.setAutoPlay(autoPlay: Boolean) { this.autoPlay = autoPlay }
fun Bundle?.getBookId(): String? = this?.bookId
fun Bundle.setBookId(bookId: String?) { this.bookId = bookId }
fun Bundle?.getCourseId(): String? = this?.courseId
fun Bundle.setCourseId(courseId: String?) { this.courseId = courseId }
/**
 * Read-only here, like the feed item id, the href and several of the initial-tab getters below.
 */
fun Bundle?.getCreateClassroomMode(): CreateClassroomFragment.Mode? = this?.createClassroomMode
fun Bundle?.getFeedItemId(): String? = this?.feedItemId
fun Bundle?.getFormId(): String? = this?.formId
fun Bundle.setFormId(formId: String?) { this.formId = formId }
fun Bundle?.getGroupId(): String? = this?.groupId
fun Bundle.setGroupId(groupId: String?) { this.groupId = groupId }
fun Bundle?.getHref(): String? = this?.href
fun Bundle?.getInitialAuthorTab(): AuthorFragment.TabType? = this?.initialAuthorTab
fun Bundle.setInitialAuthorTab(initialAuthorTab: AuthorFragment.TabType?) { this.initialAuthorTab = initialAuthorTab }
fun Bundle?.getInitialBookTab(): BookFragment.Tab? = this?.initialBookTab
fun Bundle.setInitialBookTab(initialBookTab: BookFragment.Tab?) { this.initialBookTab = initialBookTab }
fun Bundle?.getInitialCourseTab(): CourseFragment.Tab? = this?.initialCourseTab
fun Bundle.setInitialCourseTab(initialCourseTab: CourseFragment.Tab?) { this.initialCourseTab = initialCourseTab }
fun Bundle?.getInitialGroupMembersTab(): GroupMembersFragment.GroupMembersTab? = this?.initialGroupMembersTab
fun Bundle?.getInitialQuoteTab(): QuoteFragment.QuoteTab? = this?.initialQuoteTab
fun Bundle?.getInitialSchoolTab(): SchoolFragment.TabType? = this?.initialSchoolTab
fun Bundle.setInitialSchoolTab(initialSchoolTab: SchoolFragment.TabType?) { this.initialSchoolTab = initialSchoolTab }
fun Bundle?.getInitialUserTab(): UserFragment.UserTab? = this?.initialUserTab
/**
 * A null bundle reads as 0f, the same as a position stored as zero.
 */
fun Bundle?.getPosition(): Float = this?.position ?: 0f
fun Bundle.setPosition(position: Float) { this.position = position }
fun Bundle?.getQuoteFrom(): QuoteFragment.QuoteMode? = this?.quoteFrom
fun Bundle?.getQuoteId(): String? = this?.quoteId
fun Bundle.setQuoteId(quoteId: String?) { this.quoteId = quoteId }
fun Bundle?.getQuoteRef(): QuoteRef? = this?.quoteRef
fun Bundle.setQuoteRef(quoteRef: QuoteRef?) { this.quoteRef = quoteRef }
fun Bundle?.getReadAloudId(): String? = this?.readAloudId
fun Bundle.setReadAloudId(readAloudId: String?) { this.readAloudId = readAloudId }
fun Bundle?.getReadAloudReplyId(): String? = this?.readAloudReplyId
fun Bundle.setReadAloudReplyId(readAloudReplyId: String?) { this.readAloudReplyId = readAloudReplyId }
fun Bundle?.getReadingContext(): ReadingContext? = this?.readingContext
fun Bundle.setReadingContext(readingContext: ReadingContext?) { this.readingContext = readingContext }
fun Bundle?.getSchoolId(): String? = this?.schoolId
fun Bundle.setSchoolId(schoolId: String?) { this.schoolId = schoolId }
fun Bundle?.getSearchTabType(): SearchFragment.SearchTab? = this?.searchTabType
fun Bundle?.getSegmentationId(): String? = this?.segmentationId
fun Bundle.setSegmentationId(segmentationId: String?) { this.segmentationId = segmentationId }
fun Bundle?.getSessionId(): String? = this?.sessionId
fun Bundle.setSessionId(sessionId: String?) { this.sessionId = sessionId }
fun Bundle?.getSharedImageUrl(): String? = this?.sharedImageUrl
fun Bundle.setSharedImageUrl(sharedImageUrl: String?) { this.sharedImageUrl = sharedImageUrl }
fun Bundle?.getShelfId(): String? = this?.shelfId
fun Bundle.setShelfId(shelfId: String?) { this.shelfId = shelfId }
fun Bundle?.getSlug(): Shelf.Slug? = this?.slug
/**
 * Built with apply, so unlike most setters here it returns the bundle and can be chained, e.g.
 * Bundle().setSlug(slug).setUserId(id).
 */
fun Bundle.setSlug(slug: Shelf.Slug?) = apply { this.slug = slug }
fun Bundle?.getStartSentenceId(): Int? = this?.startSentenceId
fun Bundle.setStartSentenceId(startSentenceId: Int?) { this.startSentenceId = startSentenceId }
fun Bundle?.getStoreId(): String? = this?.storeId
fun Bundle.setStoreId(storeId: String?) { this.storeId = storeId }
fun Bundle?.getAccountType(): AccountType? = this?.accountType
fun Bundle.setAccountType(accountType: AccountType?) { this.accountType = accountType }
fun Bundle?.getAddBookToShelfSource(): StoreItemType? = this?.addBookToShelfSource
fun Bundle.setAddBookToShelfSource(addBookToShelfSource: StoreItemType?) { this.addBookToShelfSource = addBookToShelfSource }
/**
 * Read-only here and typed to the Dictionary subtype of DictionaryKey; the translation key getter
 * below uses the Translation subtype.
 */
fun Bundle?.getDictionaryKey(): DictionaryKey.Dictionary? = this?.dictionaryKey
fun Bundle?.getFeedType(): FeedType? = this?.feedType
fun Bundle.setFeedType(feedType: FeedType?) { this.feedType = feedType }
fun Bundle?.getStorePrice(): Price.Store? = this?.storePrice
fun Bundle.setStorePrice(storePrice: Price.Store?) { this.storePrice = storePrice }
fun Bundle?.getReactionTarget(): ReactionTarget? = this?.reactionTarget
fun Bundle.setReactionTarget(reactionTarget: ReactionTarget?) { this.reactionTarget = reactionTarget }
fun Bundle?.getReadingActivitySource(): ReadingActivitySource? = this?.readingActivitySource
fun Bundle.setReadingActivitySource(readingActivitySource: ReadingActivitySource?) { this.readingActivitySource = readingActivitySource }
fun Bundle?.getReaderPosition(): ReaderPosition? = this?.readerPosition
fun Bundle.setReaderPosition(readerPosition: ReaderPosition?) { this.readerPosition = readerPosition }
fun Bundle?.getStoreRef(): StoreRef? = this?.storeRef
fun Bundle.setStoreRef(storeRef: StoreRef?) { this.storeRef = storeRef }
fun Bundle?.getTranslationKey(): DictionaryKey.Translation? = this?.translationKey
fun Bundle?.getUserId(): String? = this?.userId
/**
 * Also returns the bundle through apply; the other setters return Unit.
 */
fun Bundle.setUserId(userId: String?) = apply { this.userId = userId }
fun Bundle?.getUserReport(): UserReport? = this?.userReport
fun Bundle.setUserReport(userReport: UserReport?) { this.userReport = userReport }

/**
 * The extension Bundle?.getFormId() compiles to a static getFormId(Bundle), the same JVM signature
 * as this function, so this one gets another JVM name. Kotlin callers still write
 * getFormId(bundle). Its bundle is non-null, unlike the extension's receiver.
 */
@JvmName("getFormIdOf")
fun getFormId(bundle: Bundle): String? = bundle.formId
/**
 * Renamed for the same reason: the setFormId extension already compiles to setFormId(Bundle,
 * String).
 */
@JvmName("setFormIdOf")
fun setFormId(bundle: Bundle, formId: String?) { bundle.formId = formId }
/**
 * Same renaming as getFormIdOf; both forms read the same readingContext property.
 */
@JvmName("getReadingContextOf")
fun getReadingContext(bundle: Bundle): ReadingContext? = bundle.readingContext
@JvmName("setReadingContextOf")
fun setReadingContext(bundle: Bundle, readingContext: ReadingContext?) { bundle.readingContext = readingContext }
/**
 * Kotlin sees two overloads of getReaderPosition; only the extension accepts a nullable bundle.
 */
@JvmName("getReaderPositionOf")
fun getReaderPosition(bundle: Bundle): ReaderPosition? = bundle.readerPosition
@JvmName("setReaderPositionOf")
fun setReaderPosition(bundle: Bundle, readerPosition: ReaderPosition?) { bundle.readerPosition = readerPosition }
/**
 * Returns Unit, unlike the setUserId extension, which returns the bundle for chaining.
 */
@JvmName("setUserIdOf")
fun setUserId(bundle: Bundle, userId: String?) { bundle.userId = userId }
/**
 * Only the setter has a plain form for the account type; reads go through the getAccountType
 * extension.
 */
@JvmName("setAccountTypeOf")
fun setAccountType(bundle: Bundle, accountType: AccountType?) { bundle.accountType = accountType }
/**
 * The course id is the last pair with plain forms; every other property here is reached only
 * through its extensions.
 */
@JvmName("getCourseIdOf")
fun getCourseId(bundle: Bundle): String? = bundle.courseId
@JvmName("setCourseIdOf")
fun setCourseId(bundle: Bundle, courseId: String?) { bundle.courseId = courseId }
