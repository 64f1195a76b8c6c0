package com.garvira.android.extensions

import androidx.core.view.WindowInsetsCompat
import timber.log.Timber

fun WindowInsetsCompat.getSafeInsetTop(): Int {
    // The Huawei lookup is used only when there is no display cutout.
    return displayCutout?.safeInsetTop ?: getHuaweiNotchSize() ?: 0
}

fun WindowInsetsCompat.getSafeInsetBottom(): Int {
    return displayCutout?.safeInsetBottom ?: 0
}

private fun getHuaweiNotchSize(): Int? {
    return try {
        val cl = Class.forName("com.huawei.android.util.HwNotchSizeUtil")
        val has = cl.getMethod("hasNotchInScreen")
        if (has.invoke(cl) == true) {
            val get = cl.getMethod("getNotchSize")
            ((get.invoke(cl) as IntArray)[1])
        } else {
            null
        }
    } catch (t: Throwable) {
        // Only a missing class or method stays silent; any other failure is passed to Timber.e, and
        // null is returned in both cases.
        when (t) {
            is ClassNotFoundException, is NoSuchMethodException -> {
                // Huawei class or method not found. This is expected to happen
            }
            else -> Timber.e(t, "Failed to retrieve Huawei notch size")
        }
        null
    }
}
