/*
 * Eases animation timing so motion starts at full speed and slows toward the end.
 */
package interpolators;

import android.view.animation.PathInterpolator;

/** The standard linear-out-slow-in: cubic Bezier (0, 0) (0.2, 1). */
public class LinearOutSlowInCurve extends PathInterpolator {
    public LinearOutSlowInCurve() {
        super(0f, 0f, 0.2f, 1f);
    }
}
