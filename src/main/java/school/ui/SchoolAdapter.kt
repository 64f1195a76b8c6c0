/*
 * RecyclerView adapter that always reports one row for a single School; setSchool refreshes the
 * list only when the value changes.
 */
package school.ui

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garvira.android.models.School

import app.ui.school.SchoolViewHolder

class SchoolAdapter : RecyclerView.Adapter<SchoolViewHolder>() {

    private var school: School? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SchoolViewHolder(parent)

    override fun getItemCount() = 1

    override fun onBindViewHolder(holder: SchoolViewHolder, position: Int) {
        // With no school set, the holder is left unbound.
        with(school ?: return) {
            holder.bind(this)
        }
    }

    fun setSchool(value: School?) {
        if (school == value) return
        school = value
        notifyDataSetChanged()
    }
}
