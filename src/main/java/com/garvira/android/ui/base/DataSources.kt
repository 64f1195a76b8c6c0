/*
 * Builds paging sources for lists kept in the app's flux state, and exposes them through one
 * object of functions that each construct and return a new factory for the given owner and keys.
 * Every nested PagedDataSourceFactory passes its lifecycle owner, the localOnly flag it is given
 * and its key into a nested PagedDataSource. That data source's selectData reads a page of ids or
 * records plus a total out of AppState, and its fetchPage dispatches a request action to the store
 * for an offset and limit. fetchPage returns nothing, so the rows it asks for can only surface
 * through the state that selectData reads. The one plain DataSource.Factory works from a coroutine
 * scope instead, and hands back a request action, or null, to BaseRequestDataSource.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import androidx.paging.DataSource
import app.core.AppComponent
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.flux.requests.AdminRequests
import com.garvira.android.flux.requests.BooksRequests
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.requests.RequestAction
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.SearchRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.Bookmark
import com.garvira.android.models.Course
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.FeedType
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.GrantableCourse
import com.garvira.android.models.Group
import com.garvira.android.models.PurchaseItem
import com.garvira.android.models.ReadAloudSortKey
import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingActivityParams
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Request
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserSearchResult
import kotlinx.coroutines.CoroutineScope
import kotlin.text.isBlank

/**
 * Holds no state of its own: the nested classes keep their keys in constructor fields and read
 * everything else from the store when called.
 */
object DataSources : AppComponent {

    // Callers that reach the facade through its instance.
    val instance: DataSources get() = this

    /**
     * Factory for the paged replies of one read-aloud; the read-aloud id is the only key, so two
     * factories with the same id read the same state entry.
     */
    class ReadAloudRepliesSource(
        private val owner: LifecycleOwner,
        private val readAloudId: String
    ) : PagedDataSourceFactory<String>() {
        /**
         * Builds a fresh data source on each call, passing localOnly through unchanged and reusing
         * this factory's owner and id.
         */
        override fun createDataSource(localOnly: Boolean) = ReadAloudRepliesBoundary(
            owner, localOnly, readAloudId
        )

        class ReadAloudRepliesBoundary(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val readAloudId: String
        ) : PagedDataSource<String>(owner, localOnly) {
            // Looks up replies by read-aloud id; when no entry exists yet, both items and
            // totalCount are null, so the Page carries nulls rather than an empty list.
            override fun selectData(state: AppState) = state.readAlouds.repliesForReadAloud[readAloudId].let { data ->
                Page(data?.items, data?.totalCount)
            }

            override fun fetchPage(offset: Int, limit: Int) {
                // This request takes offset before limit, e.g. fetchPage(20, 10) dispatches
                // FetchRepliesForReadAloud(readAloudId, 20, 10); the author, classroom and
                // author-search requests below take limit first.
                store.dispatch(ReadAloudsRequests.FetchRepliesForReadAloud(readAloudId, offset, limit))
            }
        }
    }

    /**
     * Factory for the forms listed under one author id, producing form ids as Strings.
     */
    class AuthorFormsSource(
        private val owner: LifecycleOwner,
        private val authorId: String
    ) : PagedDataSourceFactory<String>() {
        override fun createDataSource(localOnly: Boolean) = AuthorFormsBoundary(owner, localOnly, authorId)

        class AuthorFormsBoundary(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val authorId: String
        ) : PagedDataSource<String>(owner, localOnly) {
            // Reads the author's entry twice, once for items and once for totalCount; both reads
            // use the same state argument, and a missing entry yields nulls for both.
            override fun selectData(state: AppState) = state.authors.authorForms[authorId].let {
                Page(it?.items, state.authors.authorForms[authorId]?.totalCount)
            }

            override fun fetchPage(offset: Int, limit: Int) {
                // FetchForms takes limit before offset, so fetchPage(offset = 20, limit = 10)
                // becomes FetchForms(authorId, 10, 20); swapping the positional arguments would
                // request a different window.
                store.dispatch(AuthorActions.FetchForms(authorId, limit, offset))
            }
        }
    }

    /**
     * Factory for a school's classrooms; fetchStudents is fixed at construction, so the same flag
     * goes with every page request.
     */
    class ClassroomsSource(
        private val owner: LifecycleOwner,
        private val schoolId: String,
        private val fetchStudents: Boolean
    ) : PagedDataSourceFactory<String>() {
        override fun createDataSource(localOnly: Boolean) = ClassroomsBoundary(
            owner, localOnly, schoolId, fetchStudents
        )

        class ClassroomsBoundary(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val schoolId: String,
            private val fetchStudents: Boolean
        ) : PagedDataSource<String>(owner, localOnly) {
            // Items are the stored classroom list itself, not a wrapper with items, and the total
            // comes from the separate classroomCounts map. A stored count of 12 becomes
            // RelativeCount.eq(12), while a missing count gives a null total even when classrooms
            // are present.
            override fun selectData(state: AppState) = state.schools.classrooms[schoolId].let {
                Page(it, state.schools.classroomCounts[schoolId]?.let { count -> RelativeCount.eq(count) })
            }

            override fun fetchPage(offset: Int, limit: Int) {
                // Limit precedes offset here, and fetchStudents is sent along with each page
                // request.
                store.dispatch(SchoolRequests.FetchClassrooms(schoolId, limit, offset, fetchStudents))
            }
        }
    }

    /**
     * Factory for author search results, keyed by the query string exactly as given.
     */
    class AuthorSearchSource(
        private val owner: LifecycleOwner,
        private val query: String
    ) : PagedDataSourceFactory<SearchResultItem<AuthorSearchResult>>() {
        override fun createDataSource(localOnly: Boolean) = AuthorSearchBoundary(owner, localOnly, query)

        class AuthorSearchBoundary(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val query: String
        ) : PagedDataSource<SearchResultItem<AuthorSearchResult>>(owner, localOnly) {
            // selectData does not check for a blank query; only fetchPage does, so a blank query
            // still reads whatever the state holds under that key.
            override fun selectData(state: AppState) = state.search.authors[query].let {
                Page(it?.items, state.search.authors[query]?.totalCount)
            }

            override fun fetchPage(offset: Int, limit: Int) {
                // A blank query (empty or whitespace only) dispatches nothing, so no search
                // request reaches the store for it.
                if (query.isBlank()) return
                store.dispatch(SearchRequests.Authors(query, limit, offset))
            }
        }
    }

    /**
     * Factory for one school's join requests, producing Request records rather than ids.
     */
    class JoinRequestsSource(
        private val owner: LifecycleOwner,
        private val schoolId: String
    ) : PagedDataSourceFactory<Request>() {
        override fun createDataSource(localOnly: Boolean) = JoinRequestsBoundary(owner, localOnly, schoolId)

        class JoinRequestsBoundary(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val schoolId: String
        ) : PagedDataSource<Request>(owner, localOnly) {
            // A missing school entry gives null items and a null total.
            override fun selectData(state: AppState) = state.schools.joinRequests[schoolId].let { data ->
                Page(data?.items, data?.totalCount)
            }

            override fun fetchPage(offset: Int, limit: Int) {
                // Offset precedes limit in this request.
                store.dispatch(SchoolRequests.FetchJoinRequests(schoolId, offset, limit))
            }
        }
    }

    /**
     * Factory for the review ids of one book.
     */
    class BookReviewsSource(
        private val owner: LifecycleOwner,
        private val bookId: String
    ) : PagedDataSourceFactory<String>() {
        override fun createDataSource(localOnly: Boolean) = BookReviewsBoundary(owner, localOnly, bookId)

        class BookReviewsBoundary(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val bookId: String
        ) : PagedDataSource<String>(owner, localOnly) {
            override fun selectData(state: AppState) = state.books.bookReviewIds[bookId].let {
                // As with classrooms, the list is stored bare and the total lives in reviewCounts.
                // A count of 0 gives RelativeCount.eq(0), which differs from a missing count,
                // which gives null.
                Page(it, state.books.reviewCounts[bookId]?.let { count -> RelativeCount.eq(count) })
            }

            override fun fetchPage(offset: Int, limit: Int) {
                // Offset precedes limit in this request.
                store.dispatch(BooksRequests.FetchReviewsForBook(bookId, offset, limit))
            }
        }
    }

    /**
     * Unlike the factories above, this is a plain paging DataSource.Factory keyed by Int. It is
     * tied to a coroutine scope instead of a lifecycle owner and takes no localOnly flag.
     */
    class UserSearchFactory(
        private val coroutineScope: CoroutineScope,
        private val query: String
    ) : DataSource.Factory<Int, SearchResultItem<UserSearchResult>>() {
        /**
         * Each create() makes a new data source that shares this factory's scope and query.
         */
        override fun create() = UserSearchDataSource(coroutineScope, query)

        class UserSearchDataSource(
            coroutineScope: CoroutineScope,
            private val query: String
        ) : BaseRequestDataSource<SearchResultItem<UserSearchResult>>(coroutineScope) {
            // Supplies the request for a page instead of dispatching it itself. For a blank query
            // no user search action is built; otherwise it builds AdminRequests.SearchUsers with
            // offset before limit.
            override fun createRequest(
                offset: Int,
                limit: Int
            ): RequestAction<List<SearchResultItem<UserSearchResult>>>? = if (query.isBlank()) {
                null
            } else {
                AdminRequests.SearchUsers(query, offset, limit)
            }
        }
    }

    /**
     * Each facade function below builds a new factory on every call and returns it with no
     * caching, so a caller that wants one shared paging stream must keep the returned factory.
     */
    fun readAloudReplies(
        owner: LifecycleOwner,
        readAloudId: String
    ): PagedDataSourceFactory<String> = ReadAloudRepliesSource(owner, readAloudId)

    /**
     * fetchStudents defaults to false, so classrooms are requested without students unless the
     * caller asks.
     */
    fun classrooms(
        owner: LifecycleOwner,
        schoolId: String,
        fetchStudents: Boolean = false
    ): PagedDataSourceFactory<String> = ClassroomsSource(owner, schoolId, fetchStudents)

    fun joinRequests(owner: LifecycleOwner, schoolId: String): PagedDataSourceFactory<Request> {
        return JoinRequestsSource(owner, schoolId)
    }

    /**
     * Passes userId and slug unchanged to SlugShelfFormsSource.
     */
    fun userShelfBySlug(owner: LifecycleOwner, userId: String, slug: Shelf.Slug): PagedDataSourceFactory<String> {
        return SlugShelfFormsSource(owner, userId, slug)
    }

    /**
     * Takes only the owner, so the returned BookmarkedFormsPager gets no user key from here.
     */
    fun currentUser(owner: LifecycleOwner): PagedDataSourceFactory<String> {
        return BookmarkedFormsPager(owner)
    }

    /**
     * groupRequests and groupJoinRequests take identical arguments but build different factories,
     * GroupJoinRequestsSource and GroupInvitationsSource respectively.
     */
    fun groupRequests(owner: LifecycleOwner, groupId: String): PagedDataSourceFactory<Request> {
        return GroupJoinRequestsSource(owner, groupId)
    }

    fun groupJoinRequests(owner: LifecycleOwner, groupId: String): PagedDataSourceFactory<Request> {
        return GroupInvitationsSource(owner, groupId)
    }

    fun groupSearch(owner: LifecycleOwner, query: String): PagedDataSourceFactory<SearchResultItem<Group>> {
        return GroupSearchSourceFactory(owner, query)
    }

    fun currentSchool(owner: LifecycleOwner): PagedDataSourceFactory<String> {
        return SchoolsSourceFactory(owner)
    }

    fun pendingRequests(owner: LifecycleOwner): PagedDataSourceFactory<Request> {
        return RequestsSourceFactory(owner)
    }

    fun groupMembers(owner: LifecycleOwner, groupId: String): PagedDataSourceFactory<String> {
        return GroupMembersSource(owner, groupId)
    }

    fun courseRequests(owner: LifecycleOwner, courseId: String): PagedDataSourceFactory<Request> {
        return CourseJoinRequestsSourceFactory(owner, courseId)
    }

    /**
     * All four arguments, including the reading context and sort key, go unchanged to the factory.
     */
    fun readAloudsForForm(
        owner: LifecycleOwner,
        formId: String,
        readingContext: ReadingContext,
        sortKey: ReadAloudSortKey
    ): PagedDataSourceFactory<String> {
        return ReadAloudsFormSourceFactory(owner, formId, readingContext, sortKey)
    }

    /**
     * formId defaults to null and is passed through as is.
     */
    fun sentenceSearch(
        owner: LifecycleOwner,
        query: String,
        formId: String? = null
    ): PagedDataSourceFactory<SearchResultItem<SentenceSearchResult>> {
        return SentenceSearchPager(owner, query, formId)
    }

    fun sentences(owner: LifecycleOwner): PagedDataSourceFactory<SentenceSearchResult> {
        return SentenceSearchSourceFactory(owner)
    }

    /**
     * formId may be null and is handed to ReadersSourceFactory without a check.
     */
    fun formReadAlouds(owner: LifecycleOwner, formId: String?): PagedDataSourceFactory<String> {
        return ReadersSourceFactory(owner, formId)
    }

    fun readingActivity(
        owner: LifecycleOwner,
        readingActivityParams: ReadingActivityParams
    ): PagedDataSourceFactory<ReadingActivity> {
        return ReadingActivitySourceFactory(owner, readingActivityParams)
    }

    fun currentEmail(owner: LifecycleOwner): PagedDataSourceFactory<String> {
        return RecentQueriesSourceFactory(owner)
    }

    /**
     * schoolId and accountType default to null and go straight to UserSearchSourceFactory. This is
     * the lifecycle-bound user search, separate from userSearchPages.
     */
    fun userSearch(
        owner: LifecycleOwner,
        query: String,
        schoolId: String? = null,
        accountType: AccountType? = null
    ): PagedDataSourceFactory<SearchResultItem<UserSearchResult>> {
        return UserSearchSourceFactory(owner, query, schoolId, accountType)
    }

    /**
     * Coroutine-scoped user search built on UserSearchFactory; a blank query yields data sources
     * whose createRequest returns null.
     */
    fun userSearchPages(
        coroutineScope: CoroutineScope,
        query: String
    ): DataSource.Factory<Int, SearchResultItem<UserSearchResult>> = UserSearchFactory(coroutineScope, query)

    fun authorForms(owner: LifecycleOwner, authorId: String): PagedDataSourceFactory<String> {
        return AuthorFormsSource(owner, authorId)
    }

    fun authorSearch(
        owner: LifecycleOwner,
        query: String
    ): PagedDataSourceFactory<SearchResultItem<AuthorSearchResult>> {
        return AuthorSearchSource(owner, query)
    }

    fun formSearch(
        owner: LifecycleOwner,
        query: String
    ): PagedDataSourceFactory<SearchResultItem<FormSearchResult>> {
        return FormSearchSource(owner, query)
    }

    fun bookReviews(owner: LifecycleOwner, bookId: String): PagedDataSourceFactory<String> {
        return BookReviewsSource(owner, bookId)
    }

    /**
     * formId and readingContext may both be null and are passed through without a check.
     */
    fun formBookmarks(
        owner: LifecycleOwner,
        formId: String?,
        readingContext: ReadingContext?
    ): PagedDataSourceFactory<Bookmark> {
        return FormBookmarksPager(owner, formId, readingContext)
    }

    fun courseDictionaryBookmarks(
        owner: LifecycleOwner,
        courseId: String
    ): PagedDataSourceFactory<DictionaryBookmark> {
        return CourseBookmarksPager(owner, courseId)
    }

    fun userReviews(owner: LifecycleOwner, userId: String): PagedDataSourceFactory<String> {
        return UserShelvesPager(owner, userId)
    }

    fun feedItems(owner: LifecycleOwner, feedItemId: String): PagedDataSourceFactory<String> {
        return FeedCommentsPager(owner, feedItemId)
    }

    fun feedItemsByType(owner: LifecycleOwner, feedType: FeedType): PagedDataSourceFactory<String> {
        return FeedItemsPager(owner, feedType)
    }

    fun userProfile(owner: LifecycleOwner, userId: String?): PagedDataSourceFactory<String> {
        return ClassmatesPager(owner, userId)
    }

    /**
     * fetchStudents defaults to false, as in classrooms, and userId may be null.
     */
    fun userCourses(owner: LifecycleOwner, userId: String?, sort: Course.Sort, fetchStudents: Boolean = false): PagedDataSourceFactory<String> {
        return SortedCoursesPager(owner, userId, sort, fetchStudents)
    }

    fun schoolDetails(owner: LifecycleOwner, schoolId: String?): PagedDataSourceFactory<String> {
        return SchoolStudentsPager(owner, schoolId)
    }

    fun schoolSettings(owner: LifecycleOwner, schoolId: String?): PagedDataSourceFactory<String> {
        return SchoolTeachersPager(owner, schoolId)
    }

    fun courseDetails(owner: LifecycleOwner, courseId: String): PagedDataSourceFactory<String> {
        return CourseFormsSource(owner, courseId)
    }

    fun shelfItems(owner: LifecycleOwner, shelfId: String): PagedDataSourceFactory<String> {
        return ShelfFormsSource(owner, shelfId)
    }

    fun shelfSearch(
        owner: LifecycleOwner,
        query: String
    ): PagedDataSourceFactory<SearchResultItem<Shelf>> {
        return ShelfSearchPager(owner, query)
    }

    fun storeDetails(owner: LifecycleOwner, storeId: String): PagedDataSourceFactory<String> {
        return BookstoreFooterPager(owner, storeId)
    }

    fun dictionaryBookmarks(owner: LifecycleOwner): PagedDataSourceFactory<DictionaryBookmark> {
        return UserBookmarksSource(owner)
    }

    fun userNotes(owner: LifecycleOwner, userId: String?): PagedDataSourceFactory<String> {
        return UserFollowersSource(owner, userId)
    }

    fun userHighlights(owner: LifecycleOwner, userId: String?): PagedDataSourceFactory<String> {
        return UserFollowingSource(owner, userId)
    }

    fun userActivity(owner: LifecycleOwner, userId: String?): PagedDataSourceFactory<String> {
        return FriendRequestsSource(owner, userId)
    }

    fun userFriends(owner: LifecycleOwner, userId: String?): PagedDataSourceFactory<String> {
        return UserFriendsSource(owner, userId)
    }

    fun grantableCourses(
        owner: LifecycleOwner,
        grantTypeSlug: String
    ): PagedDataSourceFactory<GrantableCourse> {
        return GrantableCoursesSource(owner, grantTypeSlug)
    }

    /**
     * userId is non-null here, unlike the nullable user ids taken by several functions above.
     */
    fun purchaseItems(owner: LifecycleOwner, userId: String): PagedDataSourceFactory<PurchaseItem> {
        return PurchaseItemsSourceFactory(owner, userId)
    }

    fun userCredits(owner: LifecycleOwner, userId: String): PagedDataSourceFactory<String> {
        return ReviewsSourceFactory(owner, userId)
    }
}
