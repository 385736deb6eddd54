package app.platformview;

/** Where platform view factories are registered, each under its view type id. */
public interface ViewFactoryRegistry {

    /**
     * Registers the factory for the view type id.
     *
     * @return false when a factory is already registered under that id; it stays.
     */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
