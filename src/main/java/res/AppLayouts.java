package res;

import com.cyvitix.tag_sync.R;

/** The firmware update screen's layout (R.layout). */
public final class AppLayouts {
    public static final int activityLayout = R.layout.activity_dfu;

    private AppLayouts() {
    }
}
