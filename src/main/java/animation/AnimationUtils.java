/*
 * Provides shared interpolator instances and linear interpolation helpers for float and int
 * values. One float helper holds its end values outside a fraction window.
 */
package animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import interpolators.FastOutLinearInCurve;
import interpolators.FastOutSlowInCurve;
import interpolators.LinearOutSlowInCurve;

public class AnimationUtils {
    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator fastOutSlowInInterpolator = new FastOutSlowInCurve();
    public static final TimeInterpolator fastOutLinearInInterpolator = new FastOutLinearInCurve();
    public static final TimeInterpolator linearOutSlowInInterpolator = new LinearOutSlowInCurve();
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * A fraction of 0 gives startValue and 1 gives endValue; values outside 0..1 extrapolate, e.g.
     * lerp(10, 20, 1.5) = 25.
     */
    public static float lerp(float startValue, float endValue, float fraction) {
        return startValue + (fraction * (endValue - startValue));
    }

    /**
     * Maps the window onto 0..1: with window 0.2..0.6 and fraction 0.4 the inner fraction is 0.5,
     * so lerp(0, 100) gives 50. Equal window ends never divide by zero, because one of the two end
     * checks always returns first.
     */
    public static float clampedLerp(float startValue, float endValue, float startFraction, float endFraction, float fraction) {
        if (fraction <= startFraction) {
            return startValue;
        }
        return fraction >= endFraction ? endValue : lerp(startValue, endValue, (fraction - startFraction) / (endFraction - startFraction));
    }

    public static int lerpInt(int startValue, int endValue, float fraction) {
        // Only the step is rounded: lerpInt(0, 3, 0.5) = 0 + round(1.5) = 2.
        return startValue + Math.round(fraction * (endValue - startValue));
    }
}
