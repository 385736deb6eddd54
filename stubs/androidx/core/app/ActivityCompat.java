// Stand-in for AndroidX Core's ActivityCompat (an AAR, not served as a jar): the runtime
// permission request, made through the framework Activity.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
