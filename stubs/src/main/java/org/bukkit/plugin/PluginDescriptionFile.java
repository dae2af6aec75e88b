// Stand-in for the Bukkit server API: a plugin's plugin.yml, as the server reads it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, List<String>> commands = new LinkedHashMap<>();

    /** Reads plugin.yml; a missing name or main class is refused as the server refuses it. */
    public PluginDescriptionFile(InputStream in) {
        Object loaded = new Yaml().load(in);
        // Both refusals are IllegalArgumentException, where Bukkit throws its checked
        // InvalidDescriptionException for a bad plugin.yml.
        if (!(loaded instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a mapping");
        if (!(map.get("name") instanceof String n) || !(map.get("main") instanceof String m)) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        name = n;
        main = m;
        // A missing version becomes the text "null"; Bukkit refuses a plugin.yml without a
        // version.
        version = String.valueOf(map.get("version"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                List<String> aliases = new ArrayList<>();
                if (e.getValue() instanceof Map<?, ?> cmd) {
                    Object a = cmd.get("aliases");
                    if (a instanceof List<?> list) list.forEach(x -> aliases.add(String.valueOf(x)));
                    else if (a != null) aliases.add(String.valueOf(a));
                }
                commands.put(String.valueOf(e.getKey()), aliases);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Each declared command name mapped to its aliases. */
    public Map<String, List<String>> getCommands() {
        return commands;
    }
}
