package com.garvira.android.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import app.core.AppComponent

/**
 * A base class for connected fragments created by this project.
 *
 * This class is responsible for determining how to map data from the `AppState` to
 * the connected fragment's `Props` generic type, and what to do with the `Props` when
 * data is published. It's also responsible for resolving a reference to the app's
 * `Store` instance.
 */
abstract class BaseConnectedFragment<Props>(
    @LayoutRes contentLayoutId: Int = 0
) : BaseBottomSheetFragment(contentLayoutId), AppComponent {
    /** A reference to the store subscription. */
    private var subscription: StoreConnection? = null

    /*
     * abstract protected fun
     */

    /**
     * Map the store's `AppState` to the specified `Props` type.
     *
     * @param state The current `AppState`.
     *
     * @return The fragment's `Props` type.
     */
    abstract protected fun mapStateToProps(state: AppState): Props

    /**
     * Render with the specified `Props` value.
     *
     * @param props The current and up-to-date `Props` value.
     * @param oldProps The previous `Props` value prior to any recent updates.
     *
     * @return Nothing
     */
    abstract protected fun render(props: Props, oldProps: Props?)

    /*
     * override public open fun
     */

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun onDestroyView() {
        // The subscription ends before super tears down the view. Clearing the field makes a
        // repeated call a no-op, and the next onViewCreated creates a new one.
        subscription?.terminate()
        subscription = null

        super.onDestroyView()
    }

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Super runs first, so the background is set before the first render. Each created view
        // gets exactly one subscription.
        super.onViewCreated(view, savedInstanceState)

        // Connect to the store once the view has been created.
        subscription = store.connect(
            owner = this,
            mapStateToProps = this::mapStateToProps,
            render = this::render
        )
    }
}
