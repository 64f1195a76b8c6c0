/*
 * Shows a full-screen dialog with a header section, several markup paragraphs, a close button and
 * a subtitle that carries a "permissions" link. Static content is set once in onViewCreated
 * through the view binding. The subtitle depends on app state: mapStateToProps reduces the state
 * to Props, and render applies them. The binding exists only between onCreateView and
 * onDestroyView. Tapping the link opens a URL taken from a string resource.
 */
package com.garvira.android.features.readaloud

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.SectionScrollBinding
import app.core.RichTextHelper
import app.markup.StringFormatter
import com.garvira.android.R
import com.garvira.android.components.SectionMedium
import com.garvira.android.extensions.joinToCharSequence
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.ui.base.StoreDialogFragment

class ReadAloudDiscoverDialogFragment : StoreDialogFragment<ReadAloudDiscoverDialogFragment.Props>() {

	// Opens the permissions page for the "permissions" link, other links go to the default handler.
	internal class LinkSpanProvider(
		private val fragment: ReadAloudDiscoverDialogFragment,
		context: Context,
	) : RichTextHelper(context) {
		/**
		 * The returned handler sends the "permissions" id to openPermissionsPage and any other id
		 * to the base handler; if that is null, the click does nothing.
		 */
		override fun getLinkHandler(): ((String) -> Unit)? {
			return { linkId ->
				when (linkId) {
					"permissions" -> fragment.openPermissionsPage()
					else -> super.getLinkHandler()?.invoke(linkId)
				}
			}
		}
	}

	data class Props(
		val showParentalPermission: Boolean,
	)

	/**
	 * Nullable so the view tree can be released in onDestroyView while the fragment instance lives
	 * on.
	 */
	private var binding: SectionScrollBinding? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		binding = SectionScrollBinding.inflate(inflater, container, false)
		return binding!!.root
	}

	override fun onDestroyView() {
		binding = null
		super.onDestroyView()
	}

	override fun onStart() {
		super.onStart()
		// Runs in onStart because the dialog window exists by then; it fills the screen in both
		// directions.
		dialog?.window?.setLayout(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT,
		)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		binding?.section?.bind(
			SectionMedium.Data(
				titleResId = R.string.lollipop,
			),
		)
		binding?.actionButton?.apply {
			text = StringFormatter.getMarkupText(this@ReadAloudDiscoverDialogFragment, R.string.cool, RichTextHelper(context))
			setOnClickListener { onCloseClick(it) }
		}
		binding?.title?.apply {
			// Five resources are rendered as markup and joined with two newlines, so each becomes
			// a paragraph separated by a blank line.
			text = listOf(
				R.string.twist,
				R.string.seven,
				R.string.eight,
				R.string.nine,
				R.string.ten,
			).map {
				StringFormatter.getMarkupText(this@ReadAloudDiscoverDialogFragment, it, RichTextHelper(view.context))
			}.joinToCharSequence("\n\n")
		}
		binding?.subtitle?.apply {
			// Set once here so the link spans that render places in the subtitle respond to taps.
			movementMethod = LinkMovementMethod.getInstance()
		}
	}

	override fun mapStateToProps(state: AppState): Props {
		return Props(
			showParentalPermission =
				state.currentUser?.accountType == AccountType.TEACHER &&
					state.auth.country?.code == "FR",
		)
	}

	override fun render(props: Props, previousProps: Props?) {
		// Returns early when render is called with no view attached.
		val binding = this.binding ?: return
		binding.subtitle.apply {
			if (props.showParentalPermission) {
				text = StringFormatter.getMarkupText(this@ReadAloudDiscoverDialogFragment, R.string.elevation, LinkSpanProvider(this@ReadAloudDiscoverDialogFragment, context))
				visibility = View.VISIBLE
			} else {
				// Hiding only changes visibility and leaves any earlier text in place.
				visibility = View.GONE
			}
		}
	}

	private fun openPermissionsPage() {
		startActivity(
			Intent(
				Intent.ACTION_VIEW,
				Uri.parse(getString(R.string.poetry)),
			),
		)
	}

	private fun onCloseClick(view: View) {
		dismiss()
	}
}
