/*
 * Combines every feature slice into the root store state, each defaulting to a fresh instance, and
 * adds helpers that read across slices. The pruned copy trims dictionary, feeds and forms, where
 * forms are checked against the signed-in user's downloads, shelves and reading groups. Reader
 * helpers resolve the open form's spine and event metadata. The daily goal checks sum pages read
 * against the user's page objective and compare timestamps held in the UI slice.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.PrivacyValue
import java.util.UUID
import android.text.format.DateUtils
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.User
import com.google.gson.annotations.Expose as SkipSerialization
import java.util.Date
import org.rekotlin.StateType
import com.google.gson.annotations.SerializedName

// Drops SCHOOLMATES unless the current user belongs to at least one school
fun List<PrivacyValue>.forCurrentUser(state: AppState): List<PrivacyValue> {
  // True only when a school entry exists for the signed-in id and has at least one item; a missing
  // entry gives null, which is not true.
  val hasSchool = state.users.schools[state.auth.id]?.any() == true
  return this.filter { !(it == PrivacyValue.SCHOOLMATES && !hasSchool) }
}

const val LOCAL_ID_PREFIX = "LOCAL-"

/**
 * Yields the prefix followed by a random UUID string, e.g. LOCAL- then the 36 UUID characters.
 */
fun generateLocalId(): String =
  "${LOCAL_ID_PREFIX}${UUID.randomUUID()}"

data class AppState(
    val users: UsersState = UsersState(),
    val auth: AuthState = AuthState(),
    val books: BooksState = BooksState(),
    val feeds: FeedsState = FeedsState(),
    val forms: FormsState = FormsState(),
    val segmentations: SegmentationsState = SegmentationsState(),
    @field:SkipSerialization val reader: ReaderState = ReaderState(),
    @field:SkipSerialization val search: SearchState = SearchState(),
    val reactions: ReactionsState = ReactionsState(),
    val quotes: QuotesState = QuotesState(),
    val shelves: ShelvesState = ShelvesState(),
    val tags: TagsState = TagsState(),
    @field:SkipSerialization val ui: UIState = UIState(),
    val authors: AuthorsState = AuthorsState(),
    @field:SkipSerialization val explore: ExploreState = ExploreState(),
    val groups: GroupsState = GroupsState(),
    val annotations: AnnotationsState = AnnotationsState(),
    val notifications: NotificationsState = NotificationsState(),
    val comments: CommentState = CommentState(),
    val courses: CoursesState = CoursesState(),
    val schools: SchoolState = SchoolState(),
    @field:SerializedName("dictionaryState3") val dictionary: DictionaryState = DictionaryState(),
    @field:SkipSerialization val readingActivities: ReadingActivitiesState = ReadingActivitiesState(),
    @field:SkipSerialization val audioContent: AudioContentState = AudioContentState(),
    val offline: OfflineState = OfflineState(),
    val bookmarks: BookmarksState = BookmarksState(),
    @field:SkipSerialization val audioBookPlayer: AudioBookPlayerState = AudioBookPlayerState(),
    @field:SkipSerialization val readAlouds: ReadAloudsState = ReadAloudsState(),
    val preferences: PreferencesState = PreferencesState(),
) : StateType {
    val currentUser: User?
        get() = users.objects[auth.id]

    // Returns a copy in which only dictionary, feeds (capped at 100 per group) and forms change,
    // with a form dropped when shouldPruneForm returns true for its id.
    val pruned: AppState
        get() = copy(dictionary = dictionary.pruned(), feeds = feeds.pruned(limitsPerGroup = 100), forms = forms.pruned(this::shouldPruneForm))

    // A form is kept while it is downloaded, on one of the user's shelves or in one of their reading groups.
    private fun shouldPruneForm(formId: String): Boolean {
        // With no signed-in user nothing holds a form, so every form is prunable.
        val userId = auth.id ?: return true

        // Any download state entry keeps the form, whatever its progress.
        if (forms.downloadStates.containsKey(formId)) {
            return false
        }

        // Both shelf lists hold slugs; each slug is resolved through formIdsInShelf to that
        // shelf's form ids, and a missing list or shelf is skipped.
        for (shelvesStore in listOf(shelves.customUserShelves[userId], shelves.lastModifiedShelves[userId])) {
            val allSlugs = shelvesStore?.items
            allSlugs?.forEach { slug ->
                val shelf = shelves.formIdsInShelf[slug]
                if (shelf?.items?.contains(formId) == true) {
                    return false
                }
            }
        }
        // The map's values are collections of form ids, flattened to test membership across all
        // custom shelves.
        val customShelvesMap = shelves.slugUserShelves[userId]
        if (customShelvesMap != null) {
            val formIdsInCustomShelves = customShelvesMap.values.flatten()
            if (formIdsInCustomShelves.contains(formId)) {
                return false
            }
        }

        users.objects[userId]?.readingGroups?.forEach {
            if (it.forms?.contains(formId) == true) {
                return false
            }
        }

        return true
    }

    val readerEventMetadata: Map<String, String>
        get() {
            val metadata = mutableMapOf<String, String>()
            // Nothing is added when no form is open, giving an empty map; the access, price and
            // sample flags appear only when the form object is loaded, as the strings true or
            // false.
            reader.formId?.let {
                metadata["form"] = it
                segmentations.formsMap[it]?.let { segmentation -> metadata["segmentation"] = segmentation }
                forms.objects[it]?.let { form ->
                    metadata["canAccess"] = if (form.access) "true" else "false"
                    metadata["canBuy"] = if (!form.prices.isNullOrEmpty()) "true" else "false"
                    metadata["sample"] = if (form.can?.sample == true) "true" else "false"
                }
            }
            return metadata
        }

    val readerSpine: List<String>?
        get() = getSpine(reader.formId, reader.segmentationId)

    fun getSpine(formId: String?, segmentationId: String?): List<String>? {
        val form = forms.objects[formId]
        form?.let {
            val segmentation = segmentations.objects[segmentationId]
            // Sample forms read sampleSpine, others spine; null when either the form or the
            // segmentation is not stored.
            segmentation?.let { return if (form.sample) segmentation.sampleSpine else segmentation.spine }
        }
        return null
    }

    fun isFormFullyDownloaded(formId: String): Boolean? {
        val segmentationId = segmentations.formsMap[formId]
        val segmentation = segmentations.objects[segmentationId]
        val form = forms.objects[formId]
        val spine = if (form?.sample == true) segmentation?.sampleSpine else segmentation?.spine
        val downloadState = forms.downloadStates[formId]
        val downloadedAssets = downloadState?.assets?.get(segmentation?.id)
        // Null means no assets recorded for this form's segmentation; false means the spine is
        // unknown or an item is missing, e.g. spine [a, b] with assets [a] gives false.
        if (downloadedAssets.isNullOrEmpty()) return null

        return spine?.all { downloadedAssets.contains(it) } ?: false
    }

    fun shouldShowDailyGoalSuccess(): Boolean {
        val readingObjectives = currentUser?.readingObjectives
        // Sums pagesRead over today's sessions; null when the user has no statistics or no entry
        // under today's key.
        val pagesReadToday = users.statistics[auth.id]?.readingStatistics?.get(ReadingStatistics.getTodayKey())?.reading?.sumBy { readingSession -> readingSession.pagesRead }

        // A null latestDailyGoalSuccess falls back to epoch 0, which is never today.
        if (pagesReadToday != null && readingObjectives?.pageCount != null && pagesReadToday >= readingObjectives.pageCount && !DateUtils.isToday(ui.latestDailyGoalSuccess ?: 0)) {
            return true
        }

        return false
    }

    fun shouldShowDailyGoalSuccessFromYesterday(): Boolean {
        val readingObjectives = currentUser?.readingObjectives
        val pagesReadYesterday = users.statistics[auth.id]?.readingStatistics?.get(ReadingStatistics.getYesterdayKey())?.reading?.sumBy { readingSession -> readingSession.pagesRead }

        // Days since yesterdayDailyGoalSuccess use integer division by 86,400,000 ms and must
        // exceed 1, e.g. 36 hours gives 1 and fails; the last term keeps this false whenever
        // today's success check is true.
        if (pagesReadYesterday != null && readingObjectives?.pageCount != null && pagesReadYesterday >= readingObjectives.pageCount && !DateUtils.isToday(ui.latestDailyGoalSuccess ?: (24 * 3600000)) && ((Date().time - (ui.yesterdayDailyGoalSuccess ?: 0))) / (24 * 3600000) > 1 && !shouldShowDailyGoalSuccess()) {
            return true
        }

        return false
    }
}
