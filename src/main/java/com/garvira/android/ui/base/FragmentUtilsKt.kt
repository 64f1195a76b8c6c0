/*
 * Adds two fragment helpers: one reads the duration of the fragment's pending animation by
 * reflecting on Fragment internals and returns the fallback on any expected failure, and the other
 * finds the highest ancestor fragment that is being removed.
 */
package com.garvira.android.ui.base

import android.content.res.Resources
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment

fun Fragment.animationDurationOr(fallback: Long): Long = nextAnimationDuration(this, fallback)

fun Fragment.removingRootFragment(): Fragment? = findRemovingAncestor(this)

// Reads the fragment's pending animation resource through reflection to get its duration.
private fun nextAnimationDuration(fragment: Fragment, fallback: Long): Long {
    return try {
        // These private field names belong to the Fragment library's internals, and if either
        // lookup fails, the NoSuchFieldException is caught below and the fallback is returned.
        val mAnimationInfo = Fragment::class.java.getDeclaredField("mAnimationInfo")
        mAnimationInfo.isAccessible = true
        mAnimationInfo.get(fragment)?.let { info ->
            val mNextAnim = info.javaClass.getDeclaredField("mNextAnim")
            mNextAnim.isAccessible = true

            val animationId = mNextAnim.getInt(info)
            // An id that names no animation resource throws Resources.NotFoundException, which is
            // caught below.
            AnimationUtils.loadAnimation(fragment.requireContext(), animationId)?.let {
                return it.duration
            }
        }

        fallback
    } catch (e: NoSuchFieldException) {
        fallback
    } catch (e: IllegalAccessException) {
        fallback
    } catch (e: Resources.NotFoundException) {
        fallback
    } catch (e: RuntimeException) {
        // This must come after the Resources.NotFoundException clause, because that exception is
        // also a RuntimeException; any other runtime error is rethrown.
        when {
            e.message?.contains("Unknown animation name") == true -> fallback
            else -> throw e
        }
    }
}

private fun findRemovingAncestor(fragment: Fragment): Fragment? {
    val parent = fragment.parentFragment
    // For a child inside a removing parent whose own parent is not removing, the recursion stops
    // at that parent and returns it; with no removing parent, the fragment itself is returned only
    // if it is removing.
    return if (parent != null && parent.isRemoving) findRemovingAncestor(parent) else {
        if (fragment.isRemoving) fragment else null
    }
}
