// Stand-in for Bukkit's FileConfiguration: the values that SnakeYAML read from a file.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
    private final Map<String, Object> values;

    /** An empty file reads as null, and has no keys. */
    public FileConfiguration(Map<String, Object> values) {
        this.values = values == null ? Map.of() : values;
    }

    public int getInt(String path, int def) {
        // A value such as 5.0 gives def here; Bukkit converts any number.
        return values.get(path) instanceof Integer i ? i : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }
}
