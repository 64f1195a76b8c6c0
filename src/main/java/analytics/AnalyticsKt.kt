/*
 * Turns app models into analytics vocabulary: enum and sealed values become display-name strings,
 * and entities such as courses, schools, users, book forms, authors and bookstore items become
 * flat string-keyed metadata maps. The context helpers for posting, reading, feeds and activity
 * sources look up the referenced course or school by id in AppState and reuse the same course and
 * school builders. When that id is not loaded, they fall back to an empty map. Course metadata
 * folds in its school's keys. The bookstore helpers join a title or crossline header with target
 * keys through map addition, where entries on the right replace same-named keys on the left.
 */
package analytics

import com.garvira.android.features.reader.FontFamily
import com.garvira.android.features.reader.FontSize
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.TextAlignment
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Author
import com.garvira.android.models.BookstoreContent
import com.garvira.android.models.BookstoreSidebarSection
import com.garvira.android.models.BookstoreTarget
import com.garvira.android.models.BookstoreTopBarItem
import com.garvira.android.models.Course
import com.garvira.android.models.FeedType
import com.garvira.android.models.Form
import com.garvira.android.models.FormType
import com.garvira.android.models.Highlight
import com.garvira.android.models.PostingContext
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.ReadingActivitySortKey
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.School
import com.garvira.android.models.Shelf
import com.garvira.android.models.User
import java.util.Locale

/**
 * Only the four listed slugs get a name; any other slug falls through to the else branch.
 */
internal fun Shelf.Slug.shelfSlugAnalyticsName(): String {
    return when (this) {
        Shelf.Slug.ALL -> "All"
        Shelf.Slug.READ -> "Read"
        Shelf.Slug.READING -> "Reading"
        Shelf.Slug.WANTS_TO_READ -> "Wants to Read"
        else -> ""
    }
}

/**
 * The "course" and "classroom_name" keys are always written, even when their values are null. Kind
 * and grant type are added only when non-null. A present school contributes its own keys to the
 * same flat map, and none of them share a name with the course keys.
 */
internal fun Course.courseMetadata(): Map<String, Any?> {
    val metadata = mutableMapOf<String, Any?>()
    metadata["course"] = id
    metadata["classroom_name"] = name
    kind?.let { metadata["classroom_kind"] = it.analyticsName }
    grantType?.let { metadata["grant_type"] = it.slug }
    school?.let { metadata.putAll(it.schoolMetadata()) }
    return metadata
}

/**
 * "school_name" is always present. The school id and the academy from opendata are added only when
 * non-null, so consumers must treat both as optional.
 */
internal fun School.schoolMetadata(): Map<String, Any?> {
    val metadata = mutableMapOf<String, Any?>()
    metadata["school_name"] = name
    id?.let { metadata["school"] = it }
    opendata?.academy?.let { metadata["school_academy"] = it }
    return metadata
}

/**
 * The account type is stored as its display name from accountTypeAnalyticsName, not as the enum
 * value.
 */
internal fun User.userMetadata(): Map<String, Any?> {
    val metadata = mutableMapOf<String, Any?>()
    metadata["user"] = id
    accountType?.let { metadata["account_type"] = it.accountTypeAnalyticsName() }
    return metadata
}

/**
 * Optional book fields are left out when null. The BISAC, CLIL and tag lists are also left out
 * when empty, so an absent key covers both cases.
 */
internal fun Form.formMetadata(): Map<String, Any?> {
    val metadata = mutableMapOf<String, Any?>()
    metadata["book_title"] = title
    metadata["form"] = id
    authors?.let { metadata["book_authors"] = it.map { author -> author.name } }
    isbn?.let { metadata["book_isbn"] = it }
    language?.let { metadata["book_language"] = it }
    subjects?.bisac?.let {
        if (it.isNotEmpty()) {
            metadata["book_bisac"] = it
        }
    }
    subjects?.clil?.let {
        if (it.isNotEmpty()) {
            metadata["book_clil"] = it
        }
    }
    // The value is a string, not a boolean, and free wins over access. For example, free=true with
    // access=true records "free", and free=false with access=true records "true".
    metadata["bought"] = if (free) {
        "free"
    } else if (access) {
        "true"
    } else {
        "false"
    }
    tags?.let {
        if (it.isNotEmpty()) {
            metadata["tags"] = it
        }
    }
    // The lambda in let returns Unit, which is never null, so the elvis branch runs only when
    // formType is null. In that case "type" defaults to EPUB's serialized name.
    formType?.let { metadata["type"] = it.serializedName } ?: metadata.put("type", FormType.EPUB.serializedName)
    return metadata
}

internal fun PostingContext.postingContextMetadata(
    state: AppState
): Map<String, Any?> {
    // A found course or school returns its map early from inside let. An unknown id, or any other
    // context kind, drops through to the empty map below.
    when (this) {
        is PostingContext.Course ->
            state.courses.courses[courseId]?.courseMetadata()?.let { return it }

        is PostingContext.School ->
            state.schools.schools[schoolId]?.schoolMetadata()?.let { return it }

        else -> {}
    }
    return emptyMap()
}

internal fun PostingContext.postingContextAnalyticsName(): String {
    // The when covers every subclass with no else, so adding a PostingContext subclass fails to
    // compile until it is named here.
    return when (this) {
        is PostingContext.Course -> "Course"
        is PostingContext.EducationSolo -> "EducationSolo"
        is PostingContext.Global -> "Global"
        is PostingContext.Group -> "Group"
        is PostingContext.School -> "School"
        is PostingContext.Unknown -> "Unknown"
    }
}

internal fun ReadingActivitySource.sourceAnalyticsName(): String {
    return when (this) {
        is ReadingActivitySource.Course -> "Classroom Activity"
        is ReadingActivitySource.User -> "User Highlights"
        is ReadingActivitySource.Form -> "Form Activity"
    }
}

internal fun ReadingActivitySortKey.sortKeyAnalyticsName(): String {
    return when (this) {
        ReadingActivitySortKey.FORM -> "Page Order"
        ReadingActivitySortKey.POPULARITY -> "Popularity"
        ReadingActivitySortKey.LATEST -> "Most Recent"
    }
}

internal fun ReadingActivitySource.readingActivitySourceMetadata(
    state: AppState
): Map<String, Any?> {
    // Only course sources produce metadata. User and form sources always yield an empty map.
    when (this) {
        is ReadingActivitySource.Course ->
            state.courses.courses[courseId]?.courseMetadata()?.let { return it }

        else -> {}
    }
    return emptyMap()
}

internal fun ReadingContext.readingContextMetadata(
    state: AppState
): Map<String, Any?> {
    // This follows the same lookup as postingContextMetadata. A course or school that is missing
    // from state gives an empty map, not an error.
    when (this) {
        is ReadingContext.Course ->
            state.courses.courses[courseId]?.courseMetadata()?.let { return it }

        is ReadingContext.School ->
            state.schools.schools[schoolId]?.schoolMetadata()?.let { return it }

        else -> {}
    }
    return emptyMap()
}

internal fun Highlight.Color.highlightColorAnalyticsName(): String {
    return when (this) {
        Highlight.Color.BLUE -> "Blue"
        Highlight.Color.GREEN -> "Green"
        Highlight.Color.RED -> "Red"
        Highlight.Color.YELLOW -> "Yellow"
    }
}

internal fun Author.authorMetadata(): Map<String, Any?> {
    return mapOf("author" to id, "author_name" to name)
}

internal fun PrivacyValue.privacyAnalyticsName(): String {
    return when (this) {
        PrivacyValue.ME -> "Me"
        PrivacyValue.FRIENDS -> "Friends"
        PrivacyValue.EVERYBODY -> "Everybody"
        PrivacyValue.GROUP -> "Reading Group"
        PrivacyValue.CLASSMATES -> "Classmates"
        PrivacyValue.COURSE -> "Course"
        PrivacyValue.SCHOOLMATES -> "Schoolmates"
        PrivacyValue.SCHOOL -> "School"
        PrivacyValue.UNKNOWN -> "Unknown"
    }
}

internal fun ReaderTheme.pageColorAnalyticsName(): String {
    return when (this) {
        ReaderTheme.BLACK -> "Black"
        ReaderTheme.GRAY -> "Gray"
        ReaderTheme.SEPIA -> "Sepia"
        ReaderTheme.WHITE -> "White"
    }
}

internal fun TextAlignment.textAlignmentAnalyticsName(): String {
    return when (this) {
        TextAlignment.JUSTIFY -> "Justified"
        TextAlignment.LEFT -> "Left"
    }
}

internal fun FontSize.readerSettingAnalyticsName(): String {
    // The name comes from the constant itself, for example a constant LARGE gives "large". The
    // fixed English locale keeps the lowercasing the same on every device locale.
    return name.lowercase(Locale.ENGLISH)
}

internal fun FontFamily.fontFamilyAnalyticsName(): String {
    return when (this) {
        FontFamily.CLASSIC -> "Classic"
        FontFamily.OPEN_DYSLEXIC -> "Dyslexia"
        FontFamily.ROBOTO -> "Roboto"
        FontFamily.TIMES -> "Times"
    }
}

internal fun FeedType.feedTypeAnalyticsName(): String {
    return when (this) {
        is FeedType.Main -> "Home"
        is FeedType.Author -> "Author"
        is FeedType.Book -> "Book"
        is FeedType.Course -> "Course"
        is FeedType.Group -> "Reading Group"
        is FeedType.School -> "School"
        is FeedType.User -> "User"
        is FeedType.Unknown -> "Unknown"
    }
}

internal fun AccountType.accountTypeAnalyticsName(): String {
    return when (this) {
        AccountType.STUDENT -> "Student"
        AccountType.TEACHER -> "Teacher"
        AccountType.UNKNOWN -> "Unknown"
    }
}

internal fun FeedType.feedTypeMetadata(state: AppState): Map<String, Any?> {
    // Unlike the context helpers, this uses elvis instead of an early return, with the same result
    // for unloaded ids.
    return when (this) {
        is FeedType.School -> {
            state.schools.schools[schoolId]?.schoolMetadata() ?: emptyMap()
        }

        is FeedType.Course -> {
            state.courses.courses[courseId]?.courseMetadata() ?: emptyMap()
        }

        else -> emptyMap()
    }
}

internal fun BookstoreTarget.targetMetadata(): Map<String, Any?> {
    // Each target kind writes under its own "target_" key, so one map never mixes two kinds.
    // Unknown targets add nothing.
    return when (this) {
        is BookstoreTarget.Author -> mapOf("target_author" to authorId)

        is BookstoreTarget.Store -> mapOf("target_store" to storeId)

        is BookstoreTarget.StoreSlug -> mapOf("target_store_slug" to storeSlug)

        is BookstoreTarget.Href -> mapOf("target_href" to href)

        is BookstoreTarget.Form -> mapOf("target_form" to formId)

        is BookstoreTarget.Unknown -> emptyMap()
    }
}

internal fun BookstoreTopBarItem.topBarItemMetadata(): Map<String, Any?> {
    // The target keys all start with "target_", so the addition never overwrites "title".
    return mapOf("title" to title) + target.targetMetadata()
}

internal fun BookstoreContent.Carousel.Button.carouselButtonMetadata(): Map<String, Any?> {
    return mapOf("title" to title) + target.targetMetadata()
}

internal fun BookstoreSidebarSection.Simple.Item.sidebarItemMetadata(): Map<String, Any?> {
    return target.targetMetadata()
}

internal fun BookstoreContent.Crossline.crosslineBaseMetadata(): Map<String, Any?> {
    // The result is empty when either the header or its title is null.
    return header?.title?.let { mapOf("crossline_title" to it) } ?: emptyMap()
}

internal fun BookstoreContent.Crossline.crosslineSeeAllMetadata(): Map<String, Any?> {
    val base = crosslineBaseMetadata()
    // This local shadows the seeAll property. Without a see-all target, only the header key
    // remains.
    val seeAll = seeAll?.targetMetadata() ?: emptyMap()
    return base + seeAll
}

internal fun BookstoreContent.Crossline.Authors.crosslineAuthorMetadata(
    authorId: String
): Map<String, Any?> {
    // For example, header title "New" with authorId "a1" gives {crossline_title=New, author=a1}.
    // Without a header title, the map holds only "author".
    return crosslineBaseMetadata() + Pair("author", authorId)
}

internal fun BookstoreContent.Crossline.Forms.crosslineFormMetadata(
    formId: String
): Map<String, Any?> {
    return crosslineBaseMetadata() + Pair("form", formId)
}

internal fun BookstoreContent.Crossline.Users.crosslineUserMetadata(
    userId: String
): Map<String, Any?> {
    return crosslineBaseMetadata() + Pair("user", userId)
}

internal fun BookstoreContent.Crossline.Cards.crosslineCardMetadata(
    item: BookstoreContent.Crossline.Cards.Item
): Map<String, Any?> {
    // Keys are combined left to right: header, then "card_title", then the item's target keys.
    // None of these names collide.
    return crosslineBaseMetadata() + Pair("card_title", item.title) + item.target.targetMetadata()
}
