/*
 * Shows the base dialog layout but turns off cancellation once the view exists, so the back button
 * or a tap outside cannot dismiss it.
 */
package com.garvira.android.features.bookpurchase

import android.os.Bundle
import android.view.View
import com.garvira.android.R
import com.garvira.android.ui.base.BaseDialogFragment

/**
 * A not cancelable [BaseDialogFragment].
 */
class NotCancelableDialogFragment : BaseDialogFragment(R.layout.base_dialogfragment) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCancelable = false
    }
}
