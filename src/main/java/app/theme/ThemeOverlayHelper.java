/*
 * Wraps a context in the overlay named by the themeOverlay attribute and applies the view's own
 * theme on top, returning the original context when there is no overlay or it already carries that
 * one.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import resources.ThemeAttrs;

public class ThemeOverlayHelper {
    private static final int[] THEME_ATTRS = new int[] { android.R.attr.theme, ThemeAttrs.theme };
    private static final int[] STYLE_ATTRS = new int[] { ThemeAttrs.themeOverlay };

    /**
     * android:theme takes precedence; the library theme attribute is used only when it is absent,
     * and 0 means neither is set.
     */
    private static int resolveThemeResId(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int themeId = a.getResourceId(0, 0);
        int materialThemeId = a.getResourceId(1, 0);
        a.recycle();
        return themeId == 0 ? materialThemeId : themeId;
    }

    private static int resolveStyleResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int styleId = a.getResourceId(0, 0);
        a.recycle();
        return styleId;
    }

    public static Context wrapWithTheme(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleId = resolveStyleResId(context, attrs, defStyleAttr, defStyleRes);
        // Skips wrapping when the context is already a ContextThemeWrapper built from this
        // overlay, so repeated calls do not nest wrappers.
        boolean wrapped = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == styleId;
        if (styleId != 0 && !wrapped) {
            Context baseContext = new ContextThemeWrapper(context, styleId);
            int themeId = resolveThemeResId(context, attrs);
            if (themeId != 0) {
                // Forced so values from the view's own theme override those of the overlay.
                baseContext.getTheme().applyStyle(themeId, true);
            }
            return baseContext;
        }
        return context;
    }
}
