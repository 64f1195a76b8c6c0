/*
 * Shows a row with a name and a circular avatar for a course or a school, and opens that item on
 * tap. bindCourse, bindSchool and clear all go through the companion's bind. A null name hides the
 * row and cancels avatar work; otherwise the name is set and the avatar is loaded at the image
 * view's width. If the image view has no size yet, loading waits for its next layout through a
 * one-shot listener kept in pendingLayoutListener, which is replaced or removed so that at most
 * one stays attached.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.garvira.android.extensions.openCourse
import com.garvira.android.extensions.openSchool
import com.garvira.android.models.Course
import com.garvira.android.models.School
import app.core.AppHolder
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls as ImageUrlBuilder
import com.garvira.android.R

class FeedItemContextHeader(context: Context, attrs: AttributeSet?): FrameLayout(context, attrs) {
  data class Props(
      val name: CharSequence? = null,
      val avatarUrl: String? = null)

  /**
   * Holds the listener still waiting on the avatar's layout, or null; bind removes it before
   * adding another and when hiding the row.
   */
  private var pendingLayoutListener: View.OnLayoutChangeListener? = null

  private companion object {
    // Loads the avatar once the image view has been laid out and has a width.
    private class AvatarLayoutListener(
        private val props: Props,
        private val container: FeedItemContextHeader)
        : View.OnLayoutChangeListener {
      override fun onLayoutChange(
          view: View,
          left: Int,
          top: Int,
          right: Int,
          bottom: Int,
          oldLeft: Int,
          oldTop: Int,
          oldRight: Int,
          oldBottom: Int) {
        // Removing itself first makes the load run once per wait, and clearing the header's
        // reference marks that nothing is pending.
        view.removeOnLayoutChangeListener(this)
        container.pendingLayoutListener = null
        // Layout has just happened, so the avatar's current width is used to build the sized image
        // URL.
        AppHolder.imageLoader
            .load(ImageUrlBuilder.withWidth(props.avatarUrl,
                container.findViewById<CircleImageView>(R.id.avatarImage).width))
            .into(container.findViewById<CircleImageView>(R.id.avatarImage))
      }
    }

    fun bind(view: FeedItemContextHeader, props: Props, lastProps: Props? = null) {
      if (props.name == null) {
        view.visibility = View.GONE
        AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.avatarImage))
        view.pendingLayoutListener?.let { view.findViewById<CircleImageView>(R.id.avatarImage).removeOnLayoutChangeListener(it) }
        view.pendingLayoutListener = null
        return
      }
      view.findViewById<TextView>(R.id.nameText).text = props.name
      // Image work runs only when the URL differs from lastProps. With lastProps null, any
      // non-null URL counts as changed, while a null URL matches and skips this block.
      if (props.avatarUrl != lastProps?.avatarUrl) {
        if (props.avatarUrl != null) {
          val avatar = view.findViewById<CircleImageView>(R.id.avatarImage)
          // Loads at once only when the view already has a real size and no pending layout;
          // otherwise the width could be zero or stale.
          if (avatar.width > 0 && avatar.height > 0 && !avatar.isLayoutRequested) {
            AppHolder.imageLoader
                .load(ImageUrlBuilder.withWidth(
                    props.avatarUrl,
                    avatar.width))
                .into(view.findViewById<CircleImageView>(R.id.avatarImage))
          } else {
            // Drops any earlier waiting listener, so only the newest props trigger a load.
            view.pendingLayoutListener?.let { avatar.removeOnLayoutChangeListener(it) }
            view.pendingLayoutListener = AvatarLayoutListener(props, view).also { avatar.addOnLayoutChangeListener(it) }
          }
        } else {
          AppHolder.imageLoader
              .cancelRequest(view.findViewById<CircleImageView>(R.id.avatarImage))
          // With no URL, any running load is cancelled and the image is cleared.
          view.findViewById<CircleImageView>(R.id.avatarImage).setImageResource(0)
        }
      }
      view.visibility = View.VISIBLE
    }
  }

  init {
    View.inflate(context, R.layout.feed_item_context_header, this)
    // Starts hidden until a bind supplies a name.
    visibility = View.GONE
  }

  fun bindCourse(course: Course) {
    bind(this, Props(course.name, course.imageUrlOrDefault))
    setOnClickListener {
      context.openCourse(course.id)
    }
  }

  fun bindSchool(school: School) {
    bind(this, Props(school.name, school.imageUrlOrDefault))
    setOnClickListener {
      // If the school has no id, the tap does nothing.
      school.id?.let(context::openSchool) ?: Unit
    }
  }

  fun clear() {
    // Empty Props has a null name, so this takes the hide-and-cancel path in bind.
    bind(this, Props())
    setOnClickListener(null)
  }
}
