/*
 * Activity that shows nothing and finishes as soon as it is created; the isTaskRoot result is
 * discarded.
 */
package app.ble;

import android.app.Activity;
import android.os.Bundle;

public class RootRedirectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTaskRoot();
        finish();
    }
}
