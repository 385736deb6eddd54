/*
 * Eases animation timing so motion speeds up early, then slows into its end.
 */
package interpolators;

import android.view.animation.PathInterpolator;

/** The standard fast-out-slow-in: cubic Bezier (0.4, 0) (0.2, 1). */
public class FastOutSlowInCurve extends PathInterpolator {
    public FastOutSlowInCurve() {
        super(0.4f, 0f, 0.2f, 1f);
    }
}
