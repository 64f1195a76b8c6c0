// Backend stand-in: the endpoints of reading statistics and objectives, on the in-memory state.
// Statistics are computed from what the other endpoints recorded: the reader's sentence pings
// (ReaderRoutes: each sentence a page turn reached, counted once a day and form), the time
// between a session's pings (gaps over five minutes are idle), highlights, notes, replies and
// reactions (AnnotationRoutes), reviews (BookRoutes) and the forms the user owns. Days are days
// of this machine's time zone, as the client's range keys are.
package stubs.server

import java.util.Calendar
import java.util.GregorianCalendar

/** What the statistics endpoints store: each user's daily page objective. */
class StatsStore {
    val pageObjectives = mutableMapOf<String, Int>()
}

val ServerState.statsStore get() = part { StatsStore() }

/** models.User's reading_objectives (ReadingObjectives: "pages"), for fullUserJson. */
fun ServerState.readingObjectivesJson(userId: String): Map<String, Any?> =
    mapOf("reading_objectives" to mapOf("pages" to statsStore.pageObjectives[userId]))

private const val IDLE_SECONDS = 300.0

/** A day as the client keys it: yyyyMMdd. */
private fun dayOf(seconds: Double): Int = GregorianCalendar().run {
    timeInMillis = (seconds * 1000).toLong()
    get(Calendar.YEAR) * 10000 + (get(Calendar.MONTH) + 1) * 100 + get(Calendar.DAY_OF_MONTH)
}

private fun Int.nextDay(): Int = GregorianCalendar(this / 10000, this / 100 % 100 - 1, this % 100).run {
    add(Calendar.DAY_OF_MONTH, 1)
    get(Calendar.YEAR) * 10000 + (get(Calendar.MONTH) + 1) * 100 + get(Calendar.DAY_OF_MONTH)
}

/** One thing a user did in a form on a day. */
private class Event(val formId: String, val day: Int, val hour: Int, val pages: Int = 0, val seconds: Double = 0.0,
                    val annotations: Int = 0, val highlights: Int = 0, val reactions: Int = 0, val replies: Int = 0)

/** Everything [userId] did, from the other endpoints' records. */
private fun ServerState.eventsOf(userId: String): List<Event> {
    val events = mutableListOf<Event>()
    val pings = readerStore.pings.filter { it.userId == userId && it.sentenceId != null }.sortedBy { it.created }
    pings.distinctBy { Triple(it.formId, it.sentenceId, dayOf(it.created)) }.forEach {
        events += Event(it.formId, dayOf(it.created), hourOf(it.created), pages = 1)
    }
    pings.groupBy { it.session }.values.forEach { session ->
        session.zipWithNext().forEach { (ping, next) ->
            val gap = next.created - ping.created
            if (gap in 0.0..IDLE_SECONDS) events += Event(ping.formId, dayOf(ping.created), hourOf(ping.created), seconds = gap)
        }
    }
    val quotes = quoteBook.quotes
    val annotations = annotationStore
    fun add(quoteId: String, at: Double, make: (String, Int, Int) -> Event) {
        quotes[quoteId]?.let { events += make(it.formId, dayOf(at), hourOf(at)) }
    }
    annotations.highlights.filter { it.userId == userId }.forEach { add(it.quoteId, it.at) { f, d, h -> Event(f, d, h, highlights = 1) } }
    annotations.annotations.values.filter { it.userId == userId }.forEach { add(it.quoteId, it.created) { f, d, h -> Event(f, d, h, annotations = 1) } }
    annotations.replies.values.filter { it.userId == userId }.forEach { add(it.quoteId, it.created) { f, d, h -> Event(f, d, h, replies = 1) } }
    annotations.reactions.filter { it.userId == userId && it.model == "quotes" }.forEach { add(it.modelId, it.at) { f, d, h -> Event(f, d, h, reactions = 1) } }
    return events
}

private fun hourOf(seconds: Double): Int = GregorianCalendar().run {
    timeInMillis = (seconds * 1000).toLong()
    get(Calendar.HOUR_OF_DAY)
}

/** models.ReadingStatistics of [userId] for the days [from]..[to] (yyyyMMdd; null: all time). */
private fun ServerState.statistics(userId: String, from: Int?, to: Int?): Map<String, Any?> {
    val all = eventsOf(userId)
    fun inRange(day: Int) = (from == null || day >= from) && (to == null || day <= to)
    val events = all.filter { inRange(it.day) }
    val pagesByDay = all.groupBy { it.day }.mapValues { (_, e) -> e.sumOf { it.pages } }
    val readingDays = pagesByDay.filterValues { it > 0 }.keys
    // The longest run of reading days that ends in the range (a run may start before it).
    var longest = 0
    readingDays.sorted().forEach { day ->
        var length = 1
        var previous = day
        while (true) {
            val before = readingDays.firstOrNull { it.nextDay() == previous } ?: break
            length++
            previous = before
        }
        if (inRange(day)) longest = maxOf(longest, length)
    }
    val objective = statsStore.pageObjectives[userId]
    val pingsByForm = readerStore.pings.filter { it.userId == userId && it.sentenceId != null }.groupBy { it.formId }
    val started = pingsByForm.values.count { pings -> inRange(dayOf(pings.minOf { it.created })) }
    val finished = pingsByForm.count { (formId, pings) ->
        val last = books[formId]?.let { BookText(it).sentenceCount }
        pings.filter { it.sentenceId == last }.minOfOrNull { it.created }?.let { inRange(dayOf(it)) } == true
    }
    return mapOf(
        "reading" to events.groupBy { it.formId }.map { (formId, e) ->
            mapOf(
                "form" to formId,
                "pages_read" to e.sumOf { it.pages },
                "reading_time" to e.sumOf { it.seconds },
                "annotations" to e.sumOf { it.annotations },
                "highlights" to e.sumOf { it.highlights },
                "reactions" to e.sumOf { it.reactions },
                "replies" to e.sumOf { it.replies },
            )
        },
        "reading_days" to readingDays.count(::inRange),
        "longest_reading_streak" to longest,
        "days_objective_attained" to if (objective == null) 0 else pagesByDay.count { (day, pages) -> inRange(day) && pages >= objective },
        "glosing_days" to events.filter { it.annotations + it.highlights + it.replies > 0 }.map { it.day }.distinct().size,
        "started_forms" to started,
        "finished_forms" to finished,
        // Ownership has no date here, so only all-time statistics count the forms collected.
        "collected_forms" to if (from == null) access.count { it.first == userId } else 0,
        "bookstore_visits" to 0,
        "reviews" to bookStore.reviews.values.count { it.userId == userId && inRange(dayOf(it.published.toDouble())) },
    )
}

/** The stand-in's reading category of a seed book, from its tags. */
private fun categoryOf(book: SeedBook): String = when {
    "almanac" in book.tags -> "science"
    "travel" in book.tags -> "nature"
    else -> "literature"
}

private fun Call.statsUser(): StoredUser = state.users[param("id")] ?: throw ApiError.notFound("User")

private fun Call.pagesByForm(user: StoredUser): Map<String, Int> =
    state.eventsOf(user.id).groupBy { it.formId }.mapValues { (_, e) -> e.sumOf { it.pages } }.filterValues { it > 0 }

fun Routes.statsRoutes() {
    // "all-time" or a range key "yyyyMMdd-yyyyMMdd" (UserRequests.FetchReadingStatistics' batch).
    get("users/{id}/statistics/{range}") { call ->
        val user = call.statsUser()
        val range = call.param("range")
        if (range == "all-time") return@get Reply.ok(call.state.statistics(user.id, null, null))
        val days = Regex("(\\d{8})-(\\d{8})").matchEntire(range)?.groupValues?.drop(1)?.map { it.toInt() }
            ?: throw ApiError.badRequest("Bad range $range")
        Reply.ok(call.state.statistics(user.id, days[0], days[1]))
    }

    get("users/{id}/statistics/all-time/authors") { call ->
        val books = call.state.books
        val pages = mutableMapOf<String, Int>()
        call.pagesByForm(call.statsUser()).forEach { (formId, count) ->
            books[formId]?.authorIds?.forEach { pages[it] = (pages[it] ?: 0) + count }
        }
        Reply.ok(pages.entries.sortedByDescending { it.value }.map { mapOf("id" to it.key, "pages_read" to it.value) })
    }

    get("users/{id}/statistics/reading-preferences/{kind}") { call ->
        val user = call.statsUser()
        when (call.param("kind")) {
            "category" -> {
                val pages = mutableMapOf<String, Int>()
                call.pagesByForm(user).forEach { (formId, count) ->
                    call.state.books[formId]?.let(::categoryOf)?.let { pages[it] = (pages[it] ?: 0) + count }
                }
                Reply.ok(pages.map { mapOf("category" to it.key, "pages_read" to it.value) })
            }
            "hour" -> Reply.ok(call.state.eventsOf(user.id).filter { it.pages > 0 }.groupBy { it.hour }.toSortedMap()
                .map { (hour, e) -> mapOf("hour" to hour, "pages_read" to e.sumOf { it.pages }) })
            else -> throw ApiError.notFound("Preferences")
        }
    }

    // HTTPUser.ReadingObjectives {"reading_objectives": {"pages": N or null}}: the user's own.
    put("users/{id}") { call ->
        val user = call.requireUser()
        if (user.id != call.param("id")) throw ApiError(403, "Only the user themself can do this")
        if (call.json().has("stripe")) return@put call.updateStripe(user)
        if (call.json().has("device")) return@put call.updateDevice(user)
        if (!call.json().has("reading_objectives")) return@put call.updateAccount(user)
        val objectives = call.json().get("reading_objectives")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw ApiError.badRequest("reading_objectives is required")
        val pages = objectives.get("pages")?.takeIf { it.isJsonPrimitive }?.asInt
        if (pages != null && pages <= 0) throw ApiError(406, "The objective must be positive", "invalid", "pages")
        if (pages == null) call.state.statsStore.pageObjectives.remove(user.id) else call.state.statsStore.pageObjectives[user.id] = pages
        Reply.noContent()
    }
}
