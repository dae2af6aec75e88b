// Stand-in for the Bukkit server API: the static calls that bStats makes, handed on to the running server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    /** Set once by the server that starts. */
    public static void setServer(Server running) {
        // Bukkit refuses to replace a server once one is set; this stub overwrites it.
        server = running;
    }

    public static String getName() {
        return server.getName();
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    public static Collection<?> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }
}
