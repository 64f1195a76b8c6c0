/*
 * Root reducer: every feature reducer gets the same pre-action AppState and the action, so none of
 * them sees another reducer's result for the same action. The results are then put together into a
 * new AppState. A null state throws IllegalArgumentException, so the store must be created with an
 * initial state.
 */
package app.flux.reducers

import com.garvira.android.flux.states.AppState
import org.rekotlin.Action

object AppReducer {

    fun reduceAppState(action: Action, state: AppState?): AppState {
        if (state == null)
            // This is thrown only when no state is given; reducers below never get null.
            throw IllegalArgumentException()

        // The order of these calls does not matter, since each reads only the unchanged incoming
        // state.
        val users = UsersReducer.reduce(action, state)
        val auth = AuthReducer.reduce(action, state)
        val books = BooksReducer.booksReducer(action, state)
        val feeds = FeedsReducer.feedsReducer(action, state)
        val forms = FormsReducer.reduce(action, state)
        val segmentations = SegmentationsReducer.reduceSegmentations(action, state)
        val reader = ReaderReducer.readerReducer(action, state)
        val search = SearchReducer.reduceSearch(action, state)
        val reactions = ReactionsReducer.reduceReactions(action, state)
        val quotes = QuotesReducer.reduce(action, state)
        val tags = TagsReducer.reduceTags(action, state)
        val shelves = ShelvesReducer.reduce(action, state)
        val ui =  UiReducer.reduceUi(action, state)
        val authors = AuthorsReducer.authorsReducer(action, state)
        val explore = ExploreReducer.exploreReducer(action, state)
        val groups = GroupsReducer.reduce(action, state)
        val annotations = AnnotationsReducer.reduceAnnotations(action, state)
        val notifications = NotificationsReducer.reduceNotifications(action, state)
        val comments = CommentsReducer.commentsReducer(action, state)
        val courses = CoursesReducer.reduce(action, state)
        val school = SchoolReducer.reduce(action, state)
        val dictionary = DictionaryReducer.dictionaryReducer(action, state)
        val readingActivities = ReadingActivitiesReducer.reduce(action, state)
        val audioContent = AudioContentReducer.reduceAudioContent(action, state)
        val offline = OfflineReducer.reduceOffline(action, state)
        val bookmarks = BookmarksReducer.bookmarksReducer(action, state)
        val audioBookPlayer = AudioBookPlayerReducer.reduceAudioBookPlayer(action, state)
        val readAlouds = ReadAloudsReducer.reduce(action, state)
        val preferences = PreferencesReducer.reducePreferences(action, state)

        // The arguments are positional, so their order must match the AppState constructor's
        // parameter order; shelves is passed before tags here, the reverse of the order the calls
        // above use.
        return AppState(
            users, auth, books, feeds, forms, segmentations, reader,
            search, reactions, quotes, shelves, tags, ui, authors,
            explore, groups, annotations, notifications, comments, courses, school, dictionary, readingActivities,
            audioContent, offline, bookmarks, audioBookPlayer, readAlouds, preferences)
    }
}
