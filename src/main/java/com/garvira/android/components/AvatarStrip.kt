/*
 * Shows a row of round avatars laid out by a ConstraintLayout Flow from FlowLayoutBinding. The
 * avatar size and the gaps come from the AvatarStrip styled attributes, defaulting to 24dp and
 * 4dp. setImageUrls clears earlier avatars and cancels their pending loads. It then adds one
 * CircleImageView per URL to the container and hands the new ids to the flow.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garvira.android.R
import app.core.AppHolder
import app.binding.FlowLayoutBinding
import com.garvira.android.extensions.dpToPx
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls
import kotlin.math.roundToInt

class AvatarStrip(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * The size is held in pixels. dpToPx converts the 24dp default, and a styled avatarSize
     * attribute replaces it.
     */
    private var avatarSize: Float = context.dpToPx(24f)
    private val binding: FlowLayoutBinding

    init {
        binding = FlowLayoutBinding.inflate(LayoutInflater.from(context), this, true)

        if (attrs != null) {
            val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.AvatarStrip, 0, 0)

            try {
                avatarSize = attributes.getDimension(R.styleable.AvatarStrip_avatarSize, avatarSize)
                binding.flow.setHorizontalGap(
                    (
                        attributes.getDimensionPixelSize(
                            R.styleable.AvatarStrip_horizontalGap,
                            context.dpToPx(4f).roundToInt()
                        )
                        )
                )
                binding.flow.setVerticalGap((attributes.getDimensionPixelSize(R.styleable.AvatarStrip_verticalGap, context.dpToPx(4f).roundToInt())))
            } finally {
                // Recycling in finally releases the TypedArray even if one of the reads throws.
                attributes.recycle()
            }

        }
    }

    private fun clearAvatars() {
        // The flow is emptied first so that it no longer references views that are about to be
        // removed.
        binding.flow.referencedIds = IntArray(0)

        var i = 0
        // The index only advances past the kept views; after a removal the next child slides
        // into index i, so i stays put.
        while (i < binding.container.childCount) {
            val child = binding.container.getChildAt(i)
            // the "more" view and the flow that places the avatars are kept, every avatar is removed
            if (child.id == R.id.more || child == binding.flow)
                i++
            else {
                (child as? ImageView)?.let {
                    // Cancelling the request stops a late image load from landing on a discarded
                    // view.
                    AppHolder.imageLoader.cancelRequest(it)
                }
                binding.container.removeViewAt(i)
            }
        }
    }


    fun setImageUrls(imageUrls: List<String?>) {
        clearAvatars()
        // Each URL, null or not, yields one avatar, so the count of avatars always equals the list
        // size. For example, three URLs with one null give three avatars: two loaded and one left
        // on the placeholder.
        val avatarIds = imageUrls.map { imageUrl ->
            CircleImageView(context).apply {
                // Flow tracks its views by id, so each avatar needs a fresh generated id.
                id = View.generateViewId()
                layoutParams = ConstraintLayout.LayoutParams(avatarSize.roundToInt(), avatarSize.roundToInt())
                setImageResource(R.drawable.ic_avatar_placeholder)

                imageUrl?.let {
                    // Requests an image whose smallest side matches the avatar's rounded pixel
                    // size.
                    AppHolder.imageLoader.load(ImageUrls.withSmallestSide(it, avatarSize.roundToInt()))
                        .into(this)
                }
            }.also {
                binding.container.addView(it)
            }.id
        }.toIntArray()
        binding.flow.referencedIds = avatarIds
    }
}
