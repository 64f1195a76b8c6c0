package com.garvira.android.models

import com.garvira.android.extensions.EnumJsonAdapter
import com.google.gson.annotations.JsonAdapter as b_2
import com.google.gson.annotations.SerializedName as c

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
  @c("reading_group") val readingGroupId: String?,
  @c("course") val courseId: String?,
  val source: String?,
  @c("school") val schoolId: String?,
  @c("readaloud") val readAloudId: String?,
  val accepter: String?,
  val reported: Reported?,
  val reporter: String?
) {

  val readingContext: ReadingContext?
    get() {
      // Only read-aloud replies, or reports whose target is a read-aloud reply, get a context;
      // every other kind gives null.
      return if (type == Kind.ReadAloudReply) {
        // A course id takes precedence over a school id when both are present.
        when {
          courseId != null -> ReadingContext.Course(courseId)
          schoolId != null -> ReadingContext.School(schoolId)
          else -> null
        }
      } else if (type == Kind.Report) {
        when {
          // A report's context depends on what was reported, not on the report itself.
          reported?.type == Reported.Type.ReadAloudReply -> when {
            courseId != null -> ReadingContext.Course(courseId)
            schoolId != null -> ReadingContext.School(schoolId)
            else -> null
          }
          else -> null
        }
      } else {
        null
      }
    }

  /**
   * Each constant maps to the wire string in its annotation; renaming a constant keeps parsing
   * intact, changing the string does not.
   */
  enum class Kind {
    @c("activity-mention") ActivityMention,
    @c("annotation-mention") AnnotationMention,
    @c("annotation-reply") AnnotationReply,
    @c("activity-comment") Comment,
    @c("comment-mention") CommentMention,
    @c("course-join-acceptance") CourseJoinAcceptance,
    @c("course-join-request") CourseJoinRequest,
    @c("course-post") CoursePost,
    @c("following") Following,
    @c("friend-request") FriendRequest,
    @c("friend-request-acceptance") FriendRequestAcceptance,
    @c("readaloud-reply") ReadAloudReply,
    @c("reading-group-join-request") GroupJoinRequest,
    @c("reading-group-invitation") ReadingGroupInvitation,
    @c("reading-group-post") ReadingGroupPost,
    @c("reply-mention") ReplyMention,
    @c("report") Report,
    @c("school-join-acceptance") SchoolJoinAcceptance,
    @c("school-join-request") SchoolJoinRequest,
    @c("school-post") SchoolPost
  }

  data class Reported (
    val id: String,
    val type: Type
  ) {

    /**
     * Type strings that match no constant parse as Unknown instead of failing.
     */
    @b_2(Type.JsonAdapter::class)
    enum class Type(val serializedName: String) {
      Annotation("annotation"),
      AnnotationReply("annotation-reply"),
      Activity("activity"),
      ActivityComment("activity-comment"),
      ReadAloudReply("readaloud-reply"),
      Review("review"),
      Unknown("unknown") ;

      class JsonAdapter : EnumJsonAdapter<Type>(Type.values(), Unknown, Type::serializedName)

    }

  }

}
