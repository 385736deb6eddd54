package resources;

import com.cyvitix.tag_sync.R;

/** The theme attributes (R.attr) that app.theme.ThemeOverlayHelper reads. */
public final class ThemeAttrs {
    public static final int theme = R.attr.theme;
    public static final int themeOverlay = R.attr.themeOverlay;
}
