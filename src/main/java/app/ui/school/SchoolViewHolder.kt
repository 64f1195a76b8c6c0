/*
 * Binds a School to the cv_school item. The description with its divider, and the address, are
 * hidden when null and otherwise shown with their text. The map button is visible only when the
 * school has a location. Tapping the button builds a geo: URI and starts an ACTION_VIEW intent
 * from the item's context.
 */
package app.ui.school

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvira.android.R
import app.ui.base.BaseViewHolder
import com.garvira.android.models.School
import com.garvira.android.ui.GarviraTextView
import com.google.android.material.button.MaterialButton
import java.net.URLEncoder
import java.util.Locale

class SchoolViewHolder(private val parentView: ViewGroup) : BaseViewHolder<School>(parentView, R.layout.cv_school) {
    override fun bind(data: School) {
        // Each branch sets visibility explicitly, so views hidden for one school are shown again
        // when the holder binds another.
        if (data.description == null) {
            itemView.findViewById<GarviraTextView>(R.id.description).visibility = View.GONE
            itemView.findViewById<View>(R.id.descriptionDivider).visibility = View.GONE
        } else {
            itemView.findViewById<GarviraTextView>(R.id.description).apply {
                text = data.description
                visibility = View.VISIBLE
            }
            itemView.findViewById<View>(R.id.descriptionDivider).visibility = View.VISIBLE
        }

        if (data.address == null) {
            itemView.findViewById<TextView>(R.id.address).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.address).apply {
                text = data.address
                visibility = View.VISIBLE
            }
        }

        itemView.findViewById<MaterialButton>(R.id.mapButton).apply {
            visibility = if (data.location != null) View.VISIBLE else View.GONE
            setOnClickListener {
                openInMaps(data)
            }
        }

    }

    private fun openInMaps(data: School) {
        // Index 1 is written before index 0, and Locale.ENGLISH keeps a dot as the decimal mark:
        // [-3.7, 40.4] named X gives geo:0,0?q=40.400000,-3.700000(X).
        val uri = if (data.location != null && data.location!!.coordinates.size >= 2) {
            String.format(Locale.ENGLISH,"geo:0,0?q=%f,%f(%s)", data.location!!.coordinates[1], data.location!!.coordinates[0], data.name)
        } else if (data.address != null) {
            String.format("geo:0,0?q=%s", URLEncoder.encode(data.address, "UTF-8"))
        } else {
            String.format("geo:0,0?q=%s", URLEncoder.encode(data.name, "UTF-8"))
        }
        val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        itemView.context.startActivity(mapIntent)
    }
}
