/*
 * Gives the login, main and settings layouts named constants holding their R.layout values.
 */
package ui;

import com.cyvitix.tag_sync.R;

/** The app's screen layouts (R.layout). */
public final class AppLayouts {
    public static final int LOGIN = R.layout.activity_login;
    public static final int MAIN = R.layout.activity_main;
    public static final int SETTINGS = R.layout.activity_settings;

    private AppLayouts() {
    }
}
