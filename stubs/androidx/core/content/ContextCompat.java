// Stand-in for AndroidX Core's ContextCompat (an AAR, not served as a jar): the permission check,
// made through the framework Context.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
