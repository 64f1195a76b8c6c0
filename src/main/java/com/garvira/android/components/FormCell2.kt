/*
 * Renders one form as a cover tile in an Epoxy list whose content follows the app store. On bind,
 * the component applies any fixed width or height and dispatches a fetch if the form is not in the
 * store yet. Each store update then maps the form id to FormProps, and bindForm fills in the
 * cover, source labels, reading progress and audio badge. The cover container gets the form id as
 * its transition name, and the click path pairs that same container with the id so the detail
 * screen can animate the shared cover. clearForm runs on unbind to cancel image loads and reset
 * what a recycled view may still show.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.Navigator
import androidx.navigation.fragment.FragmentNavigatorExtras
import app.core.AppComponent
import app.core.AppHolder
import com.garvira.android.R
import com.garvira.android.extensions.loadCover
import com.garvira.android.extensions.openFormDetail
import com.garvira.android.extensions.setTextValue
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.FormType
import com.garvira.android.models.UploadedKind
import com.garvira.android.ui.base.StoreEpoxyModel
import kotlin.math.roundToInt

class FormCell2 {

    class FormCellComponent(owner: LifecycleOwner, override val data: Data) :
        StoreEpoxyModel<FormCell2.FormProps>(owner, R.layout.book_miniature) {

        override fun bind(view: View) {
            super.bind(view)
            // Runs after the base bind. Each bind while the form is still missing from the store
            // dispatches another fetch.
            applyLayoutAndFetch(view, data)
        }

        override fun unbind(view: View) {
            // Resets the view before the base unbind, so a recycled tile keeps no stale cover,
            // progress or click handler.
            clearForm(view)
            super.unbind(view)
        }

        override fun mapStateToProps(state: AppState) = FormCell2.FormProps.create(data.formId, state)

        override fun render(props: FormProps, oldProps: FormProps?, view: View) {
            bindForm(view, data, props, oldProps)
        }

        init {
            // Data is a data class, so its toString covers formId, both sizes and both flags but
            // not onClick. The same form with different sizes therefore gets a different model id.
            id("BookMiniature", data.toString())
        }
    }

    data class FormProps(
        val form: Form? = null
    ) {

        companion object {

            fun create(formId: String, state: AppState): FormCell2.FormProps {
                // Null until the form is loaded; bindForm then clears the tile and returns.
                val form = state.forms.objects[formId]

                return FormCell2.FormProps(form)
            }
        }
    }

    data class Data(
        val formId: String,
        val viewWidth: Int? = null,
        val viewHeight: Int? = null,
        val showSource: Boolean = false,
        val showProgress: Boolean = true
    ) {

        /**
         * Defaults to opening the detail screen; set it to null and no click listener is bound. It
         * is declared outside the constructor, so equality and toString ignore it.
         */
        var onClick: ((Form, Context, Navigator.Extras) -> Unit)? = FormCell2.Companion::defaultOnClick
    }


    companion object : AppComponent {

        private fun applyLayoutAndFetch(view: View, data: Data) {
            // Only the sizes that are given are overridden. This assumes the view already has
            // layout params.
            if (data.viewWidth != null) {
                view.layoutParams.width = data.viewWidth
            }

            if (data.viewHeight != null) {
                view.layoutParams.height = data.viewHeight
            }

            if (store.state.forms.objects[data.formId] == null) {
                store.dispatch(FormsRequests.Fetch(data.formId))
            }
        }

        fun defaultOnClick(form: Form, context: Context, extras: Navigator.Extras) {
            context.openFormDetail(form.id, extras = extras, imageUrl = form.imageUrlOrDefault)
        }

        fun bindForm(view: View, data: Data, props: FormCell2.FormProps, oldProps: FormCell2.FormProps?) {
            val form = props.form
            if (form == null) {
                clearForm(view)
                return
            }

            // The labels and meta row show only for uploaded articles when showSource is set.
            // Every other form gets a bare cover stretched with FIT_XY.
            if (form.uploaded?.kind == UploadedKind.ARTICLE && data.showSource) {
                setTextValue(view.findViewById<TextView>(R.id.bookTitleLabel), form.title)
                setTextValue(view.findViewById<TextView>(R.id.bookAuthorLabel), form.publisher)
                view.findViewById<View>(R.id.bookMetaRow).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.bookCover).scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                view.findViewById<TextView>(R.id.bookTitleLabel).visibility = View.GONE
                view.findViewById<TextView>(R.id.bookAuthorLabel).visibility = View.GONE
                view.findViewById<View>(R.id.bookMetaRow).visibility = View.GONE
                view.findViewById<ImageView>(R.id.bookCover).scaleType = ImageView.ScaleType.FIT_XY
            }

            // Reloads only when the URL changed. On the first render oldProps is null, so the URL
            // is compared against null and the cover loads.
            if (form.imageUrlOrDefault != oldProps?.form?.imageUrlOrDefault) {
                AppHolder.imageLoader.loadCover(form.imageUrlOrDefault).into(view.findViewById<ImageView>(R.id.bookCover))
                view.findViewById<ViewGroup>(R.id.coverContainer)?.transitionName = form.id
            }

            if (data.showProgress) {
                // Null or non-positive progress leaves the progress views as they already are.
                form.readingProgress?.takeIf { it.toFloat() > 0 }?.let { progress ->
                    val newProgress = Math.max(3, Math.min((progress.toFloat() * 100).roundToInt(), 100))
                    view.findViewById<ProgressBar>(R.id.progressBar).progress = newProgress
                    view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.progressContainer).visibility = View.VISIBLE
                }
            } else {
                // Only the bar is hidden here; the container keeps its current visibility.
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

            view.findViewById<ImageView>(R.id.audio_icon).visibility =
                if (form.formType == FormType.AUDIO) View.VISIBLE else View.GONE

            // The listener captures this render's form and props, and each later render replaces
            // it with one holding the newer values.
            if (data.onClick != null) {
                view.setOnClickListener {
                    onCellClick(view, data, form, props, it)
                }
            }
        }

        private fun onCellClick(rootView: View, data: Data, form: Form, props: FormCell2.FormProps, clicked: View) {
            // Pairs the cover container with the form id, the same transition name bindForm gave
            // it; without the container, the extras are empty. props.form is non-null here because
            // listeners are only set after the null check.
            val extras = rootView.findViewById<ConstraintLayout?>(R.id.coverContainer)?.let {
                FragmentNavigatorExtras(it to (props.form!!.id))
            } ?: FragmentNavigatorExtras()

            data.onClick?.invoke(form, rootView.context, extras)
        }

        fun clearForm(view: View) {
            // Cancels any pending cover load first, so a late result cannot land in a recycled
            // view.
            AppHolder.imageLoader.cancelRequest(view.findViewById<ImageView>(R.id.bookCover))
            view.findViewById<ImageView>(R.id.bookCover).setImageResource(0)
            view.findViewById<View>(R.id.progressContainer).visibility = View.GONE
            view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            view.setOnClickListener(null)
        }
    }
}
