/*
 * Shows a list of profile items as CellView rows. Each item's type gives the row title, its
 * privacy value gives the end icon, and its optional callback becomes the row's click handler.
 * setItems swaps the list and redraws every row, but only when the new list is unequal to the
 * current one. Recycled holders are unbound before the framework hands them back.
 */
package com.garvira.android.features.user.adapters

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.components.CellView
import com.garvira.android.models.PrivacyValue

class ProfileTabsAdapter : RecyclerView.Adapter<CellView.CellViewHolder>() {

    // MARK: - Item data

    class ProfileItemData(
        val target: ProfileItemType,
        val privacyValue: PrivacyValue,
        val onClick: (() -> Unit)?
    ) {

        /**
         * The callback takes part in equality, so two items with the same target and privacy but
         * separate callback objects compare unequal, and setItems will then redraw.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ProfileItemData) return false
            if (target != other.target) return false
            if (privacyValue != other.privacyValue) return false
            if (onClick != other.onClick) return false

            return true
        }

        /**
         * Folds the three fields with multiplier 31, and a null callback adds 0, so items that are
         * equal by equals also hash the same.
         */
        override fun hashCode(): Int {
            var result = target.hashCode()
            result = 31 * result + privacyValue.hashCode()
            result = 31 * result + (onClick?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "ItemData(target=" + target + ", privacyValue=" + privacyValue + ", onClick=" + onClick + ")"
        }
    }

    enum class ProfileItemType {
        BIOGRAPHY,
        FAVORITE_BOOK,
        FAVORITE_AUTHOR,
        FAVORITE_REACTION,
        PINNED_BOOKS,
        FRIENDS,
        FOLLOWING;

        /**
         * Both this and getTitleRes are exhaustive when expressions, so a new constant will not
         * compile until it has a branch in each. Some keys differ from the constant names, for
         * example FAVORITE_BOOK maps to "favorite_form".
         */
        fun getKey() = when (this) {
            BIOGRAPHY -> "biography"
            FAVORITE_BOOK -> "favorite_form"
            FAVORITE_AUTHOR -> "favorite_author"
            FAVORITE_REACTION -> "favorite_emoji"
            PINNED_BOOKS -> "pinned_forms"
            FRIENDS -> "friends"
            FOLLOWING -> "following"
        }

        fun getTitleRes() = when (this) {
            BIOGRAPHY -> R.string.bio
            FAVORITE_BOOK -> R.string.favoriteBook
            FAVORITE_AUTHOR -> R.string.favoriteAuthor
            FAVORITE_REACTION -> R.string.favoriteReaction
            PINNED_BOOKS -> R.string.elteVia
            FRIENDS -> R.string.friends
            FOLLOWING -> R.string.following
        }
    }

    // MARK: - Event vars

    private var items: List<ProfileItemData> = listOf()

    // MARK: - Lifecycle

    override fun onBindViewHolder(holder: CellView.CellViewHolder, position: Int) {

        // Position must lie in 0 until items.size, which holds because getItemCount reports
        // items.size.
        items[position].let { item ->

            holder.bind(CellView.CellData(
                titleResId = item.target.getTitleRes(),
                endIconResId = item.privacyValue.icon,
                iconTintResId = R.color.textPrimary
            ).apply {
                // Adapts the no-argument callback to the Context-taking form CellData expects,
                // ignoring the Context. A null callback leaves the row with no click handler.
                onClick = item.onClick?.let { block ->
                    { _: Context -> block() }
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellView.CellViewHolder {
        return CellView.CellViewHolder(parent)
    }

    /**
     * The holder is unbound before the framework reuses it, so it does not carry the old item's
     * data into another position.
     */
    override fun onViewRecycled(holder: CellView.CellViewHolder) {
        holder.unbind()
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // MARK: - Getters / Setters

    fun setItems(value: List<ProfileItemData>) {
        // List equality compares items pairwise through ProfileItemData.equals. An equal list
        // skips notifyDataSetChanged, while any difference redraws every row.
        if (items != value) {
            items = value
            notifyDataSetChanged()
        }
    }
}
