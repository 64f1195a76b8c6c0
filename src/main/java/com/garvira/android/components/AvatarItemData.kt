/*
 * Holds the inputs for one avatar row: text given directly or as a string resource, an image URL,
 * a size dimension, an optional tinted end drawable, a start inset, and checked and enabled flags,
 * plus a mutable callback for checked changes.
 */
package com.garvira.android.components

import android.content.res.Resources
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.garvira.android.R.dimen as Dimens

data class AvatarItemData constructor(
    val text: CharSequence? = null,
    @StringRes val textResId: Int = Resources.ID_NULL,
    val avatarUrl: String? = null,
    val avatarSizeResId: Int = Dimens.defaultAvatarSize,
    @DrawableRes val drawableEndResId: Int = Resources.ID_NULL,
    @ColorRes val drawableEndTintResId: Int = Resources.ID_NULL,
    @DimenRes val insetStartResId: Int = Resources.ID_NULL,
    val isChecked: Boolean = false,
    val isEnabled: Boolean = true
)
{
    /**
     * Declared in the body, so equals, hashCode, copy and toString leave it out, and two items
     * that differ only in listener compare equal.
     */
    var checkedListener: ((Boolean) -> Unit)? = null

    override fun toString(): String =
        "Data(text=$text, textResId=$textResId, avatarUrl=$avatarUrl, avatarSizeResId=$avatarSizeResId" +
            ", drawableEndResId=$drawableEndResId, drawableEndTintResId=$drawableEndTintResId" +
            ", insetStartResId=$insetStartResId, isChecked=$isChecked, isEnabled=$isEnabled)"
}
