/*
 * Checks that ThemeOverlayHelper.wrapWithTheme wraps a context in the theme overlay named by the
 * attributes. The view's own theme attribute is applied on top of that overlay. Passing an already
 * wrapped context back returns it unchanged.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import resources.ThemeAttrs;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlayHelperTest {
    @Test
    public void wrapsInTheOverlayWithTheViewThemeOnTopAndOnlyOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // The dark overlay and the light view theme set colorForeground to opposite colors, so the
        // resolved value shows which one was applied last.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(ThemeAttrs.themeOverlay, "@android:style/ThemeOverlay.Material.Dark")
                .addAttribute(android.R.attr.theme, "@android:style/Theme.Material.Light")
                .build();

        Context wrapped = ThemeOverlayHelper.wrapWithTheme(context, attrs, 0, 0);

        // The wrapper's own theme resource is the overlay. The view theme is applied on top of the
        // theme object and does not replace that id.
        assertEquals(android.R.style.ThemeOverlay_Material_Dark, ((ContextThemeWrapper) wrapped).getThemeResId());
        // The overlay's foreground is white; the view's own light theme, applied over it, makes it black.
        TypedValue foreground = new TypedValue();
        assertTrue(wrapped.getTheme().resolveAttribute(android.R.attr.colorForeground, foreground, true));
        assertEquals(Color.BLACK, foreground.data);
        // The same instance returns, so repeated wrapping during inflation does not stack
        // overlays.
        assertSame(wrapped, ThemeOverlayHelper.wrapWithTheme(wrapped, attrs, 0, 0));
    }
}
