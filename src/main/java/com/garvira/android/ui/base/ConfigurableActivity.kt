package com.garvira.android.ui.base

import android.os.Bundle

/**
 * Creates a TabRenderer from the subclass's config during onCreate and keeps it; when config is
 * null, no renderer is created.
 */
abstract class ConfigurableActivity : BaseActivity() {

    private var binder: TabRenderer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        config?.let { config ->
            binder = TabRenderer(this, config)
        }
    }

    protected open val config: TabRenderer.TabRendererProvider? = null
}
