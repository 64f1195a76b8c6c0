/*
 * Renders an empty-state panel with an optional title, subtitle, image and up to two buttons. A
 * FrameLayout inflates the layout itself, and a nested model binds the same layout for Epoxy
 * lists. Both routes go through the companion's bindView, so the filling rules are shared. Text
 * can come as a string or as a resource id; the string wins, and with neither, the text is empty
 * and the view is GONE.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.garvira.android.ui.base.BaseEpoxyModel
import com.google.android.material.button.MaterialButton
import com.garvira.android.R

class EmptyDataSourcePlaceholder(context: Context, attrs: AttributeSet?)
  : FrameLayout(context, attrs) {
  /**
   * A zero resource id means "not set", and a non-null title or subtitle takes precedence over its
   * resource id.
   */
  data class Data(
    val title: String? = null,
    @StringRes val titleResId: Int = 0,
    val subtitle: CharSequence? = null,
    @StringRes val subtitleResId: Int = 0,
    val imageResId: Int = 0,
    val button1: ButtonData? = null,
    val button2: ButtonData? = null)

  private companion object {
    fun bindView(view: View, data: Data) {
      view.findViewById<TextView>(R.id.noActivityTitle).apply {
        // For example, a null title with titleResId 0 gives empty text, so the line below sets the
        // title view to GONE.
        text = data.title ?: if (data.titleResId != 0)
          view.context.getString(data.titleResId) else ""
        visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
      }
      view.findViewById<TextView>(R.id.noActivitySubtitle).apply {
        text = data.subtitle
          ?: if (data.subtitleResId != 0)
            view.context.getString(data.subtitleResId) else ""
        visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
      }
      // The image is shown only when an id is given; with 0, the image view is left as it is.
      if (data.imageResId != 0) {
        view.findViewById<ImageView>(R.id.noActivityImage).apply {
          visibility = View.VISIBLE
          setImageResource(data.imageResId)
        }
      }
      // Each button is filled only when its data is present, and a null entry leaves that button
      // view untouched.
      data.button1?.let { buttonData ->
        bindButton(
          button = view.findViewById<MaterialButton>(R.id.button1),
          data = buttonData)
      }
      data.button2?.let { buttonData ->
        bindButton(
          button = view.findViewById<MaterialButton>(R.id.button2),
          data = buttonData)
      }
    }

    /**
     * textResId is always resolved here. An icon without a tint id gets its tint cleared to null,
     * and the background tint changes only when an id is given.
     */
    private fun bindButton(button: MaterialButton, data: ButtonData) {
      button.apply {
        text = context.getString(data.textResId)
        if (data.iconResId != 0) {
          setIconResource(data.iconResId)
          iconTint = if (data.iconTintResId == 0) null
            else ContextCompat.getColorStateList(context, data.iconTintResId)
        }
        if (data.backgroundTintResId != 0) {
          backgroundTintList = ContextCompat
            .getColorStateList(context, data.backgroundTintResId)
        }
        visibility = View.VISIBLE
        // The listener is read at click time, so a listener set after binding still takes effect,
        // and a null listener makes the click do nothing.
        setOnClickListener { data.listener?.invoke(button.context) }
      }
    }
  }

  data class ButtonData(
    @StringRes val textResId: Int,
    @DrawableRes val iconResId: Int = 0,
    @ColorRes val iconTintResId: Int = 0,
    @ColorRes val backgroundTintResId: Int = 0) {
    /**
     * Because it is declared outside the constructor, the listener takes no part in the data
     * class's equals, hashCode or toString.
     */
    var listener: ((Context) -> Unit)? = null
  }

  init {
    View.inflate(context, R.layout.empty_data_source_placeholder, this)
  }

  fun bind(data: Data) {
    bindView(this, data)
  }

  class EmptyPlaceholderModel(override val data: Data)
    : BaseEpoxyModel(R.layout.empty_data_source_placeholder) {
    init {
      // The id includes data.toString(), so models with equal Data share an id, and button
      // listeners never affect it.
      id("EmptyDataSourcePlaceholder", data.toString())
    }

    override fun bind(view: View) {
      super.bind(view)
      bindView(view, data)
    }
  }
}
