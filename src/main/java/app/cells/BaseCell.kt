/*
 * Keeps each cell subscribed to the store for as long as it is bound to one item. bind swaps any
 * earlier connection for a new one tied to owner's lifecycle. Each AppState passes through
 * findForm, and each form is handed with its predecessor to bindForm.
 */
package app.cells

import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.lifecycle.LifecycleOwner
import app.core.AppComponent
import app.ui.base.BaseViewHolder
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState

/**
 * View holder connected to the store while bound: [findForm] picks the form of the bound data from
 * each state, and [bindForm] draws it whenever it changes.
 */
abstract class BaseCell<Data, Form>(
    private val owner: LifecycleOwner,
    parent: ViewGroup,
    @LayoutRes layoutRes: Int
) : BaseViewHolder<Data>(parent, layoutRes), AppComponent {

    private var connection: StoreConnection? = null

    override fun bind(data: Data) {
        // Rebinding a recycled holder ends the old item's subscription first, so that item's
        // updates cannot draw into this itemView.
        connection?.terminate()
        connection = store.connect(owner, { findForm(data, it) }, { form, previousForm ->
            bindForm(data, form, previousForm, itemView)
        })
    }

    override fun unbind() {
        connection?.terminate()
        connection = null
        super.unbind()
    }

    protected abstract fun findForm(data: Data, state: AppState): Form?

    protected abstract fun bindForm(data: Data, form: Form?, previousForm: Form?, view: View)
}
