/*
 * Shows one course as a card: the view inflates its layout, and the nested binder fills it from
 * app state. CourseData carries a course id and an optional click callback. CourseProps.create
 * looks that id up in state.courses.courses, and the binder's mapStateToProps uses it to build
 * props. bindContent then loads the course image at the image view's measured width, waiting for
 * layout if needed, and sets the name. unbind cancels the image request and drops any listener
 * still waiting for layout.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.core.AppComponent
import app.core.AppHolder.imageLoader
import com.garvira.android.R
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.ui.DividerView
import com.garvira.android.ui.base.SelectableComponent
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls

class CourseCardView(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), AppComponent {
    init {
        inflate(context, R.layout.component_course_card, this)
    }

    /**
     * Equality and hash depend only on the course. An id missing from state gives a null course,
     * which equals any other null-course props and hashes to 0.
     */
    class CourseProps(val course: Course?) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CourseProps) return false

            if (course != other.course) return false

            return true
        }

        override fun hashCode(): Int {
            return course?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "Props(course=$course)"
        }

        companion object {
            fun create(state: AppState, data: CourseData): CourseProps {
                return CourseProps(
                    course = state.courses.courses[data.courseId]
                )
            }
        }
    }

    /**
     * equals and hashCode use only courseId, so two data objects with different callbacks still
     * compare equal.
     */
    class CourseData(val courseId: String) {
        var callback: ((courseId: String) -> Unit)? = null

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CourseData) return false

            if (courseId != other.courseId) return false

            return true
        }

        override fun hashCode(): Int {
            return courseId.hashCode()
        }

        override fun toString(): String {
            return "Data(courseId=$courseId)"
        }
    }

    class CourseCardBinder(
        owner: LifecycleOwner,
        data: CourseData,
        isSelected: Boolean
    ) : SelectableComponent<CourseProps>(owner, isSelected, true) {
        override val data = data

        /**
         * Kept so a later bindContent or unbind can remove a listener still waiting for layout;
         * each new registration first removes the previous one.
         */
        private var pendingLayoutListener: View.OnLayoutChangeListener? = null

        override fun mapStateToProps(state: AppState): CourseProps {
            return CourseProps.create(state, data)
        }

        override fun bindContent(props: CourseProps, oldProps: CourseProps?, view: View) {
            // Load the course image, sized to the image view
            props.course?.imageUrlOrDefault?.let { imageUrl ->
                val imageView = view.findViewById<CircleImageView>(R.id.image)
                // A width or height of 0, or a pending layout, means the size is not final. For
                // example, a freshly inflated card has width 0, so the load waits for the first
                // layout pass rather than asking for an image 0 pixels wide.
                if (imageView.width <= 0 || imageView.height <= 0 || imageView.isLayoutRequested) {
                    // Wait until the image view has been measured before loading the sized image
                    pendingLayoutListener?.let { imageView.removeOnLayoutChangeListener(it) }
                    pendingLayoutListener = object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View, left: Int, top: Int, right: Int, bottom: Int,
                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                        ) {
                            // Removed first so each registration triggers one load, not one per
                            // later layout change.
                            v.removeOnLayoutChangeListener(this)

                            // The width is read again from the view at layout time, when it has
                            // been measured.
                            imageLoader()
                                .load(ImageUrls.withWidth(props.course!!.imageUrlOrDefault, view.findViewById<CircleImageView>(R.id.image).width))
                                .placeholder(R.drawable.course_placeholder)
                                .into(view.findViewById<CircleImageView>(R.id.image))
                        }
                    }.also { imageView.addOnLayoutChangeListener(it) }
                } else {
                    imageLoader()
                        .load(ImageUrls.withWidth(imageUrl, imageView.width))
                        .placeholder(R.drawable.course_placeholder)
                        .into(imageView)
                }
            } ?: {
                // No image: cancel any pending load and clear the view
                val imageView = view.findViewById<CircleImageView>(R.id.image)
                // Cancels any earlier request for this view before clearing it, since the new
                // course has no image to load.
                imageLoader().cancelRequest(imageView)
                // Resource id 0 leaves the image view with no drawable.
                imageView.setImageResource(0)
            }()

            // Show the course name
            val nameText = view.findViewById<TextView>(R.id.name)
            // A missing course yields an empty name here.
            nameText.text = props.course?.name?.toString() ?: ""
        }

        override fun bind(view: View) {
            super.bind(view)

            // Show divider
            view.findViewById<DividerView>(R.id.divider).visibility = VISIBLE
        }

        override fun unbind(view: View) {
            // Cancels the load and removes a waiting listener before the base class unbinds, so
            // the released view is not filled later for this binder's course.
            imageLoader().cancelRequest(view.findViewById<CircleImageView>(R.id.image))
            pendingLayoutListener?.let { view.findViewById<CircleImageView>(R.id.image).removeOnLayoutChangeListener(it) }
            pendingLayoutListener = null

            super.unbind(view)
        }

        override fun createContentView(context: Context): View {
            // Each content view is a new CourseCardView, which inflates its own layout in init.
            return CourseCardView(context)
        }

        override fun onItemClicked(context: Context) {
            // Does nothing when no callback was set; the callback receives the course id, not the
            // course.
            data.callback?.invoke(data.courseId)
        }
    }
}
