/*
 * Shows one square, center-cropped thumbnail per background image URL and reports the tapped URL
 * to the listener registered through setOnBackgroundSelected. setItems supplies the URLs,
 * onCreateViewHolder builds a bare ImageView sized from photo_thumb_size, and onBindViewHolder
 * loads the image for that size and wires the tap for its position.
 */
package adapters

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.core.AppHolder
import app.image.ImageUrls
import com.garvira.android.R

/**
 * The share backgrounds offered under a quote card: one square thumbnail per image URL; a tap hands
 * that URL to the listener.
 */
class BackgroundAdapter : RecyclerView.Adapter<BackgroundAdapter.ViewHolder>() {
    private var items: List<String> = emptyList()
    /**
     * Null until setOnBackgroundSelected is called, so taps made before then do nothing.
     */
    private var onBackgroundSelected: ((String) -> Unit)? = null

    fun setOnBackgroundSelected(listener: (String) -> Unit) {
        onBackgroundSelected = listener
    }

    fun setItems(items: List<String>) {
        this.items = items
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val size = parent.resources.getDimensionPixelSize(R.dimen.photo_thumb_size)
        val imageView = ImageView(parent.context).apply {
            // Square cell with a gap of one eighth of its side after it: a 96-pixel thumb gets a
            // 12-pixel end margin, and integer division makes a 100-pixel thumb's margin 12 as
            // well.
            layoutParams = ViewGroup.MarginLayoutParams(size, size).apply { marginEnd = size / 8 }
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = parent.context.getString(R.string.choose_background)
        }
        return ViewHolder(imageView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val imageUrl = items[position]
        // Passes the URL to ImageUrls.withWidth together with the cell's layout width, which is
        // the pixel size set in onCreateViewHolder.
        AppHolder.imageLoader()
            .load(ImageUrls.withWidth(imageUrl, holder.imageView.layoutParams.width))
            .into(holder.imageView)
        // The listener captures this position's URL, and each bind replaces it, so a recycled
        // holder never reports its previous item.
        holder.imageView.setOnClickListener { onBackgroundSelected?.invoke(imageUrl) }
    }

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)
}
