/*
 * Renders one leaderboard row with rank, medal icon, name, avatar and score, and opens the user's
 * profile on tap. Rank, score and user id come from the entry fixed at construction, while name
 * and avatar come from props mapped from app state.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.openUserProfile
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.StoreEpoxyModel
import app.core.AppHolder
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.style as Styles

class LeaderboardRowCell(
  owner: LifecycleOwner,
  override val data: LeaderboardEntry,
) : StoreEpoxyModel<UserProps>(owner, Layouts.leaderboard_list_item) {

  override fun mapStateToProps(state: AppState): UserProps = UserProps.create(state, data)

  override fun render(props: UserProps, previousProps: UserProps?, view: View) {
    view.findViewById<TextView>(Ids.rank_text).text = data.rank.toString()
    TextViewCompat.setTextAppearance(
      view.findViewById(Ids.rank_text),
      if (data.rank in 1..3) {
        Styles.rank_top
      } else {
        Styles.rank_regular
      },
    )
    // Each of the first three ranks gets its own icon, and every other rank shares one.
    view.findViewById<ImageView>(Ids.rank_image).setImageResource(
      when (data.rank) {
        1 -> Drawables.ic_rank_1
        2 -> Drawables.ic_rank_2
        3 -> Drawables.ic_rank_3
        else -> Drawables.ic_rank_other
      },
    )
    view.findViewById<TextView>(Ids.name_text).text = props.user?.name?.toString()
    // With no user image the avatar view is cleared, so a recycled row does not show the
    // previous user's picture.
    val avatarImage = props.user?.image
    if (avatarImage != null) {
      AppHolder.imageLoader
        .load(ImageUrls.withSmallestSide(avatarImage, 24))
        .into(view.findViewById<CircleImageView>(Ids.avatar_image))
    } else {
      // Cancelling first stops an earlier load from finishing into the view that is being cleared.
      AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(Ids.avatar_image))
      view.findViewById<CircleImageView>(Ids.avatar_image).setImageDrawable(null)
    }
    view.findViewById<TextView>(Ids.score_text).text = data.countDescription
    // The listener reads data.userId when tapped, so the row opens the profile of this cell's own
    // entry.
    view.setOnClickListener(this::onRowClick)
  }

  private fun onRowClick(view: View) {
    view.context.openUserProfile(data.userId)
  }
}
