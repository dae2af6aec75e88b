/*
 * Packs a plugin's YAML files into a zip, lists stored zips and their entries, writes a zip back
 * into the data folder, and compares a zip with the current files key by key. backup stores each
 * YAML file under its slash-separated path relative to the data folder, so restore and
 * diffZipWithCurrent can resolve the same entry name against that folder again. The diff loads
 * both sides through JarConfigIndex, flattens them via YamlDiff and reports each difference as a
 * VersionChange whose values are shortened by brief. All methods are static and keep no state
 * between calls.
 */
package me.lorvora.configdoctor.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import me.lorvora.configdoctor.diff.YamlDiff;
import me.lorvora.configdoctor.scan.JarConfigIndex;

/**
 * 配置备份与版本回溯。
 *
 * 备份：把数据目录下所有 .yml/.yaml（含子目录）打成一个 zip，
 * 存到备份目录下以插件名命名的子目录中。
 *
 * 版本回溯：把任意一个备份 zip 与当前数据目录展平后对比，
 * 输出"旧版本 → 当前"的差异项（新增/删除/修改）。
 */
public final class BackupManager {

    private BackupManager() {}

    /**
     * zip is the written archive; fileCount is how many YAML files went into it, 0 when the data
     * folder holds no YAML.
     */
    public record BackupResult(File zip, int fileCount) {}

    /**
     * restored counts entries written; skippedUnsafe counts entries whose resolved path fell
     * outside the data folder.
     */
    public record RestoreResult(int restored, int skippedUnsafe) {}

    /**
     * type is 'M' for a changed value, 'D' for a key only in the backup and 'A' for a key only in
     * the current file; oldVal is null for 'A' and newVal is null for 'D'.
     */
    public record VersionChange(String file, String path, char type, String oldVal, String newVal) {}

    /** 把数据目录下所有 yml/yaml 打成一个 zip。 */
    public static BackupResult backup(File dataFolder, File backupsDir, String pluginName, String zipName) throws IOException {
        File target = new File(backupsDir, pluginName);
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("无法创建备份目录 " + target);
        }
        File zip = new File(target, zipName + ".zip");
        List<File> files = new ArrayList<>();
        List<String> rels = new ArrayList<>();
        collectYaml(dataFolder, "", files, rels);
        // Files.newOutputStream truncates an existing zip of the same name, so reusing a zipName
        // replaces that backup.
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (int i = 0; i < files.size(); i++) {
                // files and rels are parallel lists, so index i pairs each file with its relative
                // entry name.
                zos.putNextEntry(new ZipEntry(rels.get(i)));
                Files.copy(files.get(i).toPath(), zos);
                zos.closeEntry();
            }
        }
        return new BackupResult(zip, files.size());
    }

    private static void collectYaml(File dir, String prefix, List<File> files, List<String> rels) {
        File[] children = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, and the walk then adds
        // nothing.
        if (children == null) return;
        for (File f : children) {
            // Paths are joined with '/' on every platform; for example config.yml inside lang
            // becomes lang/config.yml.
            String rel = prefix.isEmpty() ? f.getName() : prefix + "/" + f.getName();
            if (f.isDirectory()) {
                collectYaml(f, rel, files, rels);
            } else {
                String n = f.getName().toLowerCase(Locale.ROOT);
                if (n.endsWith(".yml") || n.endsWith(".yaml")) {
                    files.add(f);
                    rels.add(rel);
                }
            }
        }
    }

    /** 列出某个插件目录下的备份 zip（新→旧）。 */
    public static List<String> listBackups(File backupsDir, String pluginName) {
        File dir = new File(backupsDir, pluginName);
        File[] fs = dir.listFiles((d, n) -> n.endsWith(".zip"));
        if (fs == null) return new ArrayList<>();
        // File sorts by path name, and reversing gives descending name order; an absent folder
        // yields an empty list.
        Arrays.sort(fs);
        List<String> out = new ArrayList<>();
        for (File f : fs) out.add(f.getName());
        Collections.reverse(out);
        return out;
    }

    /** 读取备份 zip 内的条目名列表（预览用）。 */
    public static List<String> listEntries(File zip) throws IOException {
        List<String> out = new ArrayList<>();
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (!e.isDirectory()) out.add(e.getName());
            }
        }
        return out;
    }

    /**
     * 从备份 zip 还原：覆盖到数据目录，同名文件直接覆盖。
     * 同时带路径穿越防护（不允许写出 dataFolder）。
     */
    public static RestoreResult restore(File zip, File dataFolder) throws IOException {
        // The trailing separator keeps a sibling such as a folder named data2 from passing a
        // prefix check against data.
        String base = dataFolder.getCanonicalPath() + File.separator;
        int restored = 0;
        int skipped = 0;
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // Backslashes become '/' so such entry names resolve to subfolders like the ones
                // backup writes.
                String name = e.getName().replace('\\', '/');
                File out = new File(dataFolder, name);
                // Canonical resolution collapses '..' segments, so an entry like ../x.yml resolves
                // outside base and is counted instead of written.
                if (!out.getCanonicalPath().startsWith(base)) {
                    skipped++; // Zip Slip 防护
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("无法创建目录 " + parent);
                }
                // Copies only the bytes of the current entry, replacing any file already there.
                Files.copy(zin, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                restored++;
            }
        }
        return new RestoreResult(restored, skipped);
    }

    /** 把备份 zip 与当前数据目录对比（展平后逐项比），返回差异列表。 */
    public static List<VersionChange> diffZipWithCurrent(File zip, File dataFolder) throws IOException {
        List<VersionChange> out = new ArrayList<>();
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String name = e.getName().replace('\\', '/');
                // Only YAML entries in the zip are compared; a file that exists only in the
                // current folder is never visited and yields no rows.
                if (!name.toLowerCase(Locale.ROOT).endsWith(".yml")
                        && !name.toLowerCase(Locale.ROOT).endsWith(".yaml")) {
                    continue;
                }
                // Reads the current entry straight from the zip stream before it moves on to the
                // next entry.
                Map<String, Object> oldFlat = flattenOf(JarConfigIndex.loadMap(zin));
                File cur = new File(dataFolder, name);
                Map<String, Object> nowFlat = new LinkedHashMap<>();
                // A missing or unreadable current file leaves nowFlat empty, so every backed-up
                // key comes out as 'D'.
                if (cur.isFile()) {
                    try (InputStream in = new FileInputStream(cur)) {
                        nowFlat = flattenOf(JarConfigIndex.loadMap(in));
                    } catch (Exception ex) {
                        // 当前文件无法读取或解析：按"没有当前值"对待
                        nowFlat = new LinkedHashMap<>();
                    }
                }
                Set<String> all = new HashSet<>();
                all.addAll(oldFlat.keySet());
                all.addAll(nowFlat.keySet());
                List<String> paths = new ArrayList<>(all);
                // Sorting the union gives an alphabetical order per file; for example old {a: 1}
                // and now {a: 2, b: 3} yield M a 1 to 2, then A b with a null oldVal.
                Collections.sort(paths);
                for (String p : paths) {
                    boolean hasOld = oldFlat.containsKey(p);
                    boolean hasNow = nowFlat.containsKey(p);
                    if (hasOld && hasNow) {
                        if (!Objects.equals(oldFlat.get(p), nowFlat.get(p))) {
                            out.add(new VersionChange(name, p, 'M', brief(oldFlat.get(p)), brief(nowFlat.get(p))));
                        }
                    } else if (hasOld) {
                        out.add(new VersionChange(name, p, 'D', brief(oldFlat.get(p)), null));
                    } else {
                        out.add(new VersionChange(name, p, 'A', null, brief(nowFlat.get(p))));
                    }
                }
            }
        }
        return out;
    }

    private static Map<String, Object> flattenOf(Map<String, Object> root) {
        return YamlDiff.flattenAll(YamlDiff.dottedToNested(root));
    }

    public static String brief(Object v) {
        // Null renders as the placeholder; anything over 40 characters keeps its first 37 plus
        // "...", so a 50-character value becomes exactly 40 characters.
        String s = v == null ? "（空）" : String.valueOf(v);
        return s.length() > 40 ? s.substring(0, 37) + "..." : s;
    }
}
