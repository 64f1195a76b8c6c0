/*
 * Shows a share sheet over this activity, only on first creation, because after recreation the
 * fragment manager restores the sheet already shown.
 */
package com.garvira.android.features.article

import android.os.Bundle
import com.garvira.android.ui.base.BaseActivity
import app.share.ShareSheetFragment

class UploadArticleActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val shareSheetFragment = ShareSheetFragment()

        if (savedInstanceState == null) shareSheetFragment.show(supportFragmentManager, null)
    }
}
