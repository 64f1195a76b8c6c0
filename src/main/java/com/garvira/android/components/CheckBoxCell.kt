/*
 * Binds one AvatarItemData into a checkbox row: text, checked and enabled states, start inset, end
 * drawable and avatar all come from the data. bind sets the state with the listener removed and
 * attaches the listener last. unbind removes the listener and cancels the avatar request, so a
 * recycled view gets no late image or stray callback.
 */
package com.garvira.android.components

import android.content.res.Resources
import android.view.View
import android.widget.CheckBox
import androidx.core.content.ContextCompat
import app.core.AppHolder
import com.garvira.android.extensions.setEndDrawable
import com.garvira.android.extensions.tintWithResource
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.R

/**
 * A checkable row with an avatar and a label; toggling it hands the new state to the data's
 * listener. A disabled row cannot be toggled.
 */
class CheckBoxCell(override val data: AvatarItemData) : BaseEpoxyModel(R.layout.check_box_cell) {

    /**
     * Held here because the image loader keeps only a weak reference to its targets.
     */
    private var avatarTarget: CheckBoxImageTarget? = null

    init {
        // The id comes from the data's string form, so rows with equal data share an id.
        id("CheckBoxCell", data.toString())
    }

    override fun bind(view: View) {
        super.bind(view)
        val checkBox = view.findViewById<CheckBox>(R.id.checkBox)
        // The listener is dropped while the state is set, so binding does not report a change.
        checkBox.setOnCheckedChangeListener(null)
        // An explicit text wins, then the resource; when neither is set, the text is empty.
        checkBox.text = data.text ?: if (data.textResId != Resources.ID_NULL) view.context.getString(data.textResId) else ""
        checkBox.isChecked = data.isChecked
        checkBox.isEnabled = data.isEnabled
        // Only the start padding comes from the data, and it is 0 without a resource; the other
        // three sides keep the view's current padding.
        view.setPaddingRelative(
            if (data.insetStartResId != Resources.ID_NULL) view.resources.getDimensionPixelSize(data.insetStartResId) else 0,
            view.paddingTop,
            view.paddingEnd,
            view.paddingBottom
        )
        // No drawable when no resource is set, and the tint is applied only when a tint resource
        // is also given.
        checkBox.setEndDrawable(
            if (data.drawableEndResId == Resources.ID_NULL) null
            else ContextCompat.getDrawable(view.context, data.drawableEndResId)?.let {
                if (data.drawableEndTintResId == Resources.ID_NULL) it else it.tintWithResource(view.context, data.drawableEndTintResId)
            }
        )
        val size = view.resources.getDimensionPixelSize(data.avatarSizeResId)
        // A new target on each bind, kept in avatarTarget so it stays referenced while loading and
        // so unbind can cancel it.
        val target = CheckBoxImageTarget(checkBox)
        avatarTarget = target
        if (data.avatarUrl != null) {
            AppHolder.imageLoader.load(data.avatarUrl).resize(size, size).centerCrop()
                .placeholder(R.drawable.avatarPlaceholder).into(target)
        } else {
            // Without a URL, the placeholder goes straight to the target: the same drawable
            // Picasso shows while a URL loads.
            target.onPrepareLoad(ContextCompat.getDrawable(view.context, R.drawable.avatarPlaceholder)!!)
        }
        // Attached after isChecked is set, so only user toggles reach data.checkedListener.
        checkBox.setOnCheckedChangeListener { _, isChecked -> data.checkedListener?.invoke(isChecked) }
    }

    override fun unbind(view: View) {
        view.findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener(null)
        avatarTarget?.let { AppHolder.imageLoader.cancelRequest(it) }
        avatarTarget = null
        super.unbind(view)
    }
}
