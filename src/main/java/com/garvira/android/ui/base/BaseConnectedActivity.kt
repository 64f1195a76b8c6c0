/*
 * Connects an activity to the app store after the base onCreate, passing the subclass's
 * mapStateToProps and render. The connection is terminated in onDestroy before the base cleanup.
 */
package com.garvira.android.ui.base

import android.os.Bundle
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState

abstract class BaseConnectedActivity<Props> : BaseActivity() {

    private var connection: StoreConnection? = null

    protected abstract fun mapStateToProps(state: AppState): Props

    protected abstract fun render(props: Props, oldProps: Props?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        connection = store.connect(
            this,
            mapStateToProps = ::mapStateToProps,
            render = ::render
        )
    }

    override fun onDestroy() {
        connection?.terminate()
        connection = null
        super.onDestroy()
    }

    protected fun invalidateConnection() {
        // This does nothing before onCreate or after onDestroy, because connection is null then.
        connection?.invalidate()
    }
}
