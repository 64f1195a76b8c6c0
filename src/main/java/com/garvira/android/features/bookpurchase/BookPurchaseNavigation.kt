/*
 * Provides a NavController extension that navigates to a destination with a default set of slide
 * animations; callers can replace any of the four animations or add further NavOptions settings
 * through the optional builder lambda.
 */
package com.garvira.android.features.bookpurchase

import android.os.Bundle
import androidx.annotation.AnimRes
import androidx.annotation.AnimatorRes
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import com.garvira.android.R

fun NavController.navigateWithAnimations(
    @IdRes destinationId: Int,
    bundle: Bundle? = null,
    optionsBuilder: (NavOptions.Builder.() -> Unit)? = null,
    @AnimRes @AnimatorRes enterAnim: Int = R.anim.bookpurchase_slide_in_right,
    @AnimRes @AnimatorRes exitAnim: Int = R.anim.bookpurchase_slide_out_left,
    @AnimRes @AnimatorRes popEnterAnim: Int = R.anim.bookpurchase_slide_in_left,
    @AnimRes @AnimatorRes popExitAnim: Int = R.anim.bookpurchase_slide_out_right
) {
    navigate(
        destinationId,
        bundle,
        NavOptions.Builder().apply {
            setEnterAnim(enterAnim)
            setExitAnim(exitAnim)
            setPopEnterAnim(popEnterAnim)
            setPopExitAnim(popExitAnim)
            // Runs after the animation setters, so a caller's lambda can override any animation
            // set above as well as add other options.
            optionsBuilder?.invoke(this)
        }.build()
    )
}
