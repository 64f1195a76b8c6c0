/*
 * Shows a course as a row in an Epoxy list, and the row's look and click action depend on a mode:
 * open the course, add or remove a book, create a classroom, or redeem a code. Cell reads the
 * course and the subscription flag from app state into Props, binds the view when it is inflated,
 * passes drawing to renderCell in the companion, and clears listeners and image loads on unbind.
 * renderCell resets the shared controls, applies the mode, then fills the image, name and counts
 * only when a course exists. An image load waits for layout when the view has no size yet, and
 * pendingLayoutListeners tracks that wait so a later render or unbind can detach it.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.garvira.android.extensions.openCreateClassroom
import com.garvira.android.extensions.openCourse
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.ui.base.StoreEpoxyModel
import app.core.AppComponent
import com.squareup.picasso.Picasso
import app.binding.CheckableItemBinding
import app.image.ImageUrls
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import com.garvira.android.R

class CourseCells {

  /**
   * CreateClassroom carries its own click callback, which by default opens the create-classroom
   * screen.
   */
  sealed class Mode {
    data class CreateClassroom(
      val onCreateClassroomClick: (Context) -> Unit = CourseCells.Companion::defaultOnCreateClassroomClick
    ) : Mode()
    object Manage : Mode()
    object Open : Mode()
    object Select : Mode()
  }

  /**
   * courseId is the key into state.courses.courses, and formId is only read by the Select checkbox
   * and its add or remove requests.
   */
  data class Data(
    val courseId: String? = null,
    val mode: Mode? = null,
    val formId: String? = null,
    val showSeparator: Boolean = true
  )

  data class Props(
    val course: Course?,
    val currentUserHasSubscription: Boolean?
  ) {
    companion object Factory {
      /**
       * course is null when courseId is null or not in the store, and the subscription flag is
       * null when there is no current user.
       */
      fun create(state: AppState, data: Data) = Props(
        state.courses.courses[data.courseId],
        state.currentUser?.hasSubscription
      )
    }
  }

  class Cell(
    owner: LifecycleOwner,
    override val data: Data
  ) : StoreEpoxyModel<Props>(owner, R.layout.checkable_item) {

    init {
      // The id comes from the whole Data string, so two cells with equal Data share an id.
      id("CourseCell", data.toString())
    }

    /**
     * This is set in onViewInflated, and render does nothing until then.
     */
    private var binding: CheckableItemBinding? = null

    override fun mapStateToProps(state: AppState) = Props.create(state, data)

    override fun render(props: Props, prevProps: Props?, view: View) {
      binding?.let { renderCell(it, data, props, prevProps) }
    }

    override fun onViewInflated(view: View) {
      super.onViewInflated(view)
      binding = CheckableItemBinding.bind(view)
    }

    override fun unbind(view: View) {
      binding?.let { clearCell(it) }
      super.unbind(view)
    }
  }

  companion object : AppComponent {

    /**
     * Both the key and the value are weak, so a finished row's view or listener is not kept alive
     * just by this map.
     */
    private val pendingLayoutListeners = WeakHashMap<View, WeakReference<View.OnLayoutChangeListener>>()

    private fun renderCell(binding: CheckableItemBinding, data: Data, props: Props, prevProps: Props?) {
      val resources = binding.root.resources
      val context = binding.root.context

      // A recycled view keeps its state from the last binding, so everything is hidden first and
      // each mode turns on only what it needs.
      binding.chevron.visibility = View.GONE
      binding.checkBox.visibility = View.GONE
      binding.checkBox.isChecked = false

      when (data.mode) {
        Mode.Open -> {
          binding.chevron.isVisible = props.course?.archived != true
          binding.root.setOnClickListener { openCourse(data, it) }
        }
        Mode.Select -> {
          binding.checkBox.isVisible = props.course?.archived != true
          binding.root.setOnClickListener { toggleBookInCourse(props, data, binding, it) }
        }
        is Mode.CreateClassroom -> {
          binding.chevron.isVisible = props.course?.archived != true

          // When a course is present, the code below overwrites this subtitle with the course name
          // and the empty title with the counts.
          binding.subtitleText.setText(context.getString(R.string.create_classroom))
          binding.titleText.text = ""

          binding.image.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_add, null))

          binding.root.setOnClickListener { handleCreateClassroomClick(props, data, context, it) }
        }
        Mode.Manage -> {
          binding.chevron.isVisible = props.course?.archived != true

          binding.subtitleText.setText(context.getString(R.string.redeem_code))
          binding.titleText.text = ""

          binding.image.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_add, null))

          binding.root.setOnClickListener { handleRedeemClick(it) }
        }
        // With no mode, no chevron, checkbox or click action is set here.
        null -> {}
      }

      binding.archived.isVisible = props.course?.archived == true

      binding.includedItem.separator.visibility = if (data.showSeparator) View.VISIBLE else View.GONE

      // Without a course, the image, name, checkbox and counts are left as they were reset or set
      // above.
      props.course ?: return

      val imageUrl = props.course.imageUrlOrDefault

      // An unchanged URL is not reloaded, and on the first render prevProps is null, so the image
      // always loads.
      if (imageUrl != prevProps?.course?.imageUrlOrDefault) {
        Picasso.get().cancelRequest(binding.image)
        // Any deferred load from an earlier render is detached so it cannot land after this one.
        pendingLayoutListeners.remove(binding.image)?.get()?.let { binding.image.removeOnLayoutChangeListener(it) }

        // The image is requested at the view's width, so wait for a layout if the view has no size yet.
        if (binding.image.width > 0 && binding.image.height > 0 && !binding.image.isLayoutRequested) {
          Picasso.get().load(ImageUrls.withWidth(imageUrl, binding.image.width)).into(binding.image)
        } else {
          binding.image.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
              // The listener fires once and then removes itself from both the view and the map.
              view.removeOnLayoutChangeListener(this)
              pendingLayoutListeners.remove(view)

              Picasso.get().load(ImageUrls.withWidth(imageUrl, binding.image.width)).into(binding.image)
            }
          }.also { pendingLayoutListeners[binding.image] = WeakReference(it) })
        }
      }

      binding.subtitleText.text = props.course.name

      // The box is checked only when formIds contains formId, and a null formIds gives false.
      binding.checkBox.isChecked = props.course.formIds?.contains(data.formId) ?: false

      val title = StringBuilder()

      // For example, 3 forms and 12 students give the books_count text, then list_separator, then
      // the students_count text, while a null list leaves its part out.
      if (props.course.formIds != null) {
        val formsCount = props.course.formIds.size

        title.append(resources.getQuantityString(R.plurals.books_count, formsCount, formsCount))
      }

      if (props.course.studentIds != null) {
        val studentsCount = props.course.studentIds.size

        // The separator goes in only when a books part is already there.
        if (title.isNotBlank()) {
          title.append(resources.getString(R.string.list_separator))
        }

        title.append(resources.getQuantityString(R.plurals.students_count, studentsCount, studentsCount))
      }

      binding.titleText.text = title
    }

    /**
     * Removes the click listener and cancels any pending image load.
     */
    private fun clearCell(binding: CheckableItemBinding) {
      binding.root.setOnClickListener(null)
      Picasso.get().cancelRequest(binding.image)
      pendingLayoutListeners.remove(binding.image)?.get()?.let { binding.image.removeOnLayoutChangeListener(it) }
    }

    private fun openCourse(data: Data, view: View) {
      data.courseId?.let { view.context.openCourse(it) }
    }

    /**
     * This handler is only attached in the CreateClassroom branch, so the cast of mode holds. Only
     * an explicit false blocks the action, and a null flag lets it go ahead.
     */
    private fun handleCreateClassroomClick(props: Props, data: Data, context: Context, view: View) {
      if (props.currentUserHasSubscription == false) {
        store.dispatch(FeedbackAction.ShowSnackbar(R.string.subscription_required))
      } else {
        (data.mode as Mode.CreateClassroom).onCreateClassroomClick(context)
      }
    }

    /**
     * The checkbox is read when the row is clicked: unchecked sends an add request and checked
     * sends a remove request. The box itself changes only when the store updates and the row
     * renders again.
     */
    private fun toggleBookInCourse(props: Props, data: Data, binding: CheckableItemBinding, view: View) {
      if (props.course?.archived == true) {
        store.dispatch(FeedbackAction.ShowSnackbar(R.string.course_archived))
      } else {
        // Nothing is sent if either id is missing.
        if (data.courseId != null && data.formId != null) {
          if (!binding.checkBox.isChecked) {
            store.dispatch(CoursesRequests.AddBookToCourse(data.courseId, data.formId))
          } else {
            store.dispatch(CoursesRequests.RemoveBookFromCourse(data.courseId, data.formId))
          }
        }
      }
    }

    private fun handleRedeemClick(view: View) {
      store.dispatch(AuthActions.RequestCodeRedeem())
    }

    fun defaultOnCreateClassroomClick(context: Context) {
      context.openCreateClassroom()
    }
  }
}
