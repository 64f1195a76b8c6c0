/*
 * Provides an editable text field that restyles its spans after every edit and suggests users from
 * the app store in a drop-down. The field watches its own text, and each afterTextChanged clears
 * and reapplies styles, fonts and links while a flag blocks the re-entrant calls. A private
 * adapter shows the filtered users, and its filter matches the query by prefix against a user list
 * read once when the adapter is built. Completion after '@' works only once setMentionTokenizer
 * has been called.
 */
package com.garvira.android.ui

import android.content.Context
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.garvira.android.R
import com.garvira.android.extensions.SpanStyler
import com.garvira.android.models.User
import app.core.AppComponent
import app.core.AppHolder
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls

class GarviraEditText(context: Context, attrs: AttributeSet?) : MultiAutoCompleteTextView(context, attrs), TextWatcher {
    init {
        includeFontPadding = false

        addTextChangedListener(this)

        setAdapter(UserAdapter(context))
        setThreshold(0)
        setDropDownVerticalOffset(0)

        setLayerType(LAYER_TYPE_SOFTWARE, null)

        setTextColor(ResourcesCompat.getColor(resources, R.color.text_color, null))
    }

    /**
     * True only while afterTextChanged is rewriting spans; it is set before the SpanStyler calls
     * and cleared after them.
     */
    private var restyling = false

    override fun afterTextChanged(s: Editable?) {
        if (s == null || restyling) {
            return
        }

        // Ignore calls while restyling, since changing spans on the Editable would call
        // afterTextChanged again and recurse without end. (This watcher stays in place: removed and
        // added again, it moved behind the others in TextView's pass, which then skipped one.)
        restyling = true
        // Old spans are removed first so that the styles, fonts and links added next are not
        // stacked on earlier ones.
        SpanStyler.clearSpans(s)
        SpanStyler.applyStyles(s)
        SpanStyler.applyFonts(s, context)
        SpanStyler.applyLinks(s, this)
        restyling = false
    }

    private class UserAdapter(context: Context) : BaseAdapter(), Filterable {
        private val userFilter = UserFilter()
        /**
         * The current filtered list, replaced by publishResults and read by getCount, getItem and
         * getView.
         */
        private var users: List<User> = listOf()
        private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            return users.size;
        }

        override fun getItem(position: Int): Any {
            return users[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getFilter(): Filter {
            return userFilter
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is given, otherwise inflates list_item_user.
            val view = convertView ?: inflater.inflate(R.layout.list_item_user, parent, false)
            val user = users[position]
            view.findViewById<TextView>(R.id.username).text = user.username
            view.findViewById<TextView>(R.id.displayName).text = user.name.toString()

            // Users without an image skip the load, so the image view is left as it was.
            user.image?.let {
                AppHolder.imageLoader.load(ImageUrls.withWidth(it, view.resources.getDimensionPixelSize(R.dimen.profile_image_size)))
                    .into(view.findViewById<CircleImageView>(R.id.profileImage))
            }

            return view
        }

        fun setUsers(users: List<User>) {
            this.users = users
        }

        private inner class UserFilter : Filter(), AppComponent {
            /**
             * This snapshot is taken once, when the filter is built along with the adapter, so
             * users added to the store later are not offered.
             */
            private val allUsers: List<User> = store.state.users.objects.values.toList()

            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // keep users whose username or name starts with the query, ignoring case
                val users = if (constraint != null) {
                    // The match covers constraint.length characters, so a query longer than the
                    // name never matches; for example, "Jo" matches the username "john" or the
                    // name "Joanna".
                    allUsers.filter {
                        it.username.regionMatches(0, constraint, 0, constraint.length, true) ||
                            it.name.toString().regionMatches(0, constraint, 0, constraint.length, true)
                    }
                } else {
                    listOf()
                }

                val results = FilterResults()
                results.values = users
                results.count = users.size
                return results
            }

            /**
             * The username is the text that replaces the token when a suggestion is picked.
             */
            override fun convertResultToString(resultValue: Any): CharSequence {
                return (resultValue as User).username
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults) {
                setUsers(results.values as List<User>)
                notifyDataSetChanged()
            }
        }
    }

    private class MentionTokenizer : MultiAutoCompleteTextView.Tokenizer {
        override fun findTokenStart(text: CharSequence, cursor: Int): Int {
            var i = cursor
            // Walks back from the cursor to the nearest '@'; for "hi @jo" with the cursor at 6, i
            // stops at 4, so the token is "jo".
            while (i > 0 && text[i - 1] != '@') {
                i--
            }

            // When there is no '@' before the cursor, returning the cursor gives an empty token;
            // for example, "hello" with the cursor at 5 returns 5.
            if (i < 1 || text[i - 1] != '@') {
                return cursor
            }

            return i
        }

        override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
            // The token always runs to the end of the text, wherever the cursor is.
            return text.length
        }

        override fun terminateToken(text: CharSequence): CharSequence {
            // Appends a space after the completed username and keeps any spans the text carries.
            return SpannableStringBuilder(text).append(" ")
        }
    }

    fun setMentionTokenizer() {
        setTokenizer(MentionTokenizer())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
