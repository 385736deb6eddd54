package app.platformview;

import java.util.HashMap;
import java.util.Map;

class PlatformViewRegistry implements DoorRecord {

    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
