/*
 * Supplies a dialog fragment whose content view is inflated from a layout id passed to the
 * constructor. When that id is 0, it falls back to the default dialog view.
 */
package com.garvira.android.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatDialogFragment
import app.core.AppComponent

/**
 * Base dialog fragment that inflates [contentLayoutId] as its view, when one is given.
 */
abstract class BaseDialogFragment(@LayoutRes private val contentLayoutId: Int = 0) : AppCompatDialogFragment(), AppComponent {

    // region LifeCycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // 0 is the default and means no layout. attachToRoot is false because the fragment manager
        // adds the returned view itself.
        return if (contentLayoutId != 0) {

            inflater.inflate(contentLayoutId, container, false)
        } else {

            super.onCreateView(inflater, container, savedInstanceState)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // endregion
}
