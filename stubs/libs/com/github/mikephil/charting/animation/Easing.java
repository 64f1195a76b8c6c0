// Stand-in for MPAndroidChart's Easing, which no registry serves here: the easing function type
// that chart animations take, and the linear one.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {
    public interface EasingFunction extends TimeInterpolator {
        @Override
        float getInterpolation(float input);
    }

    /**
     * Only Linear exists here, while MPAndroidChart's Easing offers many more functions.
     */
    public static final EasingFunction Linear = input -> input;
}
