package constants;

import com.cyvitix.tag_sync.R;

/** Constants of the smart-bike service. */
public final class AppConstants {
    /** The notification's small icon (R.drawable). */
    public static final int SMALL_ICON = R.drawable.ic_stat_tagsync;

    private AppConstants() {
    }
}
