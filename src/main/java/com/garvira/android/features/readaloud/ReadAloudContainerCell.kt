/*
 * A connected list cell that turns app state into card props using its args and binds them to the
 * read-aloud card in its layout on every render.
 */
package com.garvira.android.features.readaloud

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.ConnectedCell

class ReadAloudContainerCell(owner: LifecycleOwner,
                             override val data: ReadAloudContainerArgs
) : ConnectedCell<ReadAloudCell.CellProps>(owner,
        R.layout.item_read_aloud_container) {

    init {
        // The id includes the args' data-class string, so cells with equal args get the same id.
        id("ReadAloudContainerCell", data.toString())
    }

    override fun mapStateToProps(state: AppState) = ReadAloudCell.CellProps.create(
            state,
            data.readAloudId,
            data.readingContext,
            data.showOpenAction,
            data.showDeleteAction
    )

    override fun render(props: ReadAloudCell.CellProps,
                          oldProps: ReadAloudCell.CellProps?,
                          view: View) {
        // oldProps is not compared, so the whole card is bound again on each render.
        view.findViewById<ReadAloudCell>(R.id.read_aloud_card).bind(props)
    }
}
