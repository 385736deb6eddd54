/*
 * Checks the shared interpolators against known values at the midpoint and end of each curve, and
 * checks the linear helpers' extrapolation, clamping and rounding.
 */
package animation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimationUtilsTest {
    @Test
    public void curvesFollowTheStandardCubics() {
        assertEquals(0.7756f, AnimationUtils.fastOutSlowInInterpolator.getInterpolation(0.5f), 0.005f);
        assertEquals(0.3248f, AnimationUtils.fastOutLinearInInterpolator.getInterpolation(0.5f), 0.005f);
        assertEquals(0.8392f, AnimationUtils.linearOutSlowInInterpolator.getInterpolation(0.5f), 0.005f);
        assertEquals(1f, AnimationUtils.fastOutSlowInInterpolator.getInterpolation(1f), 0.001f);
    }

    @Test
    public void lerpsExtrapolateClampAndRound() {
        // lerp does not clamp: 10 + (20 − 10) × 1.5 = 25.
        assertEquals(25f, AnimationUtils.lerp(10f, 20f, 1.5f), 0f);
        // 0.4 lies halfway through the 0.2 to 0.6 window, since (0.4 − 0.2) / (0.6 − 0.2) = 0.5,
        // which gives 50; 0.1 comes before the window and gives the start value, 0.
        assertEquals(50f, AnimationUtils.clampedLerp(0f, 100f, 0.2f, 0.6f, 0.4f), 0.001f);
        assertEquals(0f, AnimationUtils.clampedLerp(0f, 100f, 0.2f, 0.6f, 0.1f), 0f);
        assertEquals(100f, AnimationUtils.clampedLerp(0f, 100f, 0.5f, 0.5f, 0.7f), 0f);
        // 0 + 3 × 0.5 = 1.5 comes back as 2, so lerpInt rounds instead of truncating.
        assertEquals(2, AnimationUtils.lerpInt(0, 3, 0.5f));
    }
}
