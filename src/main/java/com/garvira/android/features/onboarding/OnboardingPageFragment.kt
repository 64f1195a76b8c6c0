/*
 * Shows one onboarding page whose text and image come as resource ids in the fragment's arguments.
 * Instances should come from newInstance, because onViewCreated reads both keys with
 * requireArguments, which throws when there are no arguments.
 */
package com.garvira.android.features.onboarding

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.garvira.android.R

/** One page of the onboarding pager: a text above an image. */
class OnboardingPageFragment : Fragment(R.layout.fragment_onboarding_page) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.pageText).setText(requireArguments().getInt(KEY_TEXT))
        view.findViewById<ImageView>(R.id.pageImage).setImageResource(requireArguments().getInt(KEY_IMAGE))
    }

    companion object {
        private const val KEY_TEXT = "text_res_id"
        private const val KEY_IMAGE = "image_res_id"

        /**
         * The ids live in the arguments rather than in fields, so they survive the system
         * recreating the fragment.
         */
        fun newInstance(@StringRes textResId: Int, @DrawableRes imageResId: Int) = OnboardingPageFragment().apply {
            arguments = Bundle().apply {
                putInt(KEY_TEXT, textResId)
                putInt(KEY_IMAGE, imageResId)
            }
        }
    }
}
