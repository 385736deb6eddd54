package common;

/** A named, versioned feature that a service offers and a call can need. */
public final class ApiFeature {
    private final String name;
    private final long version;

    public ApiFeature(String name, long version) {
        this.name = name;
        this.version = version;
    }
}
