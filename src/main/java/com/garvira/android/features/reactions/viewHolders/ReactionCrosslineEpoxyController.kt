/*
 * Builds one user miniature for each id in userIds, in list order. Each miniature gets the same
 * identifier and goes into a reaction crossline row's horizontal list.
 */
package com.garvira.android.features.reactions.viewHolders

import androidx.lifecycle.LifecycleOwner

import com.garvira.android.components.UserMiniatureModel
import com.garvira.android.ui.base.BaseEpoxyController

class ReactionCrosslineEpoxyController(val owner: LifecycleOwner,
                                       private val identifier: String,
                                       val userIds: List<String>) : BaseEpoxyController() {

    override fun buildModels() {
        userIds.forEach { id ->
            UserMiniatureModel(owner, id, identifier).addTo(this)
        }
    }
}
