/*
 * Shows one student's course statistics as a list cell. The user part is looked up in AppState by
 * user id, while the four counters come from a CourseStats fixed at construction. bind fills the
 * counters and sets a click handler that opens the student's profile, render fills the nested
 * UserCell with the looked-up user, and unbind clears both before handing back to the superclass.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.openUserProfile
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.CourseStats
import com.garvira.android.models.User
import com.garvira.android.ui.base.ConnectedCell
import com.garvira.android.ui.base.views.StatsView
import com.garvira.android.R
import util.Dimens

class CourseContributorCellModel : ConnectedCell<User?> {
	constructor(
		owner: LifecycleOwner,
		studentId: String,
		stats: CourseStats
	) : super(owner, R.layout.course_contributor_cell) {
		// The model id joins a fixed tag with studentId, so cells for different students get
		// distinct ids.
		id("CourseContributorCellEpoxyModel", studentId)
		this.userId = studentId
		this.stats = stats
	}

	private val userId: String
	private val stats: CourseStats

	override fun bind(view: View) {
		super.bind(view)
		view.findViewById<StatsView>(R.id.notes_stats).showCounter(stats.notes)
		view.findViewById<StatsView>(R.id.highlights_stats).showCounter(stats.highlights)
		// Reading time is divided by 60 before Dimens.counterValue; if the field is integral, 150
		// becomes 2 because the remainder is dropped.
		view.findViewById<StatsView>(R.id.reading_time_stats).showCounter(Dimens.counterValue(stats.readingTime / 60))
		view.findViewById<StatsView>(R.id.pages_read_stats).showCounter(stats.pagesRead)
		view.setOnClickListener { openProfile(view) }
	}

	override fun unbind(view: View) {
		view.findViewById<UserCell>(R.id.user_cell).unbind()
		view.setOnClickListener(null)
		view.findViewById<StatsView>(R.id.notes_stats).showCounter(null)
		view.findViewById<StatsView>(R.id.highlights_stats).showCounter(null)
		view.findViewById<StatsView>(R.id.reading_time_stats).showCounter(null)
		view.findViewById<StatsView>(R.id.pages_read_stats).showCounter(null)
		super.unbind(view)
	}

	protected override fun mapStateToProps(state: AppState): User? {
		return state.users.objects[userId]
	}

	protected override fun render(user: User?, previousUser: User?, view: View) {
		view.findViewById<UserCell>(R.id.user_cell)
		.bind(UserCell.CellData(userId, mode = UserCell.Mode.STATS, user = user))
	}

	private fun openProfile(view: View) {
		view.context.openUserProfile(userId)
	}

}
