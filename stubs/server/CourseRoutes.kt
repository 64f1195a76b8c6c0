// Backend stand-in: the endpoints of courses, schools, course books and students, statistics of classes, on the in-memory state.
// Students of a classroom and members of a school are the memberships that invite codes fill
// (AuthRoutes); join requests are invitations (NotificationRoutes). A school's subscription is
// expired and a user has none unless a test's own call sets it, and without them no classroom is
// created. Classes of an outside classroom service and reading activity come from test hooks.
package stubs.server

const val COURSE_REQUEST = "request invite to course"
const val SCHOOL_REQUEST = "request invite to school"

/**
 * A school; [location] is where it stands, (longitude, latitude), and [formRequestActivated] lets
 * its students ask for books they can't read (its administrators' setting, which no app call makes).
 */
class StoredSchool(
    val id: String, val name: String, val description: String?, val address: String?,
    val location: Pair<Double, Double>? = null, var formRequestActivated: Boolean = false,
) {
    /** Seconds; in the past (expired) unless a test subscribes the school. */
    var subscriptionEnd = System.currentTimeMillis() / 1000 - 86_400
    val teacherCode = "T-$id".uppercase()
    val studentCode = "S-$id".uppercase()
    fun subscribed() = subscriptionEnd > System.currentTimeMillis() / 1000
}

class StoredCourse(val id: String, var name: String, val schoolId: String?, teacherId: String, val grant: Pair<String, String>? = null) {
    val teacherIds = linkedSetOf(teacherId)
    val formIds = mutableListOf<String>()
    var level: String? = null
    var subject: String? = null
    var archived = false
    var image: String? = null
    var cover: String? = null
    var lastActivity = System.currentTimeMillis() / 1000
    val studentCode = "C-$id".uppercase()
}

/** A class of an outside classroom service (Google Classroom, Microsoft Teams), with its students. */
class ExternalClass(val externalId: String, val name: String, val studentIds: List<String>)

/** Reading done in a classroom: what the statistics add up. */
class CourseActivity(
    val courseId: String, val userId: String, val formId: String?, val time: Long,
    val pagesRead: Int = 0, val readingSeconds: Double = 0.0, val highlights: Int = 0, val notes: Int = 0, val comments: Int = 0,
)

class CourseStore {
    val schools = linkedMapOf<String, StoredSchool>()
    val courses = linkedMapOf<String, StoredCourse>()
    /** (provider, user id) -> the user's classes at that provider. */
    val externalClasses = mutableMapOf<Pair<String, String>, MutableList<ExternalClass>>()
    val activity = mutableListOf<CourseActivity>()
    val images = mutableMapOf<String, ByteArray>()
}

val ServerState.courseStore get() = part { CourseStore() }

fun ServerState.membersOf(id: String): MutableSet<String> = memberships.getOrPut(id) { linkedSetOf() }

private fun ServerState.schoolMembers(school: StoredSchool, accountType: String) =
    membersOf(school.id).mapNotNull(users::get).filter { it.accountType == accountType }

// Test hooks.

fun ServerState.addSchool(
    name: String, description: String? = null, address: String? = null,
    location: Pair<Double, Double>? = null, formRequestActivated: Boolean = false,
): StoredSchool = StoredSchool("school-${courseStore.schools.size + 1}", name, description, address, location, formRequestActivated)
    .also { courseStore.schools[it.id] = it }

fun ServerState.subscribeSchool(schoolId: String, days: Int = 365) {
    courseStore.schools.getValue(schoolId).subscriptionEnd = System.currentTimeMillis() / 1000 + days * 86_400L
}

fun ServerState.subscribe(userId: String) {
    users.getValue(userId).hasSubscription = true
}

fun ServerState.addExternalClass(provider: String, userId: String, externalId: String, name: String, studentIds: List<String> = emptyList()) {
    courseStore.externalClasses.getOrPut(provider to userId) { mutableListOf() } += ExternalClass(externalId, name, studentIds)
}

fun ServerState.recordActivity(activity: CourseActivity) {
    courseStore.activity += activity
}

/**
 * A classroom made by [teacherId] (in [schoolId] if given), as creating one does. Its id is its
 * slug too, in the form a classroom link takes ("/classroom/course1": lowercase letters and digits).
 */
fun ServerState.addCourse(name: String, teacherId: String, schoolId: String? = null, grant: Pair<String, String>? = null): StoredCourse =
    StoredCourse("course${courseStore.courses.size + 1}", name, schoolId, teacherId, grant).also { courseStore.courses[it.id] = it }

fun Routes.courseRoutes() {
    get("users/{id}/courses") { call ->
        val userId = call.param("id")
        val courses = call.state.courseStore.courses.values.filter { userId in it.teacherIds || userId in call.state.membersOf(it.id) }
        val sorted = if (call.query("sort") == "-last_activity") courses.sortedByDescending { it.lastActivity } else courses.sortedBy { it.name.lowercase() }
        call.page(sorted.map { courseJson(call, it) })
    }

    get("{slug}/courses") { call ->
        val user = call.requireUser()
        val slug = call.param("slug")
        if (slug !in user.connections) throw ApiError(400, "No $slug account with classroom access", "insufficient-scopes")
        Reply.ok(call.state.courseStore.externalClasses[slug to user.id].orEmpty().map { mapOf("external_id" to it.externalId, "name" to it.name) })
    }

    // Imports a class of the outside service, or syncs the classroom already made from it.
    post("{slug}/courses") { call ->
        val user = call.requireUser()
        val slug = call.param("slug")
        val externalId = call.json().string("external_id") ?: throw ApiError.badRequest("external_id is required")
        val external = call.state.courseStore.externalClasses[slug to user.id]?.firstOrNull { it.externalId == externalId }
            ?: throw ApiError.notFound("Class")
        val course = call.state.courseStore.courses.values.firstOrNull { it.grant == slug to externalId }
            ?: call.state.run { requireSubscription(user); addCourse(external.name, user.id, grant = slug to externalId) }
        course.name = external.name
        call.state.membersOf(course.id) += external.studentIds.filter(call.state.users::containsKey)
        Reply.ok(courseJson(call, course))
    }

    post("schools/{id}/courses") { call ->
        val user = call.requireUser()
        val school = call.school()
        if (user.accountType != "TEACHER" || user.id !in call.state.membersOf(school.id)) throw ApiError(403, "Only the school's teachers create classrooms")
        val name = call.json().string("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError(406, "A name is required", "invalid", "name")
        if (!school.subscribed()) throw ApiError(402, "The school's subscription has expired", "no-subscription")
        call.state.requireSubscription(user)
        Reply.ok(courseJson(call, call.state.addCourse(name, user.id, school.id)))
    }

    get("courses/{id}") { call -> Reply.ok(courseJson(call, call.course())) }

    put("courses/{id}") { call ->
        val course = call.teacherCourse()
        val body = call.json()
        body.string("name")?.let { course.name = it }
        if (body.has("level")) course.level = body.string("level")
        if (body.has("subject")) course.subject = body.string("subject")
        if (body.has("archived")) course.archived = body.get("archived").asBoolean
        Reply.ok(mapOf("status" to 200))
    }

    put("courses/{id}/cover") { call -> call.uploadCourseImage("cover") { course, name -> course.cover = name } }
    put("courses/{id}/image") { call -> call.uploadCourseImage("image") { course, name -> course.image = name } }

    get("images/courses/{name}") { call ->
        Reply.bytes(call.state.courseStore.images[call.param("name")] ?: throw ApiError.notFound("Image"), "image/jpeg")
    }

    delete("courses/{id}") { call ->
        val course = call.teacherCourse()
        call.state.courseStore.courses.remove(course.id)
        call.state.memberships.remove(course.id)
        Reply.ok(mapOf("status" to 200))
    }

    patch("courses/{id}/forms") { call ->
        val course = call.teacherCourse()
        val formId = call.query("form")?.takeIf(call.state.books::containsKey) ?: throw ApiError.notFound("Form")
        if (formId !in course.formIds) course.formIds += formId
        Reply.ok(mapOf("status" to 200))
    }

    delete("courses/{id}/forms") { call ->
        call.teacherCourse().formIds.remove(call.query("form"))
        Reply.ok(mapOf("status" to 200))
    }

    post("courses/{id}/students/{user_id}") { call ->
        val course = call.teacherCourse()
        val student = call.state.users[call.param("user_id")]?.takeIf { it.accountType == "STUDENT" } ?: throw ApiError.notFound("Student")
        call.state.membersOf(course.id) += student.id
        Reply.ok(mapOf("status" to 200))
    }

    delete("courses/{course_id}/students/{user_id}") { call ->
        val course = call.teacherCourse(call.param("course_id"))
        if (!call.state.membersOf(course.id).remove(call.param("user_id"))) throw ApiError.notFound("Student")
        Reply.ok(mapOf("status" to 200))
    }

    // A student asks the classroom's first teacher, who accepts (POST invitations/{token}) or declines.
    post("courses/{id}/request-invite") { call ->
        val user = call.requireUser()
        val course = call.course()
        if (user.id in call.state.membersOf(course.id)) throw ApiError(409, "Already a member")
        val invitation = call.state.joinRequest(course.id, user.id)
            ?: call.state.invite(COURSE_REQUEST, user.id, course.teacherIds.first(), "course" to course.id) { it.membersOf(course.id) += user.id }
        Reply.ok(mapOf("token" to invitation.token))
    }

    get("courses/{id}/requests") { call ->
        val course = call.teacherCourse()
        call.page(call.state.invitations.values.filter { it.type == COURSE_REQUEST && it.fields["course"] == course.id }.map { invitationJson(call, it) })
    }

    get("courses/{id}/statistics") { call ->
        val course = call.course()
        val records = call.activity(course)
        Reply.ok(mapOf(
            "comments" to records.sumOf { it.comments },
            "highlights" to records.sumOf { it.highlights },
            "notes" to records.sumOf { it.notes },
            "readers" to records.map { it.userId }.distinct().size,
            "reading_time" to records.sumOf { it.readingSeconds },
            "students" to call.state.membersOf(course.id).size,
            "pages_read" to records.sumOf { it.pagesRead },
        ))
    }

    get("courses/{id}/statistics/leaderboard") { call ->
        Reply.ok(call.frames(call.course()).map { (time, records) ->
            mapOf(
                "time" to time,
                "unique_readers" to records.map { it.userId }.distinct().size,
                "reading_time" to records.groupBy { it.userId }.mapValues { (_, r) -> r.sumOf { it.readingSeconds } },
            )
        })
    }

    get("courses/{id}/statistics/annotations") { call ->
        fun items(records: List<CourseActivity>, count: (CourseActivity) -> Int) = records.filter { count(it) > 0 }.groupBy { it.formId.orEmpty() }
            .map { (formId, r) -> mapOf("id" to formId, "users" to r.groupBy { it.userId }.map { (id, u) -> mapOf("id" to id, "count" to u.sumOf(count)) }) }
        Reply.ok(call.frames(call.course()).map { (time, records) ->
            mapOf("time" to time, "comments" to items(records) { it.comments }, "highlights" to items(records) { it.highlights }, "notes" to items(records) { it.notes })
        })
    }

    get("users/{id}/schools") { call ->
        val userId = call.param("id")
        call.page(call.state.courseStore.schools.values.filter { userId in call.state.membersOf(it.id) }.map { schoolJson(call, it) })
    }

    get("schools/{id}") { call -> Reply.ok(schoolJson(call, call.school())) }
    get("schools/{id}/teachers") { call -> call.page(call.state.schoolMembers(call.school(), "TEACHER").map { nestedUser(call, it) }) }
    get("schools/{id}/students") { call -> call.page(call.state.schoolMembers(call.school(), "STUDENT").map { nestedUser(call, it) }) }

    get("schools/{id}/courses") { call ->
        val school = call.school()
        call.page(call.state.courseStore.courses.values.filter { it.schoolId == school.id }.map { courseJson(call, it) })
    }

    get("schools/{id}/requests") { call ->
        val school = call.school()
        call.page(call.state.invitations.values.filter { it.type == SCHOOL_REQUEST && it.fields["school"] == school.id }.map { invitationJson(call, it) })
    }
}

private fun ServerState.requireSubscription(user: StoredUser) {
    if (!user.hasSubscription) throw ApiError(402, "A subscription is required to create a classroom", "no-subscription")
}

private fun ServerState.joinRequest(courseId: String, userId: String) =
    invitations.values.firstOrNull { it.type == COURSE_REQUEST && it.from == userId && it.fields["course"] == courseId }

private fun Call.course(id: String = param("id")) = state.courseStore.courses[id] ?: throw ApiError.notFound("Course")

private fun Call.school() = state.courseStore.schools[param("id")] ?: throw ApiError.notFound("School")

private fun Call.teacherCourse(id: String = param("id")): StoredCourse {
    val user = requireUser()
    return course(id).also { if (user.id !in it.teacherIds) throw ApiError(403, "Only the classroom's teachers can do this") }
}

private fun Call.uploadCourseImage(kind: String, set: (StoredCourse, String) -> Unit): Reply {
    val course = teacherCourse()
    val bytes = bodyBytes.takeIf { it.isNotEmpty() } ?: throw ApiError.badRequest("An image is required")
    val name = "${course.id}-$kind-${state.courseStore.images.size + 1}.jpg"
    state.courseStore.images[name] = bytes
    set(course, name)
    return Reply.ok(mapOf("status" to 200))
}

/** The classroom's activity between `start` and `end` (seconds), for one `student` and one `form` when given. */
private fun Call.activity(course: StoredCourse): List<CourseActivity> {
    val start = query("start")?.toLongOrNull() ?: 0
    val end = query("end")?.toLongOrNull() ?: Long.MAX_VALUE
    return state.courseStore.activity.filter {
        it.courseId == course.id && it.time in start..end &&
            (query("student") == null || it.userId == query("student")) && (query("form") == null || it.formId == query("form"))
    }
}

/** The period cut into `steps` frames: each frame's start and its activity. */
private fun Call.frames(course: StoredCourse): List<Pair<Long, List<CourseActivity>>> {
    val records = activity(course)
    val start = query("start")?.toLongOrNull() ?: 0
    val end = query("end")?.toLongOrNull() ?: (System.currentTimeMillis() / 1000)
    val steps = (query("steps")?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val width = ((end - start) / steps).coerceAtLeast(1)
    return (0 until steps).map { step ->
        val from = start + step * width
        from to records.filter { it.time >= from && (it.time < from + width || step == steps - 1) }
    }
}

/** models.Course as [call]'s user sees it: codes and edit rights for its teachers. */
fun courseJson(call: Call, course: StoredCourse): Map<String, Any?> {
    val viewer = call.user?.id
    val students = call.state.membersOf(course.id)
    val teacher = viewer in course.teacherIds
    val school = course.schoolId?.let(call.state.courseStore.schools::get)
    return mapOf(
        "id" to course.id,
        "name" to course.name,
        "slug" to course.id,
        "students" to students.toList(),
        "forms" to course.formIds,
        "teachers" to course.teacherIds.toList(),
        "image" to course.image?.let { "${call.baseUrl}images/courses/$it" },
        "cover" to course.cover?.let { "${call.baseUrl}images/courses/$it" },
        "can" to mapOf("edit" to teacher, "delete" to teacher, "post" to (teacher || viewer in students)),
        "school" to school?.let { schoolJson(call, it) },
        "kind" to "PREMIUM",
        "_me" to mapOf("member" to (viewer in students || teacher), "request" to viewer?.let { call.state.joinRequest(course.id, it)?.token }),
        "level" to course.level,
        "subject" to course.subject,
        "grant_type" to course.grant?.let { mapOf("slug" to it.first, "id" to it.second) },
        "codes" to if (teacher) mapOf("student" to course.studentCode) else null,
        "archived" to course.archived,
        "has_subscription" to (school?.subscribed() ?: course.teacherIds.any { call.state.users[it]?.hasSubscription == true }),
    )
}

/** models.School; its codes for its teachers. */
fun schoolJson(call: Call, school: StoredSchool): Map<String, Any?> {
    val viewer = call.user
    val member = viewer != null && viewer.id in call.state.membersOf(school.id)
    return mapOf(
        "id" to school.id,
        "slug" to school.id,
        "name" to school.name,
        "postal_address" to school.address,
        "location" to school.location?.let { (longitude, latitude) -> mapOf("type" to "Point", "coordinates" to listOf(longitude, latitude)) },
        "form_request_activated" to school.formRequestActivated,
        "description" to school.description,
        "_me" to mapOf("member" to member),
        "can" to mapOf("post" to member, "edit" to (member && viewer?.accountType == "TEACHER")),
        "subscription" to mapOf("end_date" to school.subscriptionEnd),
        "codes" to if (member && viewer?.accountType == "TEACHER") mapOf("student" to school.studentCode, "teacher" to school.teacherCode) else null,
    )
}
