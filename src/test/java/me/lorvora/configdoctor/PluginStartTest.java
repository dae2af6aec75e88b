/*
 * Checks plugin start-up and shutdown on the test server: the default config and bStats files it
 * writes, help and alias handling, the two bStats charts, and what happens with bStats switched
 * off or the command missing from plugin.yml.
 */
package me.lorvora.configdoctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bstats.charts.CustomChart;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 启动与停止、help、bStats。 */
class PluginStartTest {

    @TempDir
    Path dir;

    @Test
    void startsWritesConfigAnswersHelpAndUnknownSubcommand() throws Exception {
        // Collects every record of WARNING level or above sent to the ConfigDoctor logger during
        // start, commands and stop; the list is checked only after the try block, so shutdown is
        // covered too.
        List<LogRecord> warnings = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { if (r.getLevel().intValue() >= Level.WARNING.intValue()) warnings.add(r); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger.getLogger("ConfigDoctor").addHandler(handler);
        try (TestServer s = new TestServer(dir).start()) {
            String config = Files.readString(dir.resolve("plugins/ConfigDoctor/config.yml"));
            assertTrue(config.contains("bstats: true") && config.contains("show-missing: false"), config);
            assertTrue(Files.readString(dir.resolve("plugins/bStats/config.yml")).contains("serverUuid"));

            String help = s.run("cfgdoc");
            assertEquals(8, help.lines().count(), help);
            assertTrue(help.startsWith("[ConfigDoctor] /cfgdoc scan [插件名]"), help);
            // The alias with a leading slash and an upper-case subcommand gives the same help with
            // the alias substituted in the usage lines.
            assertEquals(help.replace("/cfgdoc", "/configdoctor"), s.run("/configdoctor HELP"));
            // Unknown subcommands are echoed in lower case.
            assertEquals("[ConfigDoctor] 未知子命令 foo，/cfgdoc help 查看用法。\n", s.run("cfgdoc FOO"));
        } finally {
            Logger.getLogger("ConfigDoctor").removeHandler(handler);
        }
        assertEquals(List.of(), warnings);
    }

    @Test
    void bStatsChartsReportServerCoreAndScannedPlugins() throws Exception {
        TestServer.zip(dir.resolve("plugins/Alpha.jar"), "plugin.yml", "name: Alpha\nversion: 1\n", "config.yml", "a: 1\n");
        try (TestServer s = new TestServer(dir).start()) {
            Plugin plugin = s.server.getPlugins()[0];
            s.run("cfgdoc scan");
            // The charts are reached through private fields, metrics on the plugin and then
            // metricsBase and customCharts inside bStats, and each is rendered to JSON with a
            // no-op error callback.
            Object metrics = field(plugin, "metrics");
            Set<?> charts = (Set<?>) field(field(metrics, "metricsBase"), "customCharts");
            List<String> data = new ArrayList<>();
            for (Object chart : charts) data.add(((CustomChart) chart).getRequestJsonObject((m, e) -> {}, true).toString());
            // server_core reports the test server's name and scanned_plugins the count from the
            // last scan, 1 for Alpha.
            assertTrue(data.contains("{\"chartId\":\"server_core\",\"data\":{\"value\":\"Standin\"}}"), data.toString());
            assertTrue(data.contains("{\"chartId\":\"scanned_plugins\",\"data\":{\"value\":1}}"), data.toString());
        }
    }

    @Test
    void bStatsOffInConfigStartsNoMetrics() throws Exception {
        Files.createDirectories(dir.resolve("plugins/ConfigDoctor"));
        Files.writeString(dir.resolve("plugins/ConfigDoctor/config.yml"), "bstats: false\n");
        try (TestServer s = new TestServer(dir).start()) {
            // With bstats: false no bStats folder is created, yet the commands still work.
            assertFalse(Files.exists(dir.resolve("plugins/bStats")));
            assertTrue(s.run("cfgdoc help").contains("/cfgdoc report"));
        }
    }

    @Test
    void withoutTheCommandInPluginYmlItDisablesItself() throws Exception {
        Path classes = dir.resolve("classes");
        Files.createDirectories(classes);
        // A plugin.yml with no commands section, next to the real config.yml, makes the plugin
        // disable itself so the server does not know cfgdoc.
        Files.writeString(classes.resolve("plugin.yml"),
                "name: ConfigDoctor\nversion: 1\nmain: me.lorvora.configdoctor.ConfigDoctorPlugin\n");
        Files.copy(Path.of("target/classes/config.yml"), classes.resolve("config.yml"));
        try (TestServer s = new TestServer(dir).start(classes.toFile())) {
            assertFalse(s.server.getPlugins()[0].isEnabled());
            assertEquals("Unknown command: cfgdoc\n", s.run("cfgdoc help"));
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Searches the class and then each superclass, returning the first declared field with
        // that name, so private inherited fields are found too.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(owner);
                }
            }
        }
        throw new NoSuchFieldException(name);
    }
}
