// Stand-in for a Bukkit server: the host's part and no more. It loads plugins/*.jar through their plugin.yml,
// enables them, and reads console lines as commands until "stop" or the end of input.
package me.lorvora.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandinServer implements Server, PluginManager, BukkitScheduler {
    private static final String VERSION = "1.0-standin";

    private final File pluginsDir;
    private final PrintStream out;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** The console: each message on its own line, without its § colour codes. */
    private final CommandSender console;

    public StandinServer(File root, PrintStream out) {
        this.pluginsDir = new File(root.getAbsoluteFile(), "plugins");
        this.out = out;
        this.console = message -> out.println(message.replaceAll("§.", ""));
        Bukkit.setServer(this);
    }

    /** Run inside a server folder: java -jar standin-server.jar */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandinServer server = new StandinServer(new File("."), System.out);
        File[] jars = server.pluginsDir.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) server.load(jar);
        }
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.replaceFirst("^/", "").strip().equalsIgnoreCase("stop"); ) {
            server.dispatch(line);
        }
        server.stop();
    }

    /** Loads a plugin jar or class folder and registers its commands; one that can't load is reported and skipped. */
    public synchronized void load(File source) {
        try {
            JavaPlugin plugin = JavaPluginLoader.load(source, this, pluginsDir);
            plugins.add(plugin);
            for (Map.Entry<String, List<String>> c : plugin.getDescription().getCommands().entrySet()) {
                PluginCommand command = new PluginCommand(c.getKey(), c.getValue(), plugin);
                // On a name or alias clash the plugin loaded first keeps it; Bukkit also registers
                // every command under a pluginname:command prefix, which this stub never does.
                commands.putIfAbsent(c.getKey().toLowerCase(Locale.ROOT), command);
                for (String alias : c.getValue()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            }
        } catch (Exception | LinkageError ex) {
            out.println("[Server] Could not load " + source.getName() + ": " + ex);
        }
    }

    /** Enables every loaded plugin; one whose onEnable throws is reported and disabled. */
    public synchronized void enablePlugins() {
        // Plugins are enabled in jar-name order; Bukkit orders them by the depend and softdepend
        // entries of plugin.yml, which this stub does not read.
        for (JavaPlugin plugin : plugins) {
            out.println("[Server] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                JavaPluginLoader.enable(plugin);
            } catch (RuntimeException | LinkageError ex) {
                out.println("[Server] Error while enabling " + plugin.getName() + ": " + ex);
                disablePlugin(plugin);
            }
        }
    }

    /**
     * One console line: a leading / is optional, the first word names a command or alias, the rest are its
     * args. A line ending in a tab prints the command's completions instead, keeping a trailing empty arg.
     */
    public synchronized void dispatch(String line) {
        boolean complete = line.endsWith("\t");
        String text = (complete ? line.substring(0, line.length() - 1) : line).replaceFirst("^/", "");
        String[] words = complete ? text.split(" ", -1) : text.strip().split(" +");
        if (words[0].isEmpty()) return;
        PluginCommand command = getPluginCommand(words[0]);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            out.println("Unknown command: " + words[0]);
        } else if (complete) {
            out.println(String.join(" ", command.tabComplete(console, words[0], args)));
        } else if (!command.execute(console, words[0], args)) {
            out.println("[Server] /" + words[0] + " was not handled by " + command.getPlugin().getName());
        }
    }

    /** Disables the plugins, last loaded first. */
    public synchronized void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
        out.println("[Server] Stopped");
    }

    @Override
    public String getName() {
        return "Standin";
    }

    @Override
    public String getVersion() {
        return VERSION + " (stand-in server)";
    }

    @Override
    public String getBukkitVersion() {
        return VERSION;
    }

    @Override
    public boolean getOnlineMode() {
        // Fixed at true, where a Bukkit server reports its online-mode setting.
        return true;
    }

    /** A console server has no players. */
    @Override
    public Collection<?> getOnlinePlayers() {
        return List.of();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public synchronized void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin && javaPlugin.isEnabled()) {
            out.println("[Server] Disabling " + plugin.getName());
            JavaPluginLoader.disable(javaPlugin);
        }
    }

    /** Runs the task at once, holding the server as the main thread does, so it never runs beside a command. */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        synchronized (this) {
            // Bukkit queues the task for the main thread's next tick instead of running it inside
            // this call.
            task.run();
        }
        return new BukkitTask() {};
    }
}
