/*
 * Eases animation timing so motion starts slowly and speeds up toward its end.
 */
package interpolators;

import android.view.animation.PathInterpolator;

/** The standard fast-out-linear-in: cubic Bezier (0.4, 0) (1, 1). */
public class FastOutLinearInCurve extends PathInterpolator {
    public FastOutLinearInCurve() {
        super(0.4f, 0f, 1f, 1f);
    }
}
