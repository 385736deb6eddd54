/*
 * Keeps a map from view type id to PlatformViewFactory, and the first registration for an id wins.
 * A later factory under the same id is refused with false.
 */
package app.platformview;

import java.util.HashMap;
import java.util.Map;

class PlatformViewRegistry implements ViewFactoryRegistry {

    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    /**
     * Returns null for an id never registered.
     */
    PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
