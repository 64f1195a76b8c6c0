/*
 * Inflates the explore layout without attaching it to the container; destroying the view only
 * calls the base implementation, so this fragment keeps no state of its own.
 */
package com.garvira.android.features.explore.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garvira.android.R

class ExploreBaseFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_explore, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
