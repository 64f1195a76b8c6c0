/*
 * Loads a page of reading activities for one source (a user, a form or a course) under the filters
 * held in ReadingActivityParams. buildRequestCall turns the filters into query values, then
 * chooses the form, course and user ids by source type. onSuccess first dispatches the page as
 * Success, then gathers the ids the activities refer to and dispatches one batch fetch per kind of
 * related entity.
 */
package com.garvira.android.flux.requests

import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingActivityFilter
import com.garvira.android.models.ReadingActivityParams
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.network.models.Model
import retrofit2.Call
import org.rekotlin.Action
import app.network.GarviraApiService as ApiService
import okhttp3.Headers

class ReadingActivityRequests {

  class Fetch(
    val readingActivityParams: ReadingActivityParams,
    val offset: Int = 0,
    val limit: Int = 50
  ) : DragonstoneRequest<List<ReadingActivity>>() {

    data class Success(
      val readingActivityParams: ReadingActivityParams,
      val readingActivities: List<ReadingActivity>
    ) : Action

    override fun buildRequestCall(client: ApiService): Call<List<ReadingActivity>> {
      val sortKey = readingActivityParams.sortKey.serializedName
      // Colour and annotation kind filters are sent as their raw values; sort key and types use
      // their serialized names.
      val colors = readingActivityParams.colors.map(ReadingActivityFilter.Color::value)
      val annotationKinds = readingActivityParams.annotationKinds.map(ReadingActivityFilter.AnnotationKind::value)
      // Kept mutable because a colour or annotation kind filter also adds its type: with colours
      // [yellow] and no chosen types, types becomes [Highlights' serialized name].
      val types = readingActivityParams.types.map(ReadingActivityFilter.Type::serializedName).toMutableList()

      if (colors.isNotEmpty()) {
        types.add(ReadingActivityFilter.Type.Highlights.serializedName)
      }
      if (annotationKinds.isNotEmpty()) {
        types.add(ReadingActivityFilter.Type.Annotations.serializedName)
      }

      return when (val activitySource = readingActivityParams.readingActivitySource) {
        is ReadingActivitySource.User -> {
          // For a user source the only user id sent is that user's, and the form comes from the
          // params.
          client.fetchReadingActivities(
            colors,
            readingActivityParams.courseIds,
            readingActivityParams.groupIds,
            readingActivityParams.formId,
            types,
            annotationKinds,
            listOf(activitySource.userId),
            sortKey,
            limit,
            offset
          )
        }
        is ReadingActivitySource.Form -> {
          // For a form source the form comes from the source and the users are teachers, students
          // and members joined in that order.
          client.fetchReadingActivities(
            colors,
            readingActivityParams.courseIds,
            readingActivityParams.groupIds,
            activitySource.formId,
            types,
            annotationKinds,
            readingActivityParams.teacherIds + readingActivityParams.studentIds + readingActivityParams.memberIds,
            sortKey,
            limit,
            offset
          )
        }
        is ReadingActivitySource.Course -> {
          // Group ids are left to the call's default
          client.fetchReadingActivities(
            colors,
            listOf(activitySource.courseId),
            formId = readingActivityParams.formId,
            type = types,
            annotationKind = annotationKinds,
            userId = readingActivityParams.teacherIds + readingActivityParams.studentIds,
            sort = sortKey,
            limit = limit,
            offset = offset
          )
        }
      }
    }

    /**
     * The page is dispatched before any related fetch, so it reaches state first.
     */
    override fun onSuccess(result: List<ReadingActivity>, headers: Headers) {
      dispatch(Success(readingActivityParams, result))

      // Ids are collected in activity order and duplicates are kept.
      val quoteIds = mutableListOf<String>()
      val courseIds = mutableListOf<String>()
      val userIds = mutableListOf<String>()
      val annotationIds = mutableListOf<String>()
      val reactionIds = mutableListOf<String>()
      val readAloudIds = mutableListOf<String>()

      result.forEach { readingActivity ->
        quoteIds.add(readingActivity.quoteId)
        // Activities without a course and highlights with null id lists add nothing.
        readingActivity.courseId?.let { courseIds.add(it) }
        readingActivity.highlights.forEach { highlight ->
          userIds.add(highlight.userId)
          highlight.annotationsIds?.let { annotationIds.addAll(it) }
          highlight.reactions?.let { reactionIds.addAll(it) }
          highlight.readAloudIds?.let(readAloudIds::addAll)
        }
      }

      val readingContext = readingActivityParams.readingActivitySource.readingContext

      // Reactions are fetched only when the source has a reading context; with none, no reaction
      // fetch is dispatched.
      readingContext?.let {
        ReactionsRequests.BatchFetch(Model.QUOTES, quoteIds, it)
      }?.let(dispatch)
      // The other batch fetches are dispatched even when their id lists are empty.
      readAloudIds.toList().let(ReadAloudsRequests::BatchFetchByIds).let(dispatch)
      QuotesRequests.BatchFetchById(quoteIds.toList(), readingContext).let(dispatch)
      CoursesRequests.BatchFetch(courseIds.toList()).let(dispatch)
      UserRequests.BatchFetch(userIds.toList()).let(dispatch)
      AnnotationsRequests.BatchFetch(annotationIds.toList()).let(dispatch)

      // Reading groups are fetched only for a user source, for that user.
      if (readingActivityParams.readingActivitySource is ReadingActivitySource.User) {
        dispatch(
          UserRequests.FetchReadingGroups(
            readingActivityParams.readingActivitySource.userId
          )
        )
      }
    }
  }
}
