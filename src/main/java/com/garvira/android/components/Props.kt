/*
 * Builds the display data for one reading-activity card by resolving the ids in a
 * ReadingActivityPair against AppState. PropsFactory.create finds the quote first, then walks the
 * highlights to collect annotations, highlighting users, reactions, avatars grouped by color and
 * read-aloud items. It packs the results into an immutable Props, and since every field has a
 * default, a bare Props() stands for a card with no quote.
 */
package com.garvira.android.components

import com.garvira.android.features.readaloud.ReadAloudCommentView
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Annotation
import com.garvira.android.models.Course
import com.garvira.android.models.Group
import com.garvira.android.models.Quote
import com.garvira.android.models.Reaction
import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.ReadingHighlight
import com.garvira.android.models.User

data class Props(
	val readingActivity: ReadingActivity? = null,
	val readingContext: ReadingContext? = null,
	val hasBookFilter: Boolean = false,
	val quote: Quote? = null,
	val course: Course? = null,
	val readAloudProps: List<ReadAloudCommentView.Props>? = null,
	val annotations: List<Annotation>? = null,
	val reactions: List<Reaction>? = null,
	val groups: List<Group>? = null,
	val usersAvatarsUrls: Map<String, List<String>>? = null,
	val teachersNumber: Int = 0,
	val studentsNumber: Int = 0,
	val annotationsCount: Int = 0,
) {
	companion object PropsFactory {
		fun create(
			state: AppState,
			data: ReadingActivityPair
		): Props {
			val currentDocumentId = data.readingActivityParams.readingActivitySource.readingContext
			val selectedBookQuotes = state.quotes.ns(currentDocumentId)
			// Without the quote nothing else is resolved, and the all-default Props is returned.
			val quote = selectedBookQuotes.quotesById[data.readingActivity.quoteId] ?: return Props()

			val annotations = mutableListOf<Annotation>()
			val groups = mutableListOf<Group>()
			val interactions = mutableListOf<Reaction>()
			val users = mutableMapOf<String, User>()
			val extraCard = mutableMapOf<String, MutableList<String>>()

			for (highlight in data.readingActivity.highlights) {
				// Annotation ids missing from state are dropped, and a null id list counts as
				// empty.
				annotations.addAll((highlight.annotationsIds ?: emptyList()).mapNotNull { state.annotations.annotations[it] })
				if (!highlight.color.isNullOrBlank()) {
					val user = state.users.objects[highlight.userId]
					if (user != null) {
						// Only users with a non-blank highlight color are kept, keyed by userId,
						// so a user with several highlights is counted once below.
						users[highlight.userId] = user
					}
				}
				if (data.readingActivityParams.readingActivitySource is ReadingActivitySource.User) {
					// For a user source, each reaction id becomes a Reaction with an empty list;
					// course and form sources instead take the reactions stored under the quote
					// id.
					highlight.reactions?.let { interactions.addAll(it.map { reactionId -> Reaction(reactionId, listOf()) }) }
				}
			}

			if (data.readingActivityParams.readingActivitySource is ReadingActivitySource.Course || data.readingActivityParams.readingActivitySource is ReadingActivitySource.Form) {
				state.reactions.objects[quote.id]?.let { reactions -> interactions.addAll(reactions) }
			}

			val highlightsByHighlightColor = mutableMapOf<String?, MutableList<ReadingHighlight>>()
			for (highlight in data.readingActivity.highlights) {
				highlightsByHighlightColor.getOrPut(highlight.color) { mutableListOf() }.add(highlight)
			}

			for (highlights in highlightsByHighlightColor) {
				if (highlights.key != null) {
					// Null colors are skipped but blank ones still form a key. Highlights red by
					// u1, red by u2 and null by u3 give {red: [u1 image, u2 image]}, leaving out
					// users without an image or absent from state.
					extraCard[highlights.key!!] = highlights.value.mapNotNull { state.users.objects[it.userId]?.image }.toMutableList()
				}
			}

			data.readingActivity.readingGroupIds?.let { groupIds -> groupIds.mapNotNull { state.groups.readingGroups[it] }.forEach { groups.add(it) } }

			// Account types other than teacher or student count toward neither total.
			val teachers = users.values.filter { it.accountType == AccountType.TEACHER }
			val teachersNumber = teachers.size

			val students = users.values.filter { it.accountType == AccountType.STUDENT }
			val studentsNumber = students.size

			val course = state.courses.courses[data.readingActivity.courseId]
			// A known course overrides the source's reading context, and the chosen context is
			// also passed to each read-aloud item.
			val readingContext = if (course != null) ReadingContext.Course(course.id) else data.readingActivityParams.readingActivitySource.readingContext

			val readAloudProps = mutableListOf<ReadAloudCommentView.Props>()


			val itemsWithReadAloud = data.readingActivity.highlights.filter { !it.readAloudIds.isNullOrEmpty() }
			itemsWithReadAloud.forEach {
				it.readAloudIds?.forEach { id ->
					readAloudProps.add(
						ReadAloudCommentView.Props.create(state, id, readingContext)
					)
				}
			}

			// The annotation list is cut to three while annotationsCount keeps the full total, so
			// five annotations give three items and a count of 5.
			return Props(
				data.readingActivity,
				readingContext,
				hasBookFilter = data.readingActivityParams.formId != null,
				quote = quote,
				course = course,
				readAloudProps = readAloudProps,
				annotations = annotations.take(3),
				reactions = interactions,
				groups = groups,
				usersAvatarsUrls = extraCard,
				teachersNumber = teachersNumber,
				studentsNumber = studentsNumber,
				annotationsCount = annotations.size
			)
		}
	}
}
