/*
 * Shows a small user avatar with name and username, looked up in AppState by user id, and opens
 * that user's profile on click. render loads the avatar and fills both texts once the user is
 * present, and unbind cancels the image load and blanks the views. The optional event name and
 * parameters come from the setters and are only read when the cell is clicked.
 */
package com.garvira.android.components

import analytics.AnalyticsTracker
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.core.AppHolder
import com.garvira.android.extensions.openUserProfile
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.User
import com.garvira.android.ui.base.ConnectedCell
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls
import com.garvira.android.R

class UserMiniatureModel : ConnectedCell<User?> {
	constructor(
		owner: LifecycleOwner,
		userId: String,
		identifier: String = ""
	) : super(owner, R.layout.user_miniature) {
		// identifier is part of the model id, so the same user can appear in several miniatures
		// with distinct ids.
		id("UserMiniature", identifier, userId)
		this.userId = userId
	}

	private val userId: String
	private var eventParams: Map<String, Any?>? = null
	private var eventName: String? = null

	override fun bind(view: View) {
		super.bind(view)
		view.setOnClickListener { openProfile(view) }
	}

	override fun unbind(view: View) {
		// The pending request is cancelled before the transparent placeholder is set, so a late
		// load cannot overwrite a recycled view.
		AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.avatar))
		view.findViewById<CircleImageView>(R.id.avatar).setImageResource(android.R.color.transparent)
		view.findViewById<TextView>(R.id.name).setText("")
		view.findViewById<TextView>(R.id.username).setText("")
		view.setOnClickListener(null)
		super.unbind(view)
	}

	protected override fun mapStateToProps(state: AppState): User? {
		return state.users.objects[userId]
	}

	protected override fun render(user: User?, previousUser: User?, view: View) {
		if (user == null) {
			// A null user leaves the views as they are.
			return
		}
		user.image
		.also { if (it != null) AppHolder.imageLoader
			.load(ImageUrls.withSmallestSide(it,
				view.getResources().getDimensionPixelSize(R.dimen.avatar_size)))
			.into(view.findViewById<CircleImageView>(R.id.avatar)) }
		view.findViewById<TextView>(R.id.name).setText(user.name.toString())
		view.findViewById<TextView>(R.id.username).setText(String.format(view.getContext()
			.getString(R.string.username_format), user.username)
		)
	}

	fun setEventParams(eventParams: Map<String, Any?>?) {
		this.eventParams = eventParams
	}

	fun setEventName(eventName: String?) {
		this.eventName = eventName
	}

	private fun openProfile(view: View) {
		if (eventName != null)
			// Logging happens only when an event name was set; the parameters may still be null.
			eventReporter.logEvent(eventName!!, eventParams)
		view.context.openUserProfile(userId)
	}

}
