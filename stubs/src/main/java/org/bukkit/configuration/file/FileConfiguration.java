// Stand-in for the game server's API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file's values, by paths whose dots step into sections, as in "home.max". */
public class FileConfiguration {
    private final Map<String, Object> root;

    public FileConfiguration(File file) {
        try {
            Map<String, Object> loaded = file.exists() ? new Yaml().load(Files.readString(file.toPath())) : null;
            root = loaded == null ? new LinkedHashMap<>() : loaded;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> section = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) section.put(keys[i], new LinkedHashMap<>());
            section = (Map<String, Object>) section.get(keys[i]);
        }
        // A null value is stored as a null entry, while Bukkit removes the key instead.
        section.put(keys[keys.length - 1], value);
    }

    public void save(File file) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.writeString(file.toPath(), new Yaml(options).dump(root));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
