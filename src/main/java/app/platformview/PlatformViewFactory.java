package app.platformview;

import android.content.Context;

import sbm.io.i_2;

public abstract class PlatformViewFactory {
    private i_2<Object> codec;

    /**
     * Creates a platform view.
     *
     * @param context A Context that should be used as a base for the view's Context.
     * @param viewId An ID number for this view.
     * @param args The arguments to the created platform view.
     * @return The platform view this factory created.
     */
     public abstract PlatformView createView(
            Context context, int viewId, Object args);

    /**
     * The codec to use for encoding the creation arguments of a platform view.
     *
     * @return The codec of the factory.
     */
    public  final i_2<Object> getCreateArgsCodec() {
        return codec;
    }
}
