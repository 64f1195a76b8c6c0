/*
 * Shows a hint row for a course that reports how many students are not participating. A count of
 * zero gives the high frame, black text and the "all participating" message. Any other count gives
 * the medium frame, grey text and a plural message. The count is part of the Epoxy id, so models
 * with different counts count as different items.
 */
package com.garvira.android.features.courses

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.garvira.android.R
import com.garvira.android.ui.base.BaseEpoxyModel

class CourseNotParticipatedEpoxyModel(private val count: Int) : BaseEpoxyModel(R.layout.epoxy_course_not_participated) {
    init {
        // The id pairs a fixed name with the count, so a change in count produces a new model id
        // rather than an update of the same one.
        id("CourseNotParticipatedEpoxyModel", count.toString())
    }

    override fun bind(view: View) {
        super.bind(view)
        val hintTextView = view.findViewById<TextView>(R.id.hint)
        val text: String
        // Both branches set the frame background and the text colour on every bind, so a recycled
        // view never keeps the styling of an earlier count.
        if (count == 0) {
            view
                    .findViewById<FrameLayout>(R.id.frame)
                    .background = ResourcesCompat.getDrawable(view.resources, R.drawable.subject_frame_high, null);
            view
                    .findViewById<TextView>(R.id.hint)
                    .setTextColor(ResourcesCompat.getColor(view.resources, R.color.black_300, null));
            text = view.context.getString(R.string.all_participating)
        } else {
            view
                    .findViewById<FrameLayout>(R.id.frame)
                    .background = ResourcesCompat.getDrawable(view.resources, R.drawable.subject_frame_medium, null);
            view
                    .findViewById<TextView>(R.id.hint)
                    .setTextColor(ResourcesCompat.getColor(view.resources, R.color.grey_400, null));
            // The count is passed twice: once to choose the plural form and once as the format
            // argument. For example, 3 selects the form for 3 and inserts "3".
            text = view.resources.getQuantityString(R.plurals.student_not_participate, count, count)
        }
        hintTextView.text = text
    }


    override fun unbind(view: View) {
        val usernameTextView = view.findViewById<TextView>(R.id.hint)
        // Clearing the hint on unbind stops a recycled view from briefly showing the previous
        // row's text before the next bind.
        usernameTextView.text = ""
        super.unbind(view)
    }
}
