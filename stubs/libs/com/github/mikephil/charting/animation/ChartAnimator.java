// Stand-in for MPAndroidChart's ChartAnimator, which no registry serves here. It holds the phases
// (0..1) that renderers scale the data with. This stand-in plays no animation: a request shows the
// end state (both phases 1) at once.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    private final Runnable onUpdate;
    private float phaseX = 1f;
    private float phaseY = 1f;

    public ChartAnimator(Runnable onUpdate) {
        this.onUpdate = onUpdate;
    }

    public float getPhaseX() {
        return phaseX;
    }

    public float getPhaseY() {
        return phaseY;
    }

    /**
     * Duration and easing are ignored, where MPAndroidChart eases the phase from 0 to 1 over
     * durationMillis.
     */
    public void animateX(int durationMillis, Easing.EasingFunction easing) {
        phaseX = 1f;
        onUpdate.run();
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        phaseY = 1f;
        onUpdate.run();
    }
}
