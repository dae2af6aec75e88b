// Stand-in for the Bukkit server API: only the members that ConfigDoctor calls.
package org.bukkit.plugin;

public interface PluginManager {
    Plugin[] getPlugins();

    void disablePlugin(Plugin plugin);
}
