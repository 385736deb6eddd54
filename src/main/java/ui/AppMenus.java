package ui;

import com.cyvitix.tag_sync.R;

/** The app's menus (R.menu). */
public final class AppMenus {
    public static final int MAIN = R.menu.main;

    private AppMenus() {
    }
}
