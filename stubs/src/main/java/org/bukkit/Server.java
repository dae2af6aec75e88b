// Stand-in for the Bukkit server API: only the members that ConfigDoctor and bStats call.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    boolean getOnlineMode();

    Collection<?> getOnlinePlayers();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** The command registered under this name or alias, ignoring case, or null. */
    PluginCommand getPluginCommand(String name);
}
