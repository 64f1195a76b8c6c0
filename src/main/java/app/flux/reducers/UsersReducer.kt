/*
 * Builds a new UsersState for each action from the users slice of AppState, through copies and map
 * additions, so the previous state object is never modified. Four private helpers carry the shared
 * patterns. putUsers stores users merged with any copy already held. updateUser rewrites one
 * stored user. dropInvitation removes one invitation by token. updateStatistics rewrites one
 * user's statistics. Paged id lists (classmates, reviews, schools, courses, purchases) go through
 * overwriteWithPadding or merge with the request offset and a filler value. Counts change only
 * when the action carries one.
 */
package app.flux.reducers

import app.placeholders.Placeholders
import com.garvira.android.extensions.overwriteWithPadding
import com.garvira.android.flux.actions.GroupsActions
import com.garvira.android.flux.actions.ShelvesAction
import com.garvira.android.flux.actions.UsersActions
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.UsersState
import com.garvira.android.flux.states.merge
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.models.Profile
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.Result
import com.garvira.android.models.User
import org.rekotlin.Action

/**
 * Users slice reducer: users and their social lists, profiles, courses, schools, statistics and
 * purchases, keyed by user id. Unhandled actions return state.users unchanged.
 */
object UsersReducer {

    // A user seen again keeps the list fields the new copy lacks.
    private fun UsersState.putUsers(users: List<User>) =
        copy(objects = objects + users.map { it.id to (objects[it.id]?.let(it::merge) ?: it) })

    /**
     * Returns this state unchanged when the id is null or no user is stored under it. An update
     * for a user not yet loaded is therefore dropped instead of creating a partial entry.
     */
    private fun UsersState.updateUser(id: String?, update: (User) -> User) =
        objects[id]?.let { copy(objects = objects + (it.id to update(it))) } ?: this

    // An invitation answered leaves the user's list at once, as it leaves the notifications.
    private fun UsersState.dropInvitation(id: String, token: String) = readingGroupsInvitations[id]?.let { invitations ->
        copy(readingGroupsInvitations = readingGroupsInvitations + (id to invitations.filter { it.token != token }))
    } ?: this

    /**
     * A user with no statistics yet starts from a default UsersState.Statistics(). Whichever
     * statistics response arrives first creates the entry, and later responses change only their
     * own field.
     */
    private fun UsersState.updateStatistics(id: String, update: (UsersState.Statistics) -> UsersState.Statistics) =
        copy(statistics = statistics + (id to update(statistics[id] ?: UsersState.Statistics())))

    /**
     * Takes the whole AppState but returns only the users slice. state.auth.id is read for
     * UpdateReadingObjectives, and any unhandled action returns the same users instance.
     */
    fun reduce(action: Action, state: AppState): UsersState {
        val users = state.users
        // Some request actions are handled at dispatch, before any response arrives. For example,
        // FetchGrantableCourses removes its slug's earlier Result while the new fetch runs.
        return when (action) {
            is UsersActions.SetUser -> users.putUsers(listOf(action.user))
            is UsersActions.SetBatch -> users.putUsers(action.users)
            is UsersActions.ClearLookups -> users.copy(lookups = emptyMap())
            is UserRequests.Lookup.Result -> users.copy(lookups = users.lookups + (action.username to action.exists))
            is UsersActions.SetProfile -> users.copy(profiles = users.profiles + (action.id to action.profile))
            // The pinned books sent are kept at once: the book page's menu builds the next list from them.
            is UserRequests.UpdateProfile<*> -> if (action.name != "pinned_forms") users else users.copy(profiles = users.profiles +
                (action.id to (users.profiles[action.id] ?: Profile()).copy(pinnedForms = action.value as PrivacyContainer<List<String>>?)))
            is UsersActions.SetFriends -> users.putUsers(action.response.map { it.user }).updateUser(action.id) {
                // The friends are stored first, so the ids appended below point at users already
                // held. The ids add to the held list, so pages accumulate: 10 held plus a page of
                // 10 gives 20. A null count or privacy keeps the stored value.
                it.copy(friends = it.friends.orEmpty() + action.response.map { nested -> nested.user.id },
                    friendsCount = action.count ?: it.friendsCount, friendsPrivacy = action.privacy ?: it.friendsPrivacy)
            }
            is UsersActions.SetFollowers -> users.putUsers(action.response.map { it.user }).updateUser(action.id) {
                // Same accumulation as friends, but followers have no privacy field here, and a
                // null count keeps the stored one.
                it.copy(followers = it.followers.orEmpty() + action.response.map { nested -> nested.user.id },
                    followersCount = action.count ?: it.followersCount)
            }
            is UsersActions.SetFollowing -> users.putUsers(action.response.map { it.user }).updateUser(action.id) {
                // Mirrors friends: ids are appended to the held list, and count and privacy are
                // kept when the action's values are null.
                it.copy(following = it.following.orEmpty() + action.response.map { nested -> nested.user.id },
                    followingCount = action.count ?: it.followingCount, followingPrivacy = action.privacy ?: it.followingPrivacy)
            }
            is UsersActions.SetFollowersCount -> users.updateUser(action.id) { it.copy(followersCount = action.count) }
            is UsersActions.SetFriendsPrivacy -> users.updateUser(action.id) { it.copy(friendsPrivacy = action.privacy) }
            is UsersActions.SetFollowingPrivacy -> users.updateUser(action.id) { it.copy(followingPrivacy = action.privacy) }
            is UsersActions.SetFriendsRequests -> users.updateUser(action.id) {
                // Unlike the lists above, requests replace the held set and count outright instead
                // of adding to them, and toSet drops duplicate entries.
                it.copy(friendsRequests = action.response.toSet(), friendsRequestsCount = action.count)
            }
            is UsersActions.SetReadingGroups -> users.updateUser(action.id) { it.copy(readingGroups = action.response) }
            is GroupsActions.AddGroup -> users.updateUser(action.userId) { it.copy(readingGroups = it.readingGroups.orEmpty() + action.group) }
            is GroupsActions.SetGroupMembers -> users.putUsers(action.members.map { it.user })
            is SchoolRequests.FetchStudents.Success -> users.putUsers(action.students)
            is SchoolRequests.FetchTeachers.Success -> users.putUsers(action.teachers)
            is UsersActions.SetReadingGroupsInvitations ->
                users.copy(readingGroupsInvitations = users.readingGroupsInvitations + (action.id to action.response))
            is GroupsRequests.AcceptGroupInvitation -> users.dropInvitation(action.userId, action.token)
            is GroupsRequests.DeleteGroupRequest -> users.dropInvitation(action.userId, action.token)
            is UsersActions.SetAnnotationsCount -> users.updateUser(action.id) { it.copy(annotationsCount = action.count) }
            is ShelvesAction.SetFormsCountForAllShelf -> users.updateUser(action.userId) { it.copy(allFormsCount = action.count) }
            is UsersActions.SetClassmates -> users.putUsers(action.response.map { it.user }).let {
                // Classmates are kept per user in their own map of id lists, not on the User. The
                // page's ids are written at action.offset into the held list, which is null before
                // the first page, with "" as filler. The count map changes only when the action
                // has a count.
                it.copy(
                    classmates = it.classmates + (action.userId to it.classmates[action.userId]
                        .overwriteWithPadding(action.response.map { nested -> nested.user.id }, action.offset, "")),
                    classmatesCounts = action.count?.let { count -> it.classmatesCounts + (action.userId to count) } ?: it.classmatesCounts
                )
            }
            is UsersActions.SetClassmatesCount ->
                action.count?.let { users.copy(classmatesCounts = users.classmatesCounts + (action.userId to it)) } ?: users
            is UsersActions.SetReviews -> users.copy(
                reviews = users.reviews + (action.userId to users.reviews[action.userId]
                    .overwriteWithPadding(action.response.map { it.id }, action.offset, "")),
                reviewsCounts = action.count?.let { users.reviewsCounts + (action.userId to it) } ?: users.reviewsCounts
            )
            is UsersActions.PurchaseLegalRetractionConfirmed ->
                users.copy(showPurchaseLegalRetraction = !action.dontShowAgain)
            is UserRequests.FetchCourses.Success -> {
                // Courses are kept per user and then per sort, so each sort order has its own
                // paged id list.
                val request = action.request
                // A user with no courses yet starts from an empty map, so the first page creates
                // both levels.
                val byUser = users.sortedCourses[request.userId].orEmpty()
                // The held list for this sort, null before its first page, is merged with the new
                // ids at the request offset, with "" as filler and the server's total count.
                val paged = byUser[request.sort].merge(action.courses.map { it.id }, request.offset, "", action.totalCount)
                // Only this sort's list is replaced. With popular and recent held for a user, a
                // page of recent leaves popular as it was.
                users.copy(sortedCourses = users.sortedCourses + (request.userId to byUser + (request.sort to paged)))
            }
            is UserRequests.FetchSchools.Success -> users.copy(
                schools = users.schools + (action.userId to users.schools[action.userId]
                    .overwriteWithPadding(action.response.mapNotNull { it.id }, action.offset, "")),
                schoolCounts = action.count?.let { users.schoolCounts + (action.userId to it) } ?: users.schoolCounts
            )
            is UserRequests.FetchGrantableCourses -> users.copy(grantableCourses = users.grantableCourses - action.grantTypeSlug)
            is UserRequests.FetchGrantableCourses.Success ->
                users.copy(grantableCourses = users.grantableCourses + (action.grantTypeSlug to Result.Success(action.result)))
            is UserRequests.FetchGrantableCourses.Failure ->
                users.copy(grantableCourses = users.grantableCourses + (action.grantTypeSlug to Result.Failure(action.error)))
            is UserRequests.FetchReadingStatistics.Success -> users.updateStatistics(action.userId) {
                // Each range is turned into its storage key by ReadingStatistics.getRangeKey and
                // added over the held map, so ranges missing from this response stay. If two
                // ranges give the same key, the later one in the map wins.
                it.copy(readingStatistics = it.readingStatistics + action.stats.mapKeys { (range, _) -> ReadingStatistics.getRangeKey(range) })
            }
            is UserRequests.FetchAllTimeReadingStats.Success -> users.updateStatistics(action.userId) {
                // All-time stats sit in the same map under ALL_TIME_KEY, beside the ranged
                // entries, and a later all-time fetch replaces only that entry.
                it.copy(readingStatistics = it.readingStatistics + (ReadingStatistics.ALL_TIME_KEY to action.stats))
            }
            is UserRequests.FetchAllTimeAuthorsStats.Success ->
                users.updateStatistics(action.userId) { it.copy(allTimeAuthorsStats = action.authorsStats) }
            is UserRequests.FetchReadingPreferencesHour.Success ->
                users.updateStatistics(action.userId) { it.copy(readingHoursPreferences = action.hoursPreferences) }
            is UserRequests.FetchReadingPreferencesCategory.Success ->
                users.updateStatistics(action.userId) { it.copy(readingPreferencesCategory = action.readingCategoryPreferences) }
            is UserRequests.FetchPurchases.Success -> users.copy(
                purchaseItems = users.purchaseItems + (action.userId to users.purchaseItems[action.userId]
                    .merge(action.purchaseItems, action.offset, Placeholders.purchaseItem, action.totalCount))
            )
            is UserRequests.Update.Success -> users.updateUser(action.userId) {
                // Only the fields the update returned change, and a null keeps the stored value.
                // Clearing the email therefore goes through RemoveEmail.Success instead.
                it.copy(email = action.email ?: it.email, username = action.username ?: it.username, name = action.name ?: it.name)
            }
            is UserRequests.RemoveEmail.Success -> users.updateUser(action.userId) { it.copy(email = null) }
            is UserRequests.UpdateReadingObjectives.Success ->
                users.updateUser(state.auth.id) { it.copy(readingObjectives = action.readingObjectives) }
            is UserRequests.CreateStripeToken.Success -> users.updateUser(action.userId) { it.copy(stripe = true) }
            is UserRequests.ClearStripeToken.Success -> users.updateUser(action.userId) { it.copy(stripe = false) }
            is UserRequests.SetupPaymentIntent.Success -> users.copy(paymentClientSecret = action.clientSecret)
            else -> users
        }
    }
}
