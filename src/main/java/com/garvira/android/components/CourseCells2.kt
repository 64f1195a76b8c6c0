/*
 * Binds a course into a feed cell: its name, a cover image and a round avatar loaded at each
 * view's measured width, plural count labels for forms and students, and a click that opens the
 * course. FeedCourseItemCell looks the course up in app state by id and hands it to the
 * companion's bind. bind always calls clearViews first, so a recycled view never shows stale
 * content. If an image view has not been laid out yet, a one-shot layout listener waits for its
 * width before loading. Those listeners are kept in a weak map so clearViews can detach any that
 * have not fired.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.openCourse
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.ui.base.ConnectedCell
import app.core.AppHolder
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import com.garvira.android.R
import com.garvira.android.R.plurals as PluralResources

class CourseCells2 {

  private companion object Binder {

    /**
     * Maps each image view to the layout listener still waiting on it. Keys and values are weak,
     * so this map keeps neither the view nor the listener alive. bind adds entries, and clearViews
     * or the listener itself removes them.
     */
    private val pendingLayoutListeners = WeakHashMap<View, WeakReference<View.OnLayoutChangeListener>>()

    /**
     * Only view.context and course.id are used; clicked is passed but not read.
     */
    private fun openCourse(
      view: View,
      course: Course,
      clicked: View
    ) {
      view.context.openCourse(course.id)
    }

    fun bind(view: View, course: Course?) {
      // Clearing first cancels any image request and any pending layout listener left on this
      // recycled view by an earlier bind. Without it, an older course's image could arrive after
      // this one. A null course leaves the cell fully blank.
      clearViews(view)
      if (course == null) {
        return
      }
      view.findViewById<TextView>(R.id.courseNameLabel).text = course.name
      val coverImage = view.findViewById<ImageView>(R.id.backgroundImage)
      // The request URL is sized to the view's pixel width, so it is built now only when the view
      // has a non-zero size and no pending layout. For example, a view measured 360 px wide asks
      // for a 360-wide cover. Otherwise the width could be 0 or out of date.
      if (coverImage.width > 0 && coverImage.height > 0 && !coverImage.isLayoutRequested) {
        AppHolder.imageLoader
          .load(
            ImageUrls.withWidth(
              course.coverUrlOrDefault,
              view.findViewById<ImageView>(
                R.id.backgroundImage
              ).width
            )
          )
          .into(view.findViewById<ImageView>(R.id.backgroundImage))
      } else {
        // Deferred path: on the next layout pass the width is read again from view, after layout
        // has set it.
        coverImage.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
          override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
          ) {
            // The listener removes itself and its map entry so the load runs once per bind.
            // Otherwise every later layout pass would request the image again.
            v.removeOnLayoutChangeListener(this)
            pendingLayoutListeners.remove(v)
            AppHolder.imageLoader
              .load(
                ImageUrls.withWidth(
                  course.coverUrlOrDefault,
                  view.findViewById<ImageView>(
                    R.id.backgroundImage
                  ).width
                )
              )
              .into(view.findViewById<ImageView>(R.id.backgroundImage))
          }
        }.also { pendingLayoutListeners[coverImage] = WeakReference(it) })
      }
      // Same sizing and deferral rules as the cover, but for the avatar, using the course's image
      // URL.
      val groupIcon = view.findViewById<CircleImageView>(R.id.groupAvatar)
      if (groupIcon.width > 0 && groupIcon.height > 0 && !groupIcon.isLayoutRequested) {
        AppHolder.imageLoader
          .load(
            ImageUrls.withWidth(
              course.imageUrlOrDefault,
              view
                .findViewById<CircleImageView>(
                  R.id.groupAvatar
                ).width
            )
          )
          .into(view.findViewById<CircleImageView>(R.id.groupAvatar))
      } else {
        groupIcon.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
          override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
          ) {
            v.removeOnLayoutChangeListener(this)
            pendingLayoutListeners.remove(v)
            AppHolder.imageLoader
              .load(
                ImageUrls.withWidth(
                  course.imageUrlOrDefault,
                  view
                    .findViewById<CircleImageView>(
                      R.id.groupAvatar
                    ).width
                )
              )
              .into(view.findViewById<CircleImageView>(R.id.groupAvatar))
          }
        }.also { pendingLayoutListeners[groupIcon] = WeakReference(it) })
      }

      // Null id lists count as 0. getQuantityString uses the count both to pick the plural form
      // and as the format argument.
      val formCount = course.formIds?.size ?: 0
      view.findViewById<TextView>(R.id.formCountLabel).text =
        view.resources.getQuantityString(PluralResources.courseBooks, formCount, formCount)
      val studentCount = course.studentIds?.size ?: 0
      view.findViewById<TextView>(R.id.studentCountLabel).text =
        view.resources.getQuantityString(PluralResources.courseStudents, studentCount, studentCount)
      // Replaced on each bind and set to null in clearViews.
      view.setOnClickListener { openCourse(view, course, it) }
    }

    /**
     * Resets everything bind sets, so it is valid on a fresh or a recycled view.
     */
    fun clearViews(view: View) {
      view.findViewById<TextView>(R.id.courseNameLabel).text = ""
      // The request is cancelled before the drawable is reset, so a late result cannot repaint the
      // cleared view.
      AppHolder.imageLoader.cancelRequest(view.findViewById<ImageView>(R.id.backgroundImage))
      // The listener is detached only if it is still in the map and has not been collected; one
      // that already fired removed its own entry.
      view.findViewById<ImageView>(R.id.backgroundImage).let { image ->
        pendingLayoutListeners.remove(image)?.get()?.let { image.removeOnLayoutChangeListener(it) }
      }
      view.findViewById<ImageView>(R.id.backgroundImage)
        .setImageResource(0)
      AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.groupAvatar))
      view.findViewById<CircleImageView>(R.id.groupAvatar).let { image ->
        pendingLayoutListeners.remove(image)?.get()?.let { image.removeOnLayoutChangeListener(it) }
      }
      view.findViewById<CircleImageView>(R.id.groupAvatar)
        .setImageResource(0)
      view.findViewById<TextView>(R.id.formCountLabel).text = ""
      view.findViewById<TextView>(R.id.studentCountLabel).text = ""
      view.setOnClickListener(null)
    }
  }

  class FeedCourseItemCell(
    owner: LifecycleOwner,
    private val courseId: String
  ) : ConnectedCell<Course?>(owner, R.layout.feedCourseItemCell) {
    init {
      // The id comes from courseId, so each course stays one stable list item while its data
      // changes.
      id("FeedCourseItemCell", courseId)
    }

    /**
     * Null when the course is not in state; render then leaves the cell blank.
     */
    override fun mapStateToProps(state: AppState): Course? =
      state.courses.courses[courseId]

    override fun render(
      course: Course?,
      prevCourse: Course?,
      view: View
    ) {
      // prevCourse is not compared, so every render rebinds all fields.
      Binder.bind(view, course)
    }
  }
}
