/*
 * Models one activity-feed entry read from JSON, with each @SerializedName mapping a wire key to a
 * differently named property. Which of the optional fields are filled depends on itemType. The
 * nested enum pairs each type's wire name with an analytics label and decides whether reactions
 * and comments are allowed.
 */
package com.garvira.android.models

import com.garvira.android.extensions.EnumJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class FeedItem(
  val id: String,
  @SerializedName("type") val itemType: FeedItemType = FeedItemType.UNKNOWN,
  @SerializedName("user") val userId: String?,
  val created: EpochTimestamp,
  val acl: Acl? = null,
  @SerializedName("quotes") val highlights: List<Highlight>? = null,
  @SerializedName("reading_group") val readingGroupId: String? = null,
  @SerializedName("form") val formId: String? = null,
  @SerializedName("users") val userIds: List<String>? = null,
  @SerializedName("friends") val friendIds: List<String>? = null,
  val creator: String? = null,
  val content: UserContent? = null,
  @SerializedName("target") val targetId: String? = null,
  @SerializedName("course") val courseId: String? = null,
  @SerializedName("school") val schoolId: String? = null,
  @SerializedName("book") val bookId: String? = null,
  @SerializedName("review") val reviewId: String? = null,
  @SerializedName("readalouds") val readAloudIds: List<String>? = null
) {
  /**
   * Registers the companion object as this enum's Gson adapter, so values are matched by their
   * serialized names rather than by constant names.
   */
  @JsonAdapter(FeedItemType.JsonAdapter::class)
  enum class FeedItemType(private val serializedName: String, val analyticsName: String) {
    HIGHLIGHTS("highlights", "Highlights"),
    FRIENDS("friends", "Friends"),
    /**
     * GROUPS stands for members joining a group; its makerId comes from userIds, not userId.
     */
    GROUPS("reading-group-joins", "Reading Group Joins"),
    GROUP_CREATION("reading-group-creation", "Reading Group Creation"),
    POST_READING_GROUP("post-reading-group", "Post Reading Group"),
    POST_USER("post-user", "Post User"),
    COURSE_CREATION("course-creation", "Course Creation"),
    POST_COURSE("post-course", "Post Course"),
    POST_SCHOOL("post-school", "Post School"),
    REVIEW_CREATION("review-creation", "Review Creation"),
    READ_ALOUDS("readalouds", "Read Alouds"),
    UNKNOWN("unknown", "Unknown");

    /**
     * Only HIGHLIGHTS and READ_ALOUDS return false, so UNKNOWN items still allow reactions and
     * comments.
     */
    val canReactAndComment: Boolean
      get() = when (this) {
        HIGHLIGHTS -> false
        READ_ALOUDS -> false
        else -> true
      }

    // Maps serialized names to values, falling back to UNKNOWN
    companion object JsonAdapter :
      EnumJsonAdapter<FeedItemType>(values(), UNKNOWN, FeedItemType::serializedName)
  }
}
