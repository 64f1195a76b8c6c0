/*
 * Shows a user's favourite book on a profile. The model may carry only the form id in
 * favoriteFormPrivacy while favoriteForm is still null. bind then dispatches FormsRequests.Fetch
 * for that id. When no form is loaded, the owner sees an add button that opens UserAddBookActivity
 * with the favourite-book search type. Once a Form is present, anyone sees its title and
 * description through bindForm.
 */
package app.profile

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.core.AppComponent
import com.garvira.android.R
import com.garvira.android.extensions.openForm
import com.garvira.android.extensions.putSearchBookType
import com.garvira.android.features.user.activities.UserAddBookActivity
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.models.Form
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.ui.base.BaseEpoxyModel
import com.google.android.material.button.MaterialButton

class FavoriteBookEpoxyModel(
    private val isCurrentUser: Boolean,
    private val favoriteFormPrivacy: PrivacyContainer<String>?,
    private val favoriteForm: Form?,
) : BaseEpoxyModel(R.layout.model_favorite_book),
    AppComponent {

    init {
        // Both the stored id and the loaded form go into the id, so the model id changes when the
        // form arrives.
        id("FavoriteBookEpoxyModel", "$favoriteFormPrivacy", "$favoriteForm")
    }

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<MaterialButton>(R.id.add_book_button).setOnClickListener {
            val intent = Intent(view.context, UserAddBookActivity::class.java)
            // Tells UserAddBookActivity that the search fills the FAVORITE_BOOK slot.
            intent.putSearchBookType(UserAddBookActivity.AddBookType.FAVORITE_BOOK)
            view.context.startActivity(intent)
        }
        view.findViewById<LinearLayout>(R.id.book_view).setOnClickListener {
            // Opens the form by its stored id, so this works before the Form object is loaded.
            // Nothing happens when no id is stored.
            favoriteFormPrivacy?.value?.let {
                view.context.openForm(it)
            }
        }

        // Only the form id is known yet, so load the form
        val formId = favoriteFormPrivacy?.value
        // Every bind while the form is still missing dispatches the fetch again; with no stored id
        // nothing is fetched.
        if (favoriteForm == null && formId != null) {
            store.dispatch(FormsRequests.Fetch(formId))
        }
        // The owner gets either the loaded form or the add button. For other users only a loaded
        // form is bound.
        if (isCurrentUser) {
            if (favoriteForm != null) {
                bindForm(view, favoriteForm)
            } else {
                view.findViewById<MaterialButton>(R.id.add_book_button).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.book_title).visibility = View.GONE
                view.findViewById<TextView>(R.id.book_description).visibility = View.GONE
            }
        } else if (favoriteForm != null) {
            bindForm(view, favoriteForm)
        }
    }

    /**
     * Shared by both branches of bind; it sets the title, hides the add button and shows the title
     * and description.
     */
    private fun bindForm(view: View, favoriteForm: Form) {
        view.findViewById<TextView>(R.id.book_title).text = favoriteForm.title
        view.findViewById<MaterialButton>(R.id.add_book_button).visibility = View.GONE
        view.findViewById<TextView>(R.id.book_title).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.book_description).visibility = View.VISIBLE
    }
}
