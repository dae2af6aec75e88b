/*
 * Runs a whole-server config check and a set of config maintenance commands behind one command.
 * Its scan walks each plugin jar through JarConfigIndex, loads the matching user file with
 * YamlLoader, compares the two with YamlDiff and formats the findings with ReportWriter. The
 * errors command feeds the lines of latest.log to LogAnalyzer, while backup, restore and diff hand
 * zip work under the data folder's backups directory to BackupManager. The methods share four
 * pieces of state: the ignore globs, the last chat report, the pending restore confirmations and
 * the scanned-plugin count read by the metrics chart. onEnable must register this class as
 * executor and tab completer before any subcommand can run.
 */
package me.lorvora.configdoctor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.lorvora.configdoctor.backup.BackupManager;
import me.lorvora.configdoctor.bstats.Metrics;
import me.lorvora.configdoctor.diff.Finding;
import me.lorvora.configdoctor.diff.YamlDiff;
import me.lorvora.configdoctor.log.LogAnalyzer;
import me.lorvora.configdoctor.report.ReportWriter;
import me.lorvora.configdoctor.scan.JarConfigIndex;
import me.lorvora.configdoctor.scan.YamlLoader;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 配置医生。{@code /cfgdoc scan} 给整服插件的配置体检，
 * 对比各 jar 内的默认配置与 plugins 目录里用户落盘的那份。
 *
 * 另提供日志报错分析、配置备份 / 恢复 / 差异对比。
 * 结论仅供参考，一切以实测为准。
 */
public final class ConfigDoctorPlugin extends JavaPlugin implements CommandExecutor, TabCompleter {

    /**
     * Lives in the data folder with one glob per line; loadIgnores reads it and addIgnore appends
     * to it.
     */
    private static final String IGNORE_FILE = "ignores.txt";
    /** bStats statistics service ID for ConfigDoctor. */
    private static final int BSTATS_PLUGIN_ID = 34635;

    /**
     * In-memory globs passed to YamlDiff.compare on every scan and offered as completions for the
     * ignore subcommand; refilled from disk on enable and reload, so hand edits to the file apply
     * after reload.
     */
    private final List<String> ignores = new ArrayList<>();
    /**
     * Chat-formatted lines of the most recent scan, replaced as a whole each time; it stays empty
     * until the first scan, which the report subcommand checks.
     */
    private final List<String> lastReport = new ArrayList<>();
    /** 两次确认恢复的记忆：key=插件名小写|zip名，value=过期毫秒。 */
    private final Map<String, Long> pendingRestores = new HashMap<>();
    /**
     * Stays null when bStats is turned off in config or its setup threw, which is why onDisable
     * checks it.
     */
    private Metrics metrics;
    /** 最近一次 scan 成功体检的插件数，供 bStats 分图使用。 */
    private volatile int lastScannedPlugins;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the getConfig reads in
        // startMetrics and runScan see the defaults on a first run.
        saveDefaultConfig();
        loadIgnores();
        // getCommand returns null when plugin.yml does not declare the command; the plugin then
        // disables itself and returns before setExecutor would hit the null.
        PluginCommand cmd = getCommand("configdoctor");
        if (cmd == null) {
            getLogger().severe("plugin.yml 中缺少 configdoctor 命令声明，插件无法工作");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        cmd.setExecutor(this);
        cmd.setTabCompleter(this);
        // Runs after command registration; startMetrics catches its own failures, so command
        // handling is set up either way.
        startMetrics();
        getLogger().info("ConfigDoctor 已启用。/cfgdoc scan 体检配置，/cfgdoc errors 分析日志报错。");
    }

    @Override
    public void onDisable() {
        if (metrics != null) {
            metrics.shutdown();
        }
    }

    /**
     * 初始化 bStats 统计。
     * 任何环节失败都只记一条 warning，绝不抛出——统计挂了不能影响插件启动。
     * 关闭方式：在 config.yml 设 bstats: false。
     */
    private void startMetrics() {
        // A missing key counts as true, so statistics stay on unless the config says false.
        if (!getConfig().getBoolean("bstats", true)) {
            getLogger().info("bStats 统计已在配置中关闭（bstats: false）。");
            return;
        }
        try {
            metrics = new Metrics(this, BSTATS_PLUGIN_ID);
            // 「服务端核心」分布：Paper / Purpur / Leaf / CraftBukkit 等
            metrics.addCustomChart(new Metrics.SimplePie("server_core",
                    () -> getServer().getName()));
            // 「扫描插件数量」折线：每次 scan 更新一次计数
            metrics.addCustomChart(new Metrics.SingleLineChart("scanned_plugins",
                    () -> lastScannedPlugins));
        } catch (Throwable error) {
            // Cleared so onDisable does not call shutdown on a half-built instance.
            metrics = null;
            getLogger().warning("bStats 初始化失败，已跳过（不影响插件功能）：" + error);
        }
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text; each problem is
     * reported through this class's own messages.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Uses the label as typed, so help lines show whichever alias the sender used.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sender.sendMessage("§6[ConfigDoctor] /" + label + " scan [插件名] — 扫描并体检配置");
            sender.sendMessage("§6[ConfigDoctor] /" + label + " errors — 分析 latest.log 里的报错并生成解释报告");
            sender.sendMessage("§6[ConfigDoctor] /" + label + " backup <插件名|all> — 备份插件配置");
            sender.sendMessage("§6[ConfigDoctor] /" + label + " restore <插件名> [备份] — 恢复备份（需 30 秒内二次确认）");
            sender.sendMessage("§6[ConfigDoctor] /" + label + " diff <插件名> [备份] — 对比备份与当前配置");
            sender.sendMessage("§6[ConfigDoctor] /" + label + " report — 查看最近一次扫描结果");
            sender.sendMessage("§6[ConfigDoctor] /" + label + " ignore <通配> — 忽略某类键，例如 dynmap.*");
            sender.sendMessage("§6[ConfigDoctor] /" + label + " reload — 重载自身配置与忽略列表");
            return true;
        }
        // Lowercased with Locale.ROOT so matching does not depend on the server's default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // The second argument is optional; null tells runScan to scan every jar.
            case "scan" -> runScan(sender, args.length >= 2 ? args[1] : null);
            case "errors" -> runErrorScan(sender);
            case "backup" -> runBackup(sender, args.length >= 2 ? args[1] : null);
            // restore and diff get the whole array because they read both args[1] and args[2].
            case "restore" -> runRestore(sender, args);
            case "diff" -> runDiff(sender, args);
            case "report" -> {
                if (lastReport.isEmpty()) {
                    sender.sendMessage("§e[ConfigDoctor] 还没有扫描结果，先执行 /" + label + " scan");
                    return true;
                }
                // Replays the stored lines and does not rescan.
                lastReport.forEach(sender::sendMessage);
            }
            case "ignore" -> addIgnore(sender, args.length >= 2 ? args[1] : null);
            case "reload" -> {
                // runScan reads getConfig on every call, so the reloaded values apply to the next
                // scan without further steps.
                reloadConfig();
                loadIgnores();
                sender.sendMessage("§a[ConfigDoctor] 自身配置与忽略列表已重载。");
            }
            default -> sender.sendMessage("§c[ConfigDoctor] 未知子命令 " + sub + "，/" + label + " help 查看用法。");
        }
        return true;
    }

    // ───────────── 补全 ─────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First argument: subcommand names kept when they start with the typed prefix.
        if (args.length == 1) {
            return filter(List.of("scan", "errors", "backup", "restore", "diff", "report", "ignore", "reload", "help"), args[0]);
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "scan" -> filter(scanCandidates(), args[1]);
                // "all" goes first; filter keeps source order, so it stays first among the
                // matches.
                case "backup" -> { List<String> c = new ArrayList<>(); c.add("all"); c.addAll(backupCandidates()); yield filter(c, args[1]); }
                // Only plugins with at least one backup are offered, since restore and diff need
                // one.
                case "restore", "diff" -> filter(backupOwners(), args[1]);
                case "ignore" -> filter(ignores, args[1]);
                default -> Collections.emptyList();
            };
        }
        // Third argument: backup names of the plugin typed as args[1], passed to listBackups as
        // the raw text.
        if (args.length == 3 && (args[0].equalsIgnoreCase("restore") || args[0].equalsIgnoreCase("diff"))) {
            List<String> c = new ArrayList<>();
            for (String n : BackupManager.listBackups(backupsDir(), args[1])) {
                // For example "pre-restore-X.zip" is offered as "pre-restore-X"; runRestore and
                // runDiff add ".zip" back when it is missing.
                c.add(n.endsWith(".zip") ? n.substring(0, n.length() - 4) : n);  // 补全时去掉 .zip 后缀
            }
            return filter(c, args[2]);
        }
        return Collections.emptyList();
    }

    /** scan 候选：实际装载的插件名（排除自身）。 */
    private List<String> scanCandidates() {
        // Built from loaded plugins rather than jar files, so a jar that failed to load is not
        // offered.
        List<String> out = new ArrayList<>();
        for (Plugin p : getServer().getPluginManager().getPlugins()) {
            if (!p.getName().equalsIgnoreCase("ConfigDoctor")) out.add(p.getName());
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** backup 候选：plugins 目录下含 yml 文件的插件文件夹名（暂无配置的插件排除）。 */
    private List<String> backupCandidates() {
        // The data folder is plugins/ConfigDoctor, so its parent is the plugins directory; the
        // absolute form makes sure getParentFile has a parent to return.
        File pluginsDir = getDataFolder().getAbsoluteFile().getParentFile();
        File[] dirs = pluginsDir.listFiles(File::isDirectory);
        List<String> out = new ArrayList<>();
        // listFiles returns null when the path is not a readable directory; the empty list then
        // gives no completions.
        if (dirs == null) return out;
        for (File d : dirs) {
            if (!d.getName().equalsIgnoreCase("ConfigDoctor") && hasYaml(d)) out.add(d.getName());
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** 递归找第一个 .yml/.yaml，早停——补全每键触发一次，不能扫整棵树。 */
    private boolean hasYaml(File dir) {
        // Depth-first with an early return; a directory that cannot be listed counts as having no
        // YAML.
        File[] fs = dir.listFiles();
        if (fs == null) return false;
        for (File f : fs) {
            if (f.isDirectory()) {
                if (hasYaml(f)) return true;
            } else {
                // Lowercased so "CONFIG.YML" also matches.
                String n = f.getName().toLowerCase(Locale.ROOT);
                if (n.endsWith(".yml") || n.endsWith(".yaml")) return true;
            }
        }
        return false;
    }

    /** restore/diff 候选：backups 目录下有任意版本的插件。 */
    private List<String> backupOwners() {
        // Each folder under backups is kept only when listBackups finds something in it, so empty
        // folders are not offered.
        File[] dirs = backupsDir().listFiles(File::isDirectory);
        List<String> out = new ArrayList<>();
        if (dirs == null) return out;
        for (File d : dirs) {
            if (!BackupManager.listBackups(backupsDir(), d.getName()).isEmpty()) out.add(d.getName());
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    // ———— 扫描主流程 ————

    private void runScan(CommandSender sender, String only) {
        // Same plugins-directory lookup as backupCandidates; user configs are looked up under it
        // by plugin name.
        File pluginsDir = getDataFolder().getAbsoluteFile().getParentFile();
        FileConfiguration cfg = getConfig();
        // Config is read fresh on every scan. Defaults when keys are absent: empty lists,
        // locale-lenient true, show-missing false, report-file true.
        List<String> exclude = cfg.getStringList("exclude-plugins");
        List<String> ignoreFiles = cfg.getStringList("ignore-files");
        boolean localeLenient = cfg.getBoolean("locale-lenient", true);
        boolean showMissing = cfg.getBoolean("show-missing", false);
        boolean writeFile = cfg.getBoolean("report-file", true);

        // Only top-level files ending in .jar, matched case-insensitively; jars in subfolders are
        // not scanned.
        File[] jars = pluginsDir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            sender.sendMessage("§c[ConfigDoctor] 在 " + pluginsDir.getPath() + " 下没有找到任何插件 jar");
            return;
        }
        // Sorted by path so the report lists plugins in a stable order from run to run.
        Arrays.sort(jars);

        sender.sendMessage("§6[ConfigDoctor]§r 正在扫描，只读操作，请稍候…");

        List<ReportWriter.PluginBlock> blocks = new ArrayList<>();
        for (File jar : jars) {
            // Skips this plugin's own jar by file-name prefix, before the jar is even indexed.
            if (jar.getName().toLowerCase(Locale.ROOT).startsWith("configdoctor")) continue;
            JarConfigIndex.PluginEntry entry;
            try {
                entry = JarConfigIndex.index(jar);
            } catch (Exception ex) {
                // 单个坏 jar 不应打断整次扫描，记一行带过
                blocks.add(ReportWriter.PluginBlock.skipped(jar.getName(), "读取失败: " + ex.getMessage()));
                continue;
            }
            // A jar without a plugin name produces no block, so it is neither reported nor
            // counted.
            if (entry.name() == null) continue; // 没有插件名，静默跳过
            // The filter matches the declared plugin name, not the jar file name; when nothing
            // matches, the report is built from an empty block list.
            if (only != null && !entry.name().equalsIgnoreCase(only)) continue;
            // List.contains is case-sensitive, so the exclude-plugins entry must match the plugin
            // name's case exactly.
            if (exclude.contains(entry.name())) {
                blocks.add(ReportWriter.PluginBlock.skipped(entry.name(), "被 exclude-plugins 排除"));
                continue;
            }
            // User configs are assumed to live in plugins/<plugin name>, which the scan treats as
            // that plugin's data folder.
            blocks.add(scanOne(entry, new File(pluginsDir, entry.name()),
                    showMissing, ignoreFiles, localeLenient));
        }

        // 更新 bStats 分图：真正体检过的插件数（跳过的不计）
        int scannedPlugins = 0;
        // Only skipped blocks carry a skip reason, and scanOne always builds its block with null.
        // Example: 10 jars with one unreadable and one excluded give 8.
        for (ReportWriter.PluginBlock b : blocks) {
            if (b.skipReason == null) scannedPlugins++;
        }
        // The field is volatile so the chart callback sees the newest count on whichever thread
        // reads it.
        lastScannedPlugins = scannedPlugins;

        String serverInfo = getServer().getName() + " " + getServer().getBukkitVersion();
        // The jar count includes this plugin's own jar and every skipped jar, since it is taken
        // from the raw listing.
        String scope = only == null
                ? "全量扫描 plugins 目录（共 " + jars.length + " 个 jar）"
                : "指定扫描 " + only;

        // 聊天栏版本
        List<String> chatLines = ReportWriter.build(blocks, scope, serverInfo, true);
        lastReport.clear();
        lastReport.addAll(chatLines);
        for (String line : chatLines) sender.sendMessage(line);

        if (writeFile) {
            // 写入文件的版本
            List<String> fileLines = ReportWriter.build(blocks, scope, serverInfo, false);
            // Second-resolution stamp; two scans in the same second use the same file name and
            // Files.write overwrites it.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            File rf = new File(getDataFolder(), "report-" + stamp + ".txt");
            try {
                Files.write(rf.toPath(), fileLines, StandardCharsets.UTF_8);
                sender.sendMessage("§a报告已写入 plugins/ConfigDoctor/" + rf.getName());
            } catch (IOException ex) {
                // Only the console learns of this failure; the sender already has the chat report.
                getLogger().warning("报告文件写入失败: " + ex.getMessage());
            }
        }
    }

    /**
     * Builds one plugin's block: findings about the jar's own defaults first, then one comparison
     * per default file that has a user copy. The block is created with a null skip reason, so
     * runScan counts it as scanned.
     */
    private ReportWriter.PluginBlock scanOne(JarConfigIndex.PluginEntry entry, File dataFolder,
                                             boolean showMissing, List<String> ignoreFiles,
                                             boolean localeLenient) {
        ReportWriter.PluginBlock block = new ReportWriter.PluginBlock(entry.name(), entry.version(), null);

        // 原版里就不是标准 YAML
        for (Map.Entry<String, String> bad : entry.unparsable().entrySet()) {
            block.add(new Finding(Finding.Kind.PARSE_ERROR, Finding.Severity.WARN, bad.getKey(), "",
                    "jar 内默认配置不是严格 YAML：原文 " + bad.getValue()
                            + "（插件通常自带自定义解析器，未必是问题）"));
        }
        // Loose-syntax and duplicate-key notes about the jar's own defaults, converted the same
        // way as notes on user files.
        for (Map.Entry<String, YamlLoader.Note> note : entry.notes().entrySet()) {
            block.add(noteFinding(note.getKey(), note.getValue()));
        }

        // Driven by the jar's default files, so user files the jar does not ship are never
        // examined.
        for (Map.Entry<String, Map<String, Object>> def : entry.defaults().entrySet()) {
            String rel = def.getKey();
            // ignore-files globs are matched against the relative path; matched files are counted,
            // not compared.
            if (YamlDiff.matchesAny(rel, ignoreFiles)) {
                block.ignoredFiles++;
                continue;
            }
            // For example "lang/en.yml" resolves to plugins/<name>/lang/en.yml.
            File userFile = new File(dataFolder, rel);
            // Reported whatever show-missing is set to; that flag only reaches compare and governs
            // missing keys.
            if (!userFile.isFile()) {
                // 用户没有这个文件：插件一直在用 jar 内默认配置
                block.add(new Finding(Finding.Kind.MISSING, Finding.Severity.INFO, rel, "",
                        "服务器上不存在该文件，插件一直在用 jar 内默认配置"));
                continue;
            }
            YamlLoader.Result res;
            // try-with-resources closes the stream even when load throws.
            try (FileInputStream in = new FileInputStream(userFile)) {
                res = YamlLoader.load(in);
            } catch (Exception ex) {
                // A thrown exception and an error in the result both yield an ERROR finding and
                // skip the comparison for this file.
                block.add(new Finding(Finding.Kind.PARSE_ERROR, Finding.Severity.ERROR, rel, "",
                        "用户配置无法读取，插件读不到里面的任何值: " + ex.getMessage()));
                continue;
            }
            if (res.error() != null) {
                // 标准 YAML 解析失败——按 Bukkit 配置 API 读取的插件读不到用户值。
                // 措辞务必低调：插件可能自带宽松解析器反而读得到。
                block.add(new Finding(Finding.Kind.PARSE_ERROR, Finding.Severity.ERROR, rel, "",
                        "用户配置无法按标准 YAML 解析，插件按 Bukkit 配置 API 读取时会读不到里面的任何值："
                                + res.error() + "（若该插件使用自定义解析器则未必是问题）"));
                continue;
            }
            // A parse that succeeds can still carry a note, which becomes a finding before the
            // comparison runs.
            if (res.note() != null) {
                block.add(noteFinding(rel, new YamlLoader.Note(res.status(), res.note())));
            }

            // Both sides go through the same conversion, so compare receives maps of one shape.
            Map<String, Object> d = YamlDiff.dottedToNested(def.getValue());
            Map<String, Object> u = YamlDiff.dottedToNested(res.map());
            // The global ignore globs from the field apply here, at key level, unlike ignore-files
            // which drops whole files.
            block.addAll(YamlDiff.compare(d, u, rel, ignores, showMissing, localeLenient));
            // Counted only when a comparison actually ran; missing and unparsable files do not
            // increase it.
            block.comparedFiles++;
        }
        return block;
    }

    private Finding noteFinding(String file, YamlLoader.Note note) {
        // DUPLICATE_KEY becomes a WARN; every other status becomes a loose-syntax INFO.
        return switch (note.status()) {
            case DUPLICATE_KEY -> new Finding(Finding.Kind.DUPLICATE_KEY, Finding.Severity.WARN, file, "", note.text());
            default -> new Finding(Finding.Kind.LOOSE_SYNTAX, Finding.Severity.INFO, file, "", note.text());
        };
    }

    // ———— 忽略列表 ————

    private void loadIgnores() {
        // Cleared first so reload drops removed entries; with no file the list simply stays empty.
        ignores.clear();
        File f = new File(getDataFolder(), IGNORE_FILE);
        if (!f.isFile()) return;
        try {
            // readAllLines reads the whole file before the loop, so on a read failure no entries
            // are added.
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String t = line.trim();
                // Lines are trimmed; blank lines and lines starting with # are skipped.
                if (t.isEmpty() || t.startsWith("#")) continue;
                ignores.add(t);
            }
        } catch (IOException ex) {
            getLogger().warning("忽略列表读取失败: " + ex.getMessage());
        }
    }

    private void addIgnore(CommandSender sender, String glob) {
        if (glob == null || glob.isBlank()) {
            sender.sendMessage("§e[ConfigDoctor] 用法: /cfgdoc ignore <通配>，例如 dynmap.* 或 *.markers.*");
            return;
        }
        // Exact, case-sensitive match against the in-memory list.
        if (ignores.contains(glob)) {
            sender.sendMessage("§e[ConfigDoctor] 忽略列表里已有 " + glob);
            return;
        }
        // Added to memory before the file write, so it is active for this session even when the
        // write below fails.
        ignores.add(glob);
        File f = new File(getDataFolder(), IGNORE_FILE);
        try {
            // Re-reads and appends instead of rewriting from memory, which keeps comments and
            // hand-written lines in the file.
            List<String> lines = f.isFile() ? new ArrayList<>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
                    : new ArrayList<>();
            lines.add(glob);
            Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
            sender.sendMessage("§a[ConfigDoctor] 已忽略 " + glob + "（写入 ignores.txt），重新 scan 后生效。");
        } catch (IOException ex) {
            sender.sendMessage("§c[ConfigDoctor] 忽略列表写入失败: " + ex.getMessage());
        }
    }

    // ───────────── 备份 / 恢复 / 版本差异 ─────────────

    private File backupsDir() {
        // Returns a new File each call; nothing here creates the directory.
        return new File(getDataFolder(), "backups");
    }

    /** /cfgdoc backup <插件名|all>：把插件的配置文件快照成 zip，非破坏性。 */
    private void runBackup(CommandSender sender, String arg) {
        if (arg == null || arg.isBlank()) {
            sender.sendMessage("§e[ConfigDoctor] 用法: /cfgdoc backup <插件名|all>");
            return;
        }
        File pluginsDir = getDataFolder().getAbsoluteFile().getParentFile();
        // One stamp is shared by the whole run, so with "all" every plugin's zip gets the same
        // name.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        try {
            if (arg.equalsIgnoreCase("all")) {
                File[] dirs = pluginsDir.listFiles(File::isDirectory);
                if (dirs == null || dirs.length == 0) { sender.sendMessage("§c[ConfigDoctor] 没有可备份的插件目录"); return; }
                // Sorted so plugins are backed up in a stable order.
                Arrays.sort(dirs);
                int count = 0, files = 0;
                for (File dir : dirs) {
                    if (dir.getName().equalsIgnoreCase("ConfigDoctor")) continue;
                    BackupManager.BackupResult r = BackupManager.backup(dir, backupsDir(), dir.getName(), stamp);
                    // backup creates the zip even when nothing matched, so empty zips are deleted
                    // here and left out of both counts.
                    if (r.fileCount() == 0) r.zip().delete(); else { count++; files += r.fileCount(); }
                }
                if (count == 0) sender.sendMessage("§e[ConfigDoctor] 没有发现任何可备份的配置文件");
                else sender.sendMessage("§a[ConfigDoctor] 已备份 " + count + " 个插件、共 " + files
                        + " 个配置文件 → plugins/ConfigDoctor/backups/<插件>/" + stamp + ".zip");
            } else {
                // The argument is used as a path; isDirectChild rejects names such as "../x" or
                // "a/b" that do not resolve to a folder directly under plugins.
                File dir = new File(pluginsDir, arg);
                if (!isDirectChild(pluginsDir, dir) || !dir.isDirectory()) {
                    sender.sendMessage("§c[ConfigDoctor] 找不到插件目录 " + arg + "（插件需至少运行过一次才会生成）");
                    return;
                }
                BackupManager.BackupResult r = BackupManager.backup(dir, backupsDir(), dir.getName(), stamp);
                if (r.fileCount() == 0) {
                    r.zip().delete();
                    sender.sendMessage("§e[ConfigDoctor] " + arg + " 的目录里没有任何 .yml/.yaml 文件，未创建备份");
                } else {
                    sender.sendMessage("§a[ConfigDoctor] 已备份 " + r.fileCount() + " 个配置文件 → plugins/ConfigDoctor/backups/"
                            + dir.getName() + "/" + stamp + ".zip");
                }
            }
        } catch (IOException ex) {
            sender.sendMessage("§c[ConfigDoctor] 备份失败: " + ex.getMessage());
        }
    }

    /**
     * /cfgdoc restore <插件名> [备份名]：二次确认流程。
     * 无备份名 → 列可用备份；带备份名 → 打印将被覆盖的文件、登记 30 秒待确认；
     * 30 秒内重发同一条命令 → 真正执行（执行前自动把当前配置快照为 pre-restore 再覆盖，可反悔）。
     */
    private void runRestore(CommandSender sender, String[] args) {
        // Checks run in order: argument count, name shape, existing backups, backup file; each
        // failure sends a message and returns.
        if (args.length < 2) {
            sender.sendMessage("§e[ConfigDoctor] 用法: /cfgdoc restore <插件名> [备份文件名]");
            return;
        }
        String plugin = args[1];
        File pluginsDir = getDataFolder().getAbsoluteFile().getParentFile();
        // The name must be a single entry directly under both plugins and backups.
        if (!isDirectChild(pluginsDir, new File(pluginsDir, plugin))
                || !isDirectChild(backupsDir(), new File(backupsDir(), plugin))) {
            sender.sendMessage("§c[ConfigDoctor] 无效的插件名: " + plugin);
            return;
        }
        List<String> backups = BackupManager.listBackups(backupsDir(), plugin);
        if (backups.isEmpty()) {
            sender.sendMessage("§c[ConfigDoctor] " + plugin + " 没有可用备份，先用 /cfgdoc backup " + plugin + " 创建");
            return;
        }

        // Without a backup name it only lists the names and does not arm a confirmation.
        if (args.length < 3) {
            sender.sendMessage("§6[ConfigDoctor] " + plugin + " 的可用备份（新→旧）：");
            for (String b : backups) sender.sendMessage("§e  " + b);
            sender.sendMessage("§7用法: /cfgdoc restore " + plugin + " <备份文件名>");
            return;
        }

        // "x" and "x.zip" become the same name, so either form confirms the other.
        String backupName = args[2].endsWith(".zip") ? args[2] : args[2] + ".zip";
        File zip = new File(new File(backupsDir(), plugin), backupName);
        // Rejects names that resolve outside this plugin's backup folder, as well as missing
        // files.
        if (!isDirectChild(new File(backupsDir(), plugin), zip) || !zip.isFile()) {
            sender.sendMessage("§c[ConfigDoctor] 备份不存在: " + backupName);
            return;
        }
        File dataFolder = new File(pluginsDir, plugin);
        // The plugin part is lowercased; the backup name keeps its case.
        String key = plugin.toLowerCase(Locale.ROOT) + "|" + backupName;
        Long expireAt = pendingRestores.get(key);
        long now = System.currentTimeMillis();
        // The expiry is inclusive. Example: first call at t stores t+30000; a repeat at t+20000
        // restores, while one at t+31000 fails the check and re-arms instead.
        if (expireAt != null && expireAt >= now) {
            // Removed before the work starts, so a third repeat begins a new confirmation rather
            // than restoring again.
            pendingRestores.remove(key);
            try {
                // 先把当前配置也存一份，恢复后仍可反悔
                String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
                // When taking the snapshot throws, the IOException skips restore and the current
                // files stay as they are.
                BackupManager.BackupResult snapshot = BackupManager.backup(dataFolder, backupsDir(), plugin, "pre-restore-" + stamp);
                BackupManager.RestoreResult r = BackupManager.restore(zip, dataFolder);
                sender.sendMessage("§a[ConfigDoctor] 已恢复 " + r.restored() + " 个文件"
                        + (r.skippedUnsafe() > 0 ? "，跳过 " + r.skippedUnsafe() + " 个不安全条目" : ""));
                sender.sendMessage("§e恢复前的配置已存为 " + snapshot.zip().getName()
                        + "，需要反悔时可再恢复它。");
                sender.sendMessage("§e重启服务器或 reload 对应插件后生效。");
            } catch (IOException ex) {
                sender.sendMessage("§c恢复失败: " + ex.getMessage());
            }
        } else {
            // Also overwrites an expired entry, restarting the 30-second window.
            pendingRestores.put(key, now + 30_000L);
            try {
                List<String> entries = BackupManager.listEntries(zip);
                sender.sendMessage("§c警告: 即将用备份 " + backupName + " 覆盖 " + plugin + " 的 "
                        + entries.size() + " 个配置文件：");
                int shown = 0;
                // shown counts every entry but prints only the first 10.
                for (String en : entries) { if (shown++ < 10) sender.sendMessage("§7  " + en); }
                // Example: 14 entries show 10 lines plus "another 4".
                if (entries.size() > 10)
                    sender.sendMessage("§7  … 以及另外 " + (entries.size() - 10) + " 个文件");
                sender.sendMessage("§c确认无误的话，请在 30 秒内再次执行 /cfgdoc restore " + plugin + " " + backupName);
                sender.sendMessage("§7恢复前会自动把当前配置快照为 pre-restore 备份，可反悔。");
            } catch (IOException ex) {
                sender.sendMessage("§c读取备份失败: " + ex.getMessage());
            }
        }
    }

    /** /cfgdoc diff <插件名> [备份名]：备份与当前配置的差异，不改动配置。 */
    private void runDiff(CommandSender sender, String[] args) {
        // Same validation as runRestore, but it only reads files and writes a report.
        if (args.length < 2) {
            sender.sendMessage("§e[ConfigDoctor] 用法: /cfgdoc diff <插件名> [备份文件名]");
            return;
        }
        String plugin = args[1];
        File pluginsDir = getDataFolder().getAbsoluteFile().getParentFile();
        if (!isDirectChild(pluginsDir, new File(pluginsDir, plugin))
                || !isDirectChild(backupsDir(), new File(backupsDir(), plugin))) {
            sender.sendMessage("§c[ConfigDoctor] 无效的插件名: " + plugin);
            return;
        }
        List<String> backups = BackupManager.listBackups(backupsDir(), plugin);
        if (backups.isEmpty()) {
            sender.sendMessage("§c[ConfigDoctor] " + plugin + " 没有可用备份，先用 /cfgdoc backup " + plugin + " 创建");
            return;
        }
        if (args.length < 3) {
            sender.sendMessage("§6[ConfigDoctor] " + plugin + " 的可用备份（新→旧）：");
            for (String b : backups) sender.sendMessage("§e  " + b);
            sender.sendMessage("§7用法: /cfgdoc diff " + plugin + " <备份文件名>");
            return;
        }
        String backupName = args[2].endsWith(".zip") ? args[2] : args[2] + ".zip";
        File zip = new File(new File(backupsDir(), plugin), backupName);
        if (!isDirectChild(new File(backupsDir(), plugin), zip) || !zip.isFile()) {
            sender.sendMessage("§c[ConfigDoctor] 备份不存在: " + backupName);
            return;
        }
        File dataFolder = new File(pluginsDir, plugin);
        List<BackupManager.VersionChange> changes;
        try {
            // Catches any Exception, not only IOException, so a bad zip or YAML produces a message
            // instead of an error.
            changes = BackupManager.diffZipWithCurrent(zip, dataFolder);
        } catch (Exception ex) {
            sender.sendMessage("§c[ConfigDoctor] 对比失败: " + ex.getMessage());
            return;
        }
        if (changes.isEmpty()) {
            sender.sendMessage("§a[ConfigDoctor] " + plugin + " 的当前配置与备份 " + backupName + " 完全一致。");
            return;
        }
        sender.sendMessage("§6[ConfigDoctor] " + plugin + " 与备份 " + backupName + " 相比，共 " + changes.size() + " 处变化：");
        int shown = 0;
        for (BackupManager.VersionChange c : changes) {
            // 'A' means added and 'M' modified; any other type is printed as removed.
            String line = switch (c.type()) {
                case 'A' -> "§a增 " + c.file() + " · " + c.path() + " = " + c.newVal();
                case 'M' -> "§e改 " + c.file() + " · " + c.path() + " = " + c.oldVal() + " → " + c.newVal();
                default -> "§c删 " + c.file() + " · " + c.path() + "（备份值 " + c.oldVal() + "）";
            };
            // Chat gets the first 20 changes; the report file below always gets all of them.
            if (shown++ < 20) sender.sendMessage(line);
        }
        if (changes.size() > 20) sender.sendMessage("§7… 另有 " + (changes.size() - 20) + " 处，全量见报告文件。");

        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // Written on every diff that finds changes, with the same one-second naming as the scan
        // report.
        File df = new File(getDataFolder(), "diff-" + stamp + ".txt");
        try {
            List<String> out = new ArrayList<>();
            out.add("======== ConfigDoctor 配置差异报告 ========");
            out.add("时间: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    + " | 插件: " + plugin + " | 备份: " + backupName);
            out.add("变化 " + changes.size() + " 处");
            out.add("");
            for (BackupManager.VersionChange c : changes) {
                switch (c.type()) {
                    case 'A' -> out.add("[增] " + c.file() + " · " + c.path() + " = " + c.newVal());
                    case 'M' -> out.add("[改] " + c.file() + " · " + c.path() + " = " + c.oldVal() + " → " + c.newVal());
                    default -> out.add("[删] " + c.file() + " · " + c.path() + "（备份值 " + c.oldVal() + "）");
                }
            }
            Files.write(df.toPath(), out, StandardCharsets.UTF_8);
            sender.sendMessage("§a差异报告已写入 plugins/ConfigDoctor/" + df.getName());
        } catch (IOException ex) {
            sender.sendMessage("§c差异报告写入失败: " + ex.getMessage());
        }
    }

    /** /cfgdoc errors：分析 latest.log 里的报错并写出详细报告。 */
    private void runErrorScan(CommandSender sender) {
        // 服务器数据根 = plugins 目录的上级；日志固定在 <server>/logs/latest.log
        File serverRoot = getDataFolder().getAbsoluteFile()
                .getParentFile()      // plugins
                .getParentFile();     // server root
        // Built from the server root, so it depends on plugins sitting directly inside that root.
        File logFile = new File(serverRoot, "logs" + File.separator + "latest.log");
        if (!logFile.isFile()) {
            sender.sendMessage("§c[ConfigDoctor] 找不到 " + logFile.getPath() + "，请确认插件目录位于服务端根目录下");
            return;
        }
        byte[] bytes;
        try {
            // The whole file is read into memory before the size cut below.
            bytes = Files.readAllBytes(logFile.toPath());
        } catch (IOException ex) {
            sender.sendMessage("§c[ConfigDoctor] 日志读取失败: " + ex.getMessage());
            return;
        }
        // 超大日志（>64MB）只取尾部
        if (bytes.length > 67108864) {
            // The cut can fall inside a line or a multi-byte character; decoding as UTF-8 replaces
            // broken bytes, so at most the first line is damaged.
            bytes = Arrays.copyOfRange(bytes, bytes.length - 67108864, bytes.length);
        }
        // Lines are counted as a line reader counts them: a final newline ends the last line and
        // starts no new one, so "a\nb\n" gives two lines. CRLF line ends match as well.
        List<String> lines = new String(bytes, StandardCharsets.UTF_8).lines().toList();

        // The full line list is analysed; the line count in messages also covers any partial first
        // line.
        LogAnalyzer.Analysis analysis = LogAnalyzer.analyze(lines);
        String serverInfo = getServer().getName() + " " + getServer().getBukkitVersion();

        if (analysis.events().isEmpty()) {
            sender.sendMessage("§a[ConfigDoctor] 已读 " + lines.size() + " 行日志，没有发现 ERROR 事件。");
            return;
        }
        sender.sendMessage("§6[ConfigDoctor] 日志分析完成：共 " + lines.size() + " 行，发现 "
                + analysis.events().size() + " 个错误事件");
        // Chat shows at most the five most frequent patterns; everything else goes to the report
        // file.
        for (LogAnalyzer.PatternCount pc : LogAnalyzer.topPatterns(analysis, 5)) {
            sender.sendMessage("§e  " + pc.className() + " × " + pc.count() + " §7— §f" + pc.explain());
        }
        if (!analysis.unrecognizedFormats().isEmpty()) {
            sender.sendMessage("§7另有 " + analysis.unrecognizedFormats().size()
                    + " 行疑似错误但格式未识别，样本见报告文件。");
        }

        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // One-second stamp; a second run in the same second overwrites this file.
        File ef = new File(getDataFolder(), "errors-" + stamp + ".txt");
        try {
            Files.write(ef.toPath(), LogAnalyzer.buildReport(analysis, logFile.getPath(), serverInfo),
                    StandardCharsets.UTF_8);
            sender.sendMessage("§a详细报告已写入 plugins/ConfigDoctor/" + ef.getName());
        } catch (IOException ex) {
            sender.sendMessage("§c[ConfigDoctor] 错误报告写入失败: " + ex.getMessage());
        }
    }

    /** 判断 child 规范化后是否正好是 parent 目录下的直接子项。 */
    private static boolean isDirectChild(File parent, File child) {
        // Purely lexical: "." and ".." are resolved, then the parent is compared. Example:
        // plugins/../x normalizes to <root>/x, whose parent is not plugins, so it fails.
        Path p = child.toPath().toAbsolutePath().normalize().getParent();
        return p != null && p.equals(parent.toPath().toAbsolutePath().normalize());
    }

    /** 按前缀（忽略大小写）筛选补全候选。 */
    private static List<String> filter(List<String> src, String prefix) {
        // An empty prefix keeps every candidate; source order is preserved.
        String p = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String s : src) {
            if (s.toLowerCase(Locale.ROOT).startsWith(p)) out.add(s);
        }
        return out;
    }
}
