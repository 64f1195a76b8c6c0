/*
 * Builds the Epoxy model list of one user's profile tab from app state. mapStateToProps reads the
 * signed-in id and that user's profile entry, resolves the favorite form and author objects, and
 * packs everything into TabProfileProps. buildModels then emits, in fixed order: an anchor spacer,
 * an About section with biography, favorite book, author and reaction rows, a pinned-items
 * section, separators, and a Stats section with tabs. The current user gets every row even when
 * its data is null. A visitor gets a row only when its privacy container is non-null.
 */
package com.garvira.android.features.user.adapters

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import app.profile.BiographyEpoxyModel
import app.profile.FavoriteAuthorEpoxyModel
import app.profile.FavoriteBookEpoxyModel
import app.profile.FavoriteReactionEpoxyModel
import app.profile.ElteViaEpoxyModel
import profile.TabsEpoxyModel
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SpacerModel
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Author
import com.garvira.android.models.Form
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.ui.base.BaseConnectedEpoxyController

class TabProfileEpoxyController(
    owner: LifecycleOwner,
    private val userId: String
) : BaseConnectedEpoxyController<TabProfileEpoxyController.TabProfileProps>(owner) {

    /**
     * Read during buildModels and handed to TabsEpoxyModel, so a new value reaches the tabs only
     * on the next build.
     */
    var selectTab: ((tab: UserFragment.UserTab) -> Unit)? = null

    override fun buildModels() {

        // Pins the props into a local so every check below reads one object.
        val props = props
        // True when a visitor would see at least one About row; pinnedForms is left out. Example:
        // a visitor with only favoriteEmoji set gets true, which yields the About header, the
        // reaction row and both separator pairs below.
        val showPublicInternalValues = props.biography != null ||
                props.favoriteFormPrivacy != null ||
                props.favoriteAuthorPrivacy != null ||
                props.favoriteEmoji != null

        // Added first on every build with a fixed key, whatever the props hold.
        SpacerModel(
            key = "__PositionAnchor__",
            heightDp = 1f
        ).addTo(this)

        // Drawn only when at least one About row follows, so the header never stands alone.
        if (props.isCurrentUser || showPublicInternalValues) {
            SectionMedium.SectionMediumModel(
                data = SectionMedium.Data(
                    titleResId = R.string.about
                )
            ).addTo(this)
        }

        // For the current user the row is added even when biography is null, and the model
        // receives that null; the next three rows follow the same rule.
        if (props.isCurrentUser || props.biography != null) {
            BiographyEpoxyModel(
                isCurrentUser = props.isCurrentUser,
                userId = userId,
                biography = props.biography
            ).addTo(this)
        }

        if (props.isCurrentUser || props.favoriteFormPrivacy != null) {
            FavoriteBookEpoxyModel(
                isCurrentUser = props.isCurrentUser,
                favoriteFormPrivacy = props.favoriteFormPrivacy,
                favoriteForm = props.favoriteForm
            ).addTo(this)
        }

        if (props.isCurrentUser || props.favoriteAuthorPrivacy != null) {
            FavoriteAuthorEpoxyModel(
                isCurrentUser = props.isCurrentUser,
                favoriteAuthorPrivacy = props.favoriteAuthorPrivacy,
                favoriteAuthor = props.favoriteAuthor
            ).addTo(this)
        }

        if (props.isCurrentUser || props.favoriteEmoji != null) {
            FavoriteReactionEpoxyModel(
                owner = owner,
                isCurrentUser = props.isCurrentUser,
                favoriteEmoji = props.favoriteEmoji
            ).addTo(this)
        }

        if (props.isCurrentUser || props.pinnedForms != null) {
            // The gap and divider appear only when the About section was drawn above. Example: a
            // visitor with only pinnedForms set gets the pinned header right after the anchor.
            if (props.isCurrentUser || showPublicInternalValues) {
                SpacerModel(
                    key = "ElteViaSpacer",
                    heightDp = 8f
                ).addTo(this)

                SpacerModel(
                    key = "ElteViaTopSeparator",
                    heightDp = 8f,
                    backgroundResId = R.color.divider
                ).addTo(this)
            }

            SectionMedium.SectionMediumModel(
                data = SectionMedium.Data(
                    titleResId = R.string.pinnedItems
                )
            ).addTo(this)

            ElteViaEpoxyModel(
                owner = owner,
                isCurrentUser = props.isCurrentUser,
                pinnedForms = props.pinnedForms
            ).addTo(this)
        }

        // The separators go in only when some section was drawn above. A visitor with every field
        // null skips them, so the Stats header follows the anchor directly.
        if (props.isCurrentUser || props.pinnedForms != null || showPublicInternalValues) {
            SpacerModel(
                key = "StatsSpacer",
                heightDp = 16f
            ).addTo(this)

            SpacerModel(
                key = "StatsTopSeparator",
                heightDp = 8f,
                backgroundResId = R.color.divider
            ).addTo(this)
        }

        // The Stats header and tabs are added on every build, whether the viewer is the current
        // user or a visitor.
        SectionMedium.SectionMediumModel(
            data = SectionMedium.Data(
                titleResId = R.string.stats
            )
        ).addTo(this)

        TabsEpoxyModel(
            userId = userId,
            owner = owner,
            selectTab = selectTab
        ).addTo(this)
    }

    override fun mapStateToProps(state: AppState): TabProfileProps {
        // A missing profile entry makes every field below null, leaving isCurrentUser as the only
        // input. The favorite form and author are found by the value held in their privacy
        // containers.
        return TabProfileProps(
            isCurrentUser = userId == state.auth.id,
            biography = state.users.profiles[userId]?.biography,
            favoriteFormPrivacy = state.users.profiles[userId]?.favoriteForm,
            favoriteForm = state.users.profiles[userId]?.favoriteForm?.value.let { state.forms.objects[it] },
            favoriteAuthorPrivacy = state.users.profiles[userId]?.favoriteAuthor,
            favoriteAuthor = state.users.profiles[userId]?.favoriteAuthor?.value.let { state.authors.authors[it] },
            favoriteEmoji = state.users.profiles[userId]?.favoriteEmoji,
            pinnedForms = state.users.profiles[userId]?.pinnedForms
        )
    }

    // MARK: - Props

    class TabProfileProps(
        val isCurrentUser: Boolean,
        val biography: PrivacyContainer<String>?,
        val favoriteFormPrivacy: PrivacyContainer<String>?,
        val favoriteForm: Form?,
        val favoriteAuthorPrivacy: PrivacyContainer<String>?,
        val favoriteAuthor: Author?,
        val favoriteEmoji: PrivacyContainer<String>?,
        val pinnedForms: PrivacyContainer<List<String>>?
    ) {

        /**
         * Compares field by field, so a change in a resolved Form or Author counts as a change
         * even when its privacy container stays equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TabProfileProps) return false
            if (isCurrentUser != other.isCurrentUser) return false
            if (biography != other.biography) return false
            if (favoriteFormPrivacy != other.favoriteFormPrivacy) return false
            if (favoriteForm != other.favoriteForm) return false
            if (favoriteAuthorPrivacy != other.favoriteAuthorPrivacy) return false
            if (favoriteAuthor != other.favoriteAuthor) return false
            if (favoriteEmoji != other.favoriteEmoji) return false
            if (pinnedForms != other.pinnedForms) return false

            return true
        }

        override fun hashCode(): Int {
            // The boolean seeds the hash as 1 or 0, then each field is folded in with multiplier
            // 31, with null fields adding 0, in step with equals.
            var result = if (isCurrentUser) 1 else 0
            result = 31 * result + (biography?.hashCode() ?: 0)
            result = 31 * result + (favoriteFormPrivacy?.hashCode() ?: 0)
            result = 31 * result + (favoriteForm?.hashCode() ?: 0)
            result = 31 * result + (favoriteAuthorPrivacy?.hashCode() ?: 0)
            result = 31 * result + (favoriteAuthor?.hashCode() ?: 0)
            result = 31 * result + (favoriteEmoji?.hashCode() ?: 0)
            result = 31 * result + (pinnedForms?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            // Prints every field, including the resolved form and author, through their own
            // toString.
            return "Props(isCurrentUser=" + isCurrentUser + ", biography=" + biography +
                    ", favoriteFormPrivacy=" + favoriteFormPrivacy + ", favoriteForm=" + favoriteForm +
                    ", favoriteAuthorPrivacy=" + favoriteAuthorPrivacy + ", favoriteAuthor=" + favoriteAuthor +
                    ", favoriteEmoji=" + favoriteEmoji + ", pinnedForms=" + pinnedForms + ")"
        }
    }
}
