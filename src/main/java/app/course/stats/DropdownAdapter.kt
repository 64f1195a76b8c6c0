/*
 * Adapts dropdown entries into list rows, with one header row placed before them whose text
 * depends on whether the list shows students or forms. The count, item lookup and view building
 * all shift by one, so position n shows items[n - 1]. The header row hides the round image. Item
 * rows show that image and, when the entry has a picture, load it at a width taken from a
 * dimension resource.
 */
package app.course.stats

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.core.AppHolder
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls
import com.garvira.android.R.dimen as Dimens
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.string as Strings

class DropdownAdapter(context: Context, private val items: List<Dropdown>, private val mode: ListMode) : BaseAdapter() {
    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    data class Dropdown(val id: String, val name: String, val image: String?)

    enum class ListMode {
        STUDENTS,
        FORMS
    }

    // Position 0 is the header row and has no item behind it.
    override fun getItem(position: Int) = if (position == 0) null else items[position - 1]

    override fun getItemId(position: Int) = position.toLong()

    /**
     * One more than the item count, to make room for the header; an empty list still shows the
     * header.
     */
    override fun getCount() = items.size + 1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row may come from either branch, so each branch sets the image visibility
        // itself.
        val v = convertView ?: inflater.inflate(Layouts.dropdown_item, parent, false)
        if (position == 0) {
            v.findViewById<CircleImageView>(Ids.dropdown_image).visibility = View.GONE
            v.findViewById<TextView>(Ids.dropdown_label).text = when (mode) {
                ListMode.STUDENTS -> v.context.getString(Strings.students_header)
                ListMode.FORMS -> v.context.getString(Strings.forms_header)
            }
        } else {
            // Shifted by one to skip the header, so position 1 shows items[0].
            val item = items[position - 1]
            v.findViewById<TextView>(Ids.dropdown_label).text = item.name
            v.findViewById<CircleImageView>(Ids.dropdown_image).visibility = View.VISIBLE
            if (item.image != null) {
                AppHolder.imageLoader
                    .load(ImageUrls.withWidth(item.image, v.resources.getDimensionPixelSize(Dimens.dropdown_image_size)))
                    .into(v.findViewById<CircleImageView>(Ids.dropdown_image))
            }
        }
        return v
    }
}
