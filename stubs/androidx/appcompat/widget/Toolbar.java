// Stand-in for AndroidX AppCompat's Toolbar (an AAR, not served as a jar): the framework Toolbar,
// usable in layouts under its AndroidX name.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
