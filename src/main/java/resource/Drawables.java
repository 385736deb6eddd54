/*
 * Re-exports one drawable id from the app's generated R class.
 */
package resource;

import com.cyvitix.tag_sync.R;

/** The app's drawables (R.drawable). */
public final class Drawables {
    public static final int ic_stat_tagsync = R.drawable.ic_stat_tagsync;

    private Drawables() {
    }
}
