/*
 * A dialog that hosts a DictionaryFragment for one dictionary key. newInstance stores the key in
 * the arguments; onViewCreated reads it back and puts a DictionaryFragment with no posting context
 * into the container.
 */
package com.garvira.android.features.dictionary

import android.os.Bundle
import android.view.View
import com.garvira.android.R
import com.garvira.android.extensions.dictionaryKey
import com.garvira.android.models.DictionaryKey
import com.garvira.android.ui.base.BaseDialogFragment

/**
 * Shows the definition of a word tapped in the bookmarks list in a popup dictionary panel.
 */
class DictionaryDialogFragment : BaseDialogFragment(R.layout.dictionary_fragment_container) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A recreated dialog gets its panel back from the child fragment manager.
        val key = arguments?.dictionaryKey ?: return
        // Without this check, a recreated dialog would replace its restored panel with a fresh one
        // and lose that panel's state.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, DictionaryFragment.create(key, null))
                .commit()
        }
    }

    companion object {
        fun newInstance(key: DictionaryKey.Dictionary): DictionaryDialogFragment =
            DictionaryDialogFragment().apply {
                arguments = Bundle().apply { dictionaryKey = key }
            }
    }
}
