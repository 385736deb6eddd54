package app.platformview;

import android.annotation.SuppressLint;
import android.view.View;

public interface PlatformView {

    /**
     * Returns the view to embed in the Flutter view hierarchy.
     */
    View getView();

    /**
     * Called when the Flutter view is attached.
     *
     * @param view the Flutter view.
     */
    @SuppressLint("NewApi")
    void onFlutterViewAttached(View view);

    /**
     * Called when the Flutter view is detached.
     */
    @SuppressLint("NewApi")
    void onFlutterViewDetached();

    /** Called when this platform view will be released. */
    void dispose();
}
