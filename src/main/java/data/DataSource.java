package data;

/** Where a ConfigStore reads its configuration from. */
public interface DataSource {
}
