/*
 * Provides a group row view and the Epoxy model that binds it from store state. mapStateToProps
 * looks up the group by id in the reading groups. bindContent then loads the group image at the
 * view's laid-out width, or waits for the next layout pass if the width is not known yet. The
 * pending layout listener is kept in a field so that a later bind or unbind can remove it before
 * it fires. Clicks pass the group id to the optional onClick callback.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Group
import com.garvira.android.ui.DividerView
import com.garvira.android.ui.base.SelectableComponent
import app.core.AppComponent
import app.core.AppHolder
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls
import com.garvira.android.R

class GroupView(
    context: Context,
    attrs: AttributeSet? = null
): FrameLayout(context, attrs), AppComponent {

  data class GroupViewData(val groupId: String) {

    /**
     * onClick is declared in the class body, so it is left out of equals and hashCode.
     */
    var onClick: ((String) -> Unit)? = null

    override fun toString(): String = "Data(groupId=$groupId)"
  }

  data class GroupProps(val group: Group?) {

    override fun toString(): String = "Props(group=$group)"

    companion object GroupPropsFactory {

      /**
       * If the id is missing from readingGroups, this returns GroupProps(null), and bindContent
       * then takes the branch that clears the image.
       */
      fun fromState(state: AppState, data: GroupViewData): GroupProps {
        return GroupProps(
            state.groups.readingGroups[data.groupId]
        )
      }
    }
  }

  class GroupViewItem(
      lifecycleOwner: LifecycleOwner,
      override val data: GroupViewData,
      isSelected: Boolean,
  ): SelectableComponent<GroupProps>(lifecycleOwner, isSelected, true) {

    /**
     * At most one listener is pending at a time, because each bind removes the previous one before
     * adding a new one.
     */
    private var pendingLayoutListener: View.OnLayoutChangeListener? = null

    override fun bind(view: View) {
      super.bind(view)
      view.findViewById<DividerView>(R.id.itemDivider).visibility = View.VISIBLE
    }

    override fun unbind(view: View) {
      // Unbind cancels any image load and removes any pending listener, so neither can write into
      // the view after it is reused.
      AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.image))
      pendingLayoutListener?.let { view.findViewById<CircleImageView>(R.id.image).removeOnLayoutChangeListener(it) }
      pendingLayoutListener = null
      super.unbind(view)
    }

    override fun createContentView(context: Context): View {
      return GroupView(context)
    }

    override fun onItemClicked(context: Context) {
      data.onClick?.invoke(data.groupId)
    }

    override fun mapStateToProps(state: AppState): GroupProps {
      return GroupProps.fromState(state, data)
    }

    override fun bindContent(
        props: GroupProps,
        oldProps: GroupProps?,
        view: View
    ) {
      if (props.group?.imageUrlOrDefault != null) {
        view.findViewById<CircleImageView>(R.id.image).apply {
          // The URL needs a pixel width, so the image is loaded now only if the view has a size
          // and no layout is pending.
          if (this.width > 0 && this.height > 0 && !this.isLayoutRequested) {
            AppHolder.imageLoader.load(ImageUrls.withWidth(
                props.group.imageUrlOrDefault,
                width
            )).placeholder(R.drawable.ic_custom_book_stack).into(this)
          } else {
            // The image width is only known once the view has been laid out.
            pendingLayoutListener?.let { this.removeOnLayoutChangeListener(it) }
            // This replaces any earlier listener, so only the most recent props load an image.
            pendingLayoutListener = object : View.OnLayoutChangeListener {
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
                // The listener removes itself first, so it runs on one layout pass only.
                v.removeOnLayoutChangeListener(this)
                pendingLayoutListener = null
                // The width is read when the layout pass happens, which gives the size the view
                // was just laid out at.
                AppHolder.imageLoader.load(ImageUrls.withWidth(
                    props.group.imageUrlOrDefault,
                    view.findViewById<CircleImageView>(R.id.image).width
                )).placeholder(R.drawable.ic_custom_book_stack).into(view.findViewById<CircleImageView>(R.id.image))
              }
            }.also { this.addOnLayoutChangeListener(it) }
          }
        }
      } else {
        // With no image URL, any load still in flight is cancelled and the drawable is cleared, so
        // a recycled view does not keep the previous group's image.
        AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.image))
        view.findViewById<CircleImageView>(R.id.image).setImageResource(0)
      }
      view.findViewById<TextView>(R.id.groupNameLabel).text = props.group?.name.toString()
    }

  }

  init {

    // Passing this as the root attaches the inflated layout as a child of this FrameLayout.
    inflate(context, R.layout.component_group, this)
  }
}
