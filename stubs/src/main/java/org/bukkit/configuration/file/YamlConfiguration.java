// Stand-in for the Bukkit server API: a configuration kept as a YAML file, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    /** The file's configuration; empty when the file is missing or can't be read, which is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try {
            Object root = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            if (root instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> e : map.entrySet()) config.set(String.valueOf(e.getKey()), e.getValue());
            } else if (root != null) {
                throw new IllegalArgumentException("the top level is not a mapping");
            }
        } catch (Exception ex) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    /** The YAML text, the header as comment lines first; with copyDefaults the unset defaults are written too. */
    @Override
    public String saveToString() {
        // This copies unset defaults into the stored values, so they stay set after saving;
        // Bukkit's getValues only merges them into the written output.
        if (options.copyDefaults()) copyInto(defaults, "");
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder sb = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n", -1)) sb.append("# ").append(line).append('\n');
        }
        return sb.append(values.isEmpty() ? "" : new Yaml(dump).dump(values)).toString();
    }

    private void copyInto(Map<?, ?> section, String prefix) {
        for (Map.Entry<?, ?> e : section.entrySet()) {
            String path = prefix + e.getKey();
            if (e.getValue() instanceof Map<?, ?> sub) copyInto(sub, path + ".");
            else if (!isSet(path)) set(path, e.getValue());
        }
    }
}
