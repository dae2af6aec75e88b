// Stand-in for the Bukkit server API: a configuration read and written by dotted paths ("a.b" is key b in section a).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {
    protected final Map<String, Object> values = new LinkedHashMap<>();
    protected final Map<String, Object> defaults = new LinkedHashMap<>();

    /** The value at the path, else its default, else null. */
    public Object get(String path) {
        Object v = find(values, path);
        return v != null ? v : find(defaults, path);
    }

    public boolean isSet(String path) {
        return find(values, path) != null;
    }

    /** The value at the path when it is a boolean, else def. */
    public boolean getBoolean(String path, boolean def) {
        return find(values, path) instanceof Boolean b ? b : def;
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null || v instanceof Map ? null : v.toString();
    }

    /** The scalars of the list at the path as strings; empty when there is no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
            }
        }
        return out;
    }

    /** Sets the value at the path, creating its sections; a map value is read as a section. */
    public void set(String path, Object value) {
        put(values, path, value);
    }

    public void addDefault(String path, Object value) {
        put(defaults, path, value);
    }

    public abstract String saveToString();

    /** Writes the configuration, creating the file's folder. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    private static Object find(Map<String, Object> root, String path) {
        Object cur = root;
        for (String key : path.split("\\.", -1)) {
            if (!(cur instanceof Map<?, ?> section)) return null;
            cur = section.get(key);
        }
        return cur;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> root, String path, Object value) {
        if (value instanceof Map<?, ?> map) {
            if (map.isEmpty()) section(root, path.split("\\.", -1), 0);
            for (Map.Entry<?, ?> e : map.entrySet()) put(root, path + "." + e.getKey(), e.getValue());
            return;
        }
        String[] keys = path.split("\\.", -1);
        // A null value is stored under its key and would be saved; Bukkit's set removes the key
        // instead.
        section(root, keys, 1).put(keys[keys.length - 1], value);
    }

    /** The section named by keys, less the last `drop`, created where missing. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> root, String[] keys, int drop) {
        Map<String, Object> cur = root;
        for (int i = 0; i < keys.length - drop; i++) {
            Object next = cur.get(keys[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                cur.put(keys[i], next);
            }
            cur = (Map<String, Object>) next;
        }
        return cur;
    }
}
