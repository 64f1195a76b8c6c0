package com.garvira.android.components

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.ui.base.BaseEpoxyController

class UserAvatarStripCellInnerEpoxyController(
    private val owner: LifecycleOwner
) : BaseEpoxyController() {
    var userIds: List<String> = listOf()
        set(value) {
            field = value
            requestModelBuild()
        }

    override fun buildModels() {
        // Each avatar is preceded by its own 8dp separator keyed by user id, so duplicate ids
        // would give duplicate model ids.
        FixedWidthComponent("HeaderSpacer", widthDp = 8f).addTo(this)
        userIds.forEach { user ->
            FixedWidthComponent("UserSeparator$user", widthDp = 8f).addTo(this)
            UserAvatarCell(owner, user).addTo(this)
        }
        FixedWidthComponent("FooterSpacer", widthDp = 16f).addTo(this)
    }

    /**
     * Children are kept on detach so the inner strip does not rebuild its views every time it
     * scrolls off.
     */
    override val recycleChildrenOnDetach: Boolean
        get() = false
}
