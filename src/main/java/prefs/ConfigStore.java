/*
 * Pairs a given DataSource with the component handle that ComponentRegistry returns for "common",
 * looked up once at construction.
 */
package prefs;

import components.ComponentHandle;
import components.ComponentRegistry;

import data.DataSource;

public final class ConfigStore {
    private final DataSource dataSource;
    private final ComponentHandle commonConfig;

    public ConfigStore(DataSource dataSource) {
        ComponentHandle commonConfig = ComponentRegistry.forName("common");
        this.dataSource = dataSource;
        this.commonConfig = commonConfig;
    }
}
