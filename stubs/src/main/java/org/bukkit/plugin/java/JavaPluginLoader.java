// Stand-in for the Bukkit server API: how the server loads, enables and disables a plugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    private JavaPluginLoader() {}

    /**
     * Loads a plugin jar, or a folder of its classes, through a class loader of its own: plugin.yml names the
     * main class, and the data folder is pluginsDir/&lt;name&gt;.
     */
    public static JavaPlugin load(File source, Server server, File pluginsDir) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, JavaPluginLoader.class.getClassLoader());
        try {
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new IllegalArgumentException("plugin.yml not found");
            PluginDescriptionFile description;
            try (InputStream in = yml.openStream()) {
                description = new PluginDescriptionFile(in);
            }
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
            JavaPlugin plugin = main.getDeclaredConstructor().newInstance();
            plugin.init(server, description, new File(pluginsDir, description.getName()), loader);
            return plugin;
        } catch (Exception | LinkageError ex) {
            loader.close();
            throw ex;
        }
    }

    /**
     * Only sets the enabled flag; Bukkit's loader also fires a PluginEnableEvent.
     */
    public static void enable(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    /**
     * Likewise fires no PluginDisableEvent.
     */
    public static void disable(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }
}
