package app.platformview;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    private MessageCodec<Object> codec;

    /**
     * @param createArgsCodec the codec used to decode the args parameter of {@link #createView}.
     */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
        codec = createArgsCodec;
    }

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
    public  final MessageCodec<Object> getCreateArgsCodec() {
        return codec;
    }
}
