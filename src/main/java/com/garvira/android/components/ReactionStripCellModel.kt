/*
 * Epoxy row wrapping a ReactionStrip. bind hands the strip the owner and a Data built from the
 * target and both display flags, and unbind releases the strip before the base unbind. The model
 * id comes from the target's toString.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.R.id
import com.garvira.android.R.layout

class ReactionStripCellModel(
    private val owner: LifecycleOwner,
    private val target: ReactionTarget,
    private val showCount: Boolean = true,
    private val enableClickAndLongClick: Boolean = true
) : BaseEpoxyModel(layout.reaction_strip_cell) {

    init {
        id("ReactionStripCell ", target.toString())
    }

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<ReactionStrip>(id.reaction_strip).bind(owner, ReactionStrip.Data(target, showCount, enableClickAndLongClick))
    }

    override fun unbind(view: View) {
        view.findViewById<ReactionStrip>(id.reaction_strip).unbind()
        super.unbind(view)
    }

}
