/*
 * Models one notification record for Gson, with snake_case keys such as reading_group, course,
 * school and readaloud mapped onto id-named properties through SerializedName. Most reference
 * fields are nullable ids whose presence depends on the notification type. The readingContext
 * property combines type, reported, courseId and schoolId to derive a course or school context.
 * The nested Kind and Reported.Type enums define the wire strings for notification kinds and
 * reported-item kinds.
 */
package com.garvira.android.models

import com.garvira.android.extensions.EnumJsonAdapter
import com.google.gson.annotations.JsonAdapter as GsonJsonAdapter
import com.google.gson.annotations.SerializedName

data class Notification (
  val id: String,
  val type: Kind?,
  val user: String,
  val created: EpochTimestamp,
  val activity: String?,
  val comment: String?,
  val follower: String?,
  val token: String?,
  val inviter: String?,
  val requester: String?,
  val annotation: String?,
  @SerializedName("reading_group") val readingGroupId: String?,
  @SerializedName("course") val courseId: String?,
  val source: String?,
  @SerializedName("school") val schoolId: String?,
  @SerializedName("readaloud") val readAloudId: String?,
  val accepter: String?,
  val reported: Reported?,
  val reporter: String?
) {

  val readingContext: ReadingContext?
    get() {
      // For a read-aloud reply the course id wins over the school id: courseId "c1" with schoolId
      // "s1" gives Course("c1"), and both null give null.
      return if (type == Kind.ReadAloudReply) {
        when {
          courseId != null -> ReadingContext.Course(courseId)
          schoolId != null -> ReadingContext.School(schoolId)
          else -> null
        }
      } else if (type == Kind.Report) {
        when {
          // A report yields a context only when the reported item is a read-aloud reply, with the
          // same course-before-school order; a null reported makes this check false, so the result
          // is null.
          reported?.type == Reported.Type.ReadAloudReply -> when {
            courseId != null -> ReadingContext.Course(courseId)
            schoolId != null -> ReadingContext.School(schoolId)
            else -> null
          }
          else -> null
        }
      } else {
        // Every other kind, and a null type, has no reading context.
        null
      }
    }

  /**
   * Gson matches each constant by its SerializedName string, so Kotlin names may differ from wire
   * values, as with Comment and activity-comment.
   */
  enum class Kind {
    @SerializedName("activity-mention") ActivityMention,
    @SerializedName("annotation-mention") AnnotationMention,
    @SerializedName("annotation-reply") AnnotationReply,
    @SerializedName("activity-comment") Comment,
    @SerializedName("comment-mention") CommentMention,
    @SerializedName("course-join-acceptance") CourseJoinAcceptance,
    @SerializedName("course-join-request") CourseJoinRequest,
    @SerializedName("course-post") CoursePost,
    @SerializedName("following") Following,
    @SerializedName("friend-request") FriendRequest,
    @SerializedName("friend-request-acceptance") FriendRequestAcceptance,
    @SerializedName("readaloud-reply") ReadAloudReply,
    @SerializedName("reading-group-join-request") GroupJoinRequest,
    @SerializedName("reading-group-invitation") ReadingGroupInvitation,
    @SerializedName("reading-group-post") ReadingGroupPost,
    @SerializedName("reply-mention") ReplyMention,
    @SerializedName("report") Report,
    @SerializedName("school-join-acceptance") SchoolJoinAcceptance,
    @SerializedName("school-join-request") SchoolJoinRequest,
    @SerializedName("school-post") SchoolPost
  }

  data class Reported (
    val id: String,
    val type: Type
  ) {

    @GsonJsonAdapter(Type.JsonAdapter::class)
    enum class Type(val serializedName: String) {
      Annotation("annotation"),
      AnnotationReply("annotation-reply"),
      Activity("activity"),
      ActivityComment("activity-comment"),
      ReadAloudReply("readaloud-reply"),
      Review("review"),
      Unknown("unknown") ;

      /**
       * Built from every constant, with Unknown handed in as a separate argument alongside the
       * serializedName getter.
       */
      class JsonAdapter : EnumJsonAdapter<Type>(Type.values(), Unknown, Type::serializedName)

    }

  }

}
