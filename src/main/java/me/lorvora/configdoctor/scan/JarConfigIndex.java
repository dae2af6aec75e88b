/*
 * Opens one plugin jar and indexes it into a PluginEntry. The plugin name and version come from
 * the two descriptor files. Every other YAML entry outside META-INF is parsed through YamlLoader
 * into defaults, keyed by its path inside the jar. A per-file read or parse failure is recorded in
 * unparsable with a reason instead of aborting the scan. Files that parsed only with duplicate
 * keys or after repair also get a Note. The three maps are LinkedHashMaps, so they keep jar entry
 * order.
 */
package me.lorvora.configdoctor.scan;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * 从一个插件jar提取其"内置默认配置"索引。
 *
 * <p>插件名/版本从 plugin.yml/paper-plugin.yml 提取；其余所有 .yml/.yaml 作为默认配置收录，
 * 排除 META-INF/ 下的文件与根目录的 plugin.yml/paper-plugin.yml（元数据不当配置比对）。
 */
public final class JarConfigIndex {
    private JarConfigIndex() {}

    /**
     * name and version stay null when no readable descriptor supplies them.
     */
    public record PluginEntry(String name, String version, Map<String, Map<String, Object>> defaults, Map<String, String> unparsable, Map<String, YamlLoader.Note> notes) {}

    public static PluginEntry index(File jar) throws IOException {
        Map<String, Map<String, Object>> defaults = new LinkedHashMap<>();
        Map<String, String> unparsable = new LinkedHashMap<>();
        Map<String, YamlLoader.Note> notes = new LinkedHashMap<>();
        String name = null, version = null;

        try (JarFile jf = new JarFile(jar)) {
            // plugin.yml is read first, so its values win; paper-plugin.yml only fills fields that
            // are still null. A broken descriptor is logged in unparsable under its own path.
            for (String metaPath : new String[]{"plugin.yml", "paper-plugin.yml"}) {
                ZipEntry meta = jf.getEntry(metaPath);
                if (meta == null) continue;
                try (InputStream in = jf.getInputStream(meta)) {
                    Map<String, Object> m = loadMap(in);
                    // The name is accepted only as a String, but the version can be any non-null
                    // value passed through String.valueOf, so an unquoted 2 becomes "2".
                    if (name == null && m.get("name") instanceof String s) name = s;
                    if (version == null && m.get("version") != null) version = String.valueOf(m.get("version"));
                } catch (Exception ex) {
                    unparsable.put(metaPath, describe(ex));
                }
            }

            for (Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements(); ) {
                JarEntry e = en.nextElement();
                if (e.isDirectory()) continue;
                String n = e.getName();
                // The suffix check is case-sensitive, so an entry ending in ".YML" is not indexed.
                if (!(n.endsWith(".yml") || n.endsWith(".yaml"))) continue;
                if (n.startsWith("META-INF/")) continue;
                // Only the root-level descriptors are excluded; a nested path such as
                // "config/plugin.yml" is still indexed as a default.
                if (n.equals("plugin.yml") || n.equals("paper-plugin.yml")) continue;
                try (InputStream in = jf.getInputStream(e)) {
                    YamlLoader.Result res = YamlLoader.load(in);
                    // A file whose parse fails goes only to unparsable, with no entry in defaults.
                    if (res.error() != null) { unparsable.put(n, res.error()); continue; }
                    defaults.put(n, res.map());
                    // YamlLoader sets a note only for DUPLICATE_KEY and REPAIRED results, so files
                    // that parsed cleanly get no Note.
                    if (res.note() != null) notes.put(n, new YamlLoader.Note(res.status(), res.note()));
                } catch (Exception ex) {
                    unparsable.put(n, describe(ex));
                }
            }
        }
        return new PluginEntry(name, version, defaults, unparsable, notes);
    }

    /** 解析输入流为顶层映射（并容错散乱YAML）；读取失败抛 IOException，解析失败抛 IllegalArgumentException。 */
    public static Map<String, Object> loadMap(InputStream in) throws IOException {
        YamlLoader.Result res = YamlLoader.load(in);
        if (res.error() != null) throw new IllegalArgumentException(res.error());
        return res.map();
    }

    private static String describe(Exception ex) {
        // An exception without a message is described by its simple class name, for example
        // "NullPointerException".
        return ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
    }
}
