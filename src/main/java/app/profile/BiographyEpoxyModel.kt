/*
 * Shows a user's biography on a profile and lets the profile owner edit it in a multiline text
 * dialog. bind either fills in the text or shows an edit button, depending on whether a biography
 * exists. It wires both the button and the text to showBiographyEditor. That method does nothing
 * unless the viewer is the current user and an AppCompatActivity is found. On submit it dispatches
 * UserRequests.UpdateProfile for the "biography" field, sending null when the input is empty.
 */
package app.profile

import android.content.Context
import android.view.View
import androidx.core.view.isVisible
import app.core.AppComponent
import app.core.AppConfig
import com.garvira.android.R
import com.garvira.android.components.FormField
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.TextInputDialog
import com.garvira.android.ui.base.BaseEpoxyModel
import com.google.android.material.button.MaterialButton

class BiographyEpoxyModel(
    private val isCurrentUser: Boolean,
    val userId: String,
    val biography: PrivacyContainer<String>?,
) : BaseEpoxyModel(R.layout.model_biography),
    AppComponent {

    init {
        // The id is built from the type name and the biography's string form, so a model whose
        // biography prints differently gets a different id.
        id("BiographyEpoxyModel", "$biography")
    }

    override fun bind(view: View) {
        super.bind(view)

        // Both the button and the text open the editor; the editor returns at once for other
        // users, so on their profiles these taps do nothing.
        view.findViewById<MaterialButton>(R.id.edit_biography).setOnClickListener {
            showBiographyEditor(view.context)
        }
        view.findViewById<GarviraTextView>(R.id.biography).setOnClickListener {
            showBiographyEditor(view.context)
        }
        // For the owner, a missing biography swaps the text for the edit button. For other users
        // only an existing biography is shown, and the edit button is never made visible.
        if (isCurrentUser) {
            if (biography != null) {
                view.findViewById<GarviraTextView>(R.id.biography).text = biography.value
                view.findViewById<GarviraTextView>(R.id.biography).isVisible = true
                view.findViewById<MaterialButton>(R.id.edit_biography).isVisible = false
            } else {
                view.findViewById<GarviraTextView>(R.id.biography).isVisible = false
                view.findViewById<MaterialButton>(R.id.edit_biography).isVisible = true
            }
        } else if (biography != null) {
            view.findViewById<GarviraTextView>(R.id.biography).text = biography.value
            view.findViewById<GarviraTextView>(R.id.biography).isVisible = true
            view.findViewById<MaterialButton>(R.id.edit_biography).isVisible = false
        }
    }

    private fun showBiographyEditor(context: Context) {
        if (!isCurrentUser) return

        // Returns without showing a dialog when the context is not backed by an AppCompatActivity.
        val activity = context.findAppCompatActivity() ?: return
        val fm = activity.supportFragmentManager ?: return
        val textInputDialog = TextInputDialog.TextInputDialogBuilder().apply {
            titleTextResId = R.string.profile_your_biography
            // Prefills with the current biography, or an empty field when there is none.
            inputText = biography?.value ?: ""
            type = FormField.InputType.TEXT_MULTILINE
            buttonTextResId = android.R.string.ok
        }.build()
        textInputDialog.onSubmit = { newValue ->
            // An empty value clears the biography
            val newBiography =
                if (newValue.isEmpty()) {
                    null
                } else {
                    // Keeps the biography's existing privacy; a first biography takes the default
                    // privacy value from AppConfig.educationProduct.
                    PrivacyContainer(
                        privacy = biography?.privacy ?: AppConfig.educationProduct.privacyValue,
                        value = newValue,
                    )
                }
            store.dispatch(
                UserRequests.UpdateProfile(
                    id = userId,
                    name = "biography",
                    value = newBiography,
                ),
            )
        }
        textInputDialog.show(fm, null)
    }
}
