/*
 * Shows one pinned book as a cell that is bound to a book id, where an empty id marks a free slot.
 * For the current user a free slot shows the add button, which opens the add-book screen. A tap on
 * the image opens the book, and a long press lets the current user unpin it by dispatching a
 * profile update. findForm looks up the form for the bound id in the app state, and bindForm loads
 * its image. unbind clears the id and the image, so a recycled cell shows nothing left over from
 * its last use.
 */
package app.eltevia

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import app.cells.BaseCell
import app.core.AppHolder
import com.garvira.android.extensions.loadFormImage
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.putSearchBookType
import com.garvira.android.features.user.activities.UserAddBookActivity
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.PrivacyContainer

class PinnedBookViewHolder(
        owner: LifecycleOwner,
        parent: ViewGroup,
        private val isCurrentUser: Boolean
) : BaseCell<String, Form>(owner, parent, R.layout.pinned_book_layout)
{
    init
    {
        itemView.findViewById<ConstraintLayout>(R.id.AddButtonContainer).setOnClickListener { openAddBook(it) }
        itemView.findViewById<ImageView>(R.id.BookImage).setOnClickListener { openBook(it) }
        itemView.findViewById<ImageView>(R.id.BookImage).setOnLongClickListener { onBookLongClick(it) }
    }

    /**
     * Set by bind and cleared by unbind. While it is empty, taps and long presses do nothing.
     */
    private var bookId: String = ""

    private fun openAddBook(view: View?)
    {
        val addBook = Intent(itemView.context, UserAddBookActivity::class.java)
        addBook.putSearchBookType(UserAddBookActivity.AddBookType.PINNED_BOOK)
        itemView.context.startActivity(addBook)
    }

    private fun openBook(view: View?)
    {
        if(bookId.isNotEmpty())
            itemView.context.openBook(bookId)
    }

    private fun onBookLongClick(view: View?): Boolean
    {
        if(bookId.isNotEmpty() && isCurrentUser)
            showUnpinDialog()
        // Returns true in every case, so the long press is consumed even when no dialog is shown.
        return true
    }

    private fun showUnpinDialog()
    {
        val alertBuilder = AlertDialog.Builder(itemView.context)

        alertBuilder.setMessage(itemView.context.getString(R.string.unpin_book_dialog_message))

        alertBuilder.setPositiveButton(itemView.context.getString(R.string.unpin_book)) { dialog, which ->
            unpinBook(dialog, which)
        }.setNegativeButton(
                itemView.context.getString(android.R.string.cancel)
        ) { dialog, which ->
            dismissDialog(dialog, which)
        }

        alertBuilder.show()
    }

    private fun unpinBook(dialog: DialogInterface, which: Int)
    {
        // If the auth id, the profile or its pinned forms are missing, the method returns without
        // dispatching anything.
        val authId = store.state.auth.id
        if(authId != null)
        {
            val profile = store.state.users.profiles[authId]
            if(profile != null)
            {
                val pinnedForms = profile.pinnedForms
                if(pinnedForms != null)
                {
                    // Works on a copy of the pinned list so the one held in the state is not
                    // edited in place. remove drops only the first entry equal to bookId.
                    val newPinnedForms = ArrayList(pinnedForms.value)
                    newPinnedForms.remove(bookId)

                    // Keeps the existing privacy value and sends the whole new list under the
                    // pinned_forms key.
                    val newPinnedFormsContainer = PrivacyContainer(pinnedForms.privacy, newPinnedForms)
                    store.dispatch(UserRequests.UpdateProfile(authId, "pinned_forms", newPinnedFormsContainer))
                }
            }
        }
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) { dialog.dismiss() }

    override fun unbind()
    {
        bookId = ""
        // Cancels any pending load first, so a late result cannot land in a view that has been
        // reused.
        AppHolder.imageLoader.cancelRequest(itemView.findViewById<ImageView>(R.id.BookImage))
        itemView.findViewById<ImageView>(R.id.BookImage).setImageResource(0)
        super.unbind()
    }

    override fun bind(data: String)
    {
        super.bind(data)
        bookId = data
        // An empty id also clears any image left from earlier. Only the current user sees the add
        // button in that case.
        if(data.isEmpty())
        {
            itemView.findViewById<ImageView>(R.id.BookImage).setImageDrawable(null)
            if(isCurrentUser)
                itemView.findViewById<ConstraintLayout>(R.id.AddButtonContainer).visibility = View.VISIBLE
            else
                itemView.findViewById<ConstraintLayout>(R.id.AddButtonContainer).visibility = View.GONE
        }
        else
            itemView.findViewById<ConstraintLayout>(R.id.AddButtonContainer).visibility = View.GONE
    }

    /**
     * The form is looked up by the stored bookId, which bind sets from data.
     */
    override fun findForm(data: String, state: AppState) = state.forms.objects[bookId]

    override fun bindForm(data: String, form: Form?, previousForm: Form?, view: View)
    {
        // The image is reloaded only when a non-null form differs from the previous one, so
        // binding the same form twice loads it once. A loaded form also hides the add button.
        if(form != previousForm && form != null)
        {
            AppHolder.imageLoader.loadFormImage(form).into(itemView.findViewById<ImageView>(R.id.BookImage))
            itemView.findViewById<ConstraintLayout>(R.id.AddButtonContainer).visibility = View.GONE
        }
    }
}
