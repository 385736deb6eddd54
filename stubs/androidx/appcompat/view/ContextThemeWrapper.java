// Stand-in for AndroidX AppCompat's ContextThemeWrapper (an AAR, not served as a jar): a context
// wrapper carrying a theme overlay and telling which one.
package androidx.appcompat.view;

import android.content.Context;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    private final int themeResId;

    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
        this.themeResId = themeResId;
    }

    public int getThemeResId() {
        return themeResId;
    }
}
