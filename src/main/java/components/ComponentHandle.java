package components;

/** The handle of one named component; ComponentRegistry gives one per name. */
public final class ComponentHandle {
    private final String name;

    ComponentHandle(String name) {
        this.name = name;
    }
}
