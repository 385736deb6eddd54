package components;

import java.util.HashMap;
import java.util.Map;

/** The process-wide registry of named components. */
public final class ComponentRegistry {
    private static final Map<String, ComponentHandle> handles = new HashMap<>();

    private ComponentRegistry() {
    }

    /** The handle registered under the name, made on first use. */
    public static synchronized ComponentHandle forName(String name) {
        return handles.computeIfAbsent(name, ComponentHandle::new);
    }
}
