// Stand-in for the server API (no registry serves it here): only what the plugin, its example and tests call.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

/** Top-level keys of a YAML file; a value of the wrong type reads as the default. */
public class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) {
        this.values = values == null ? Map.of() : values;
    }

    public List<String> getStringList(String path) {
        return values.get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }

    public double getDouble(String path, double def) {
        return values.get(path) instanceof Number value ? value.doubleValue() : def;
    }
}
