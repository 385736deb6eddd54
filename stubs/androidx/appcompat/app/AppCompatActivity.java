// Stand-in for AndroidX AppCompat's AppCompatActivity (an AAR, not served as a jar): a plain
// Activity whose support action bar is the framework's, set from the app's Toolbar.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
