/*
 * Builds the lines of a plain or colour-prefixed text report from a list of plugin blocks. A first
 * pass over the blocks tallies scanned and skipped plugins, compared and ignored file counts, and
 * findings per severity. The lines are then emitted in order: a header with the current time, the
 * caller's environment and scope lines, a summary, one section per block in list order, and a
 * closing line. Callers set each block's counters and findings before calling build, which only
 * reads them.
 */
package me.lorvora.configdoctor.report;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import me.lorvora.configdoctor.diff.Finding;

/** 装配完整的报告行列表。 */
public final class ReportWriter {
    private ReportWriter() {}

    /** 一个插件的章节：skipReason 非null 表示已跳过，否则为已扫描。 */
    public static final class PluginBlock {
        public final String name;
        public final String version; // 可空
        public final String skipReason; // 非null=跳过
        /**
         * Public and mutable so they can be set after construction; build sums them only over
         * blocks whose skipReason is null.
         */
        public int comparedFiles;
        public int ignoredFiles;
        /**
         * Insertion order is the print order in build; findings() hands out this live list, so
         * adding through it changes the block.
         */
        private final List<Finding> findings = new ArrayList<>();

        public PluginBlock(String name, String version, String skipReason) {
            this.name = name;
            this.version = version;
            this.skipReason = skipReason;
        }

        /**
         * A null reason here would make the block count as scanned, since only a non-null
         * skipReason marks it skipped.
         */
        public static PluginBlock skipped(String jarName, String reason) {
            return new PluginBlock(jarName, null, reason);
        }

        public void add(Finding f) { findings.add(f); }

        public void addAll(List<Finding> fs) { findings.addAll(fs); }

        public List<Finding> findings() { return findings; }
    }

    /**
     * @param scopeLine   范围说明行（完整可读文本）
     * @param serverInfo  环境说明
     * @param colored     是否带 § 颜色码
     */
    public static List<String> build(List<PluginBlock> blocks, String scopeLine, String serverInfo, boolean colored) {
        int scanned = 0, skipped = 0, compared = 0, ignoredFiles = 0;
        int error = 0, warn = 0, info = 0;
        for (PluginBlock b : blocks) {
            // A skipped block adds nothing to the file or severity totals, even if it holds
            // counters or findings.
            if (b.skipReason != null) { skipped++; continue; }
            scanned++;
            compared += b.comparedFiles;
            ignoredFiles += b.ignoredFiles;
            for (Finding f : b.findings()) {
                switch (f.severity) {
                    case ERROR -> error++;
                    case WARN -> warn++;
                    case INFO -> info++;
                }
            }
        }
        // h prefixes the header, s the summary lines, and r the skipped lines and footer; all
        // three are empty when colored is false, so the text is otherwise identical.
        String h = colored ? "§6" : "";
        String s = colored ? "§e" : "";
        String r = colored ? "§7" : "";

        // Uses the JVM's default time zone, truncated to whole seconds by the pattern.
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        List<String> out = new ArrayList<>();
        out.add(h + "======== ConfigDoctor 配置体检报告 ========");
        out.add(s + "时间: " + time + " | 环境: " + serverInfo);
        out.add(s + scopeLine);
        // For example, with two scanned blocks whose comparedFiles are 4 and 2 and one skipped
        // block, this reads "已扫描 2 个插件 · 对比 6 份配置文件 ... · 跳过 1"; the ignored clause and skip
        // clause appear only when their counts are above zero.
        out.add(s + "已扫描 " + scanned + " 个插件 · 对比 " + compared + " 份配置文件"
                + (ignoredFiles > 0 ? "（另有 " + ignoredFiles + " 份按 ignore-files 跳过）" : "")
                + " · 失效 " + error + " · 疑似 " + warn + " · 提示 " + info
                + (skipped > 0 ? " · 跳过 " + skipped : ""));
        out.add("");

        for (PluginBlock b : blocks) {
            // Each block yields exactly one of three forms: a skipped line, a no-findings line, or
            // a title line followed by one indented line per finding.
            if (b.skipReason != null) { out.add(r + "× [" + b.name + "] 已跳过 — " + b.skipReason); continue; }
            // For example, "[Foo v1.2]", or just "[Foo]" when the version is null.
            String title = "[" + b.name + (b.version == null ? "" : " v" + b.version) + "]";
            if (b.findings().isEmpty()) { out.add((colored ? "§a" : "") + "√ " + title + " 无发现"); continue; }
            out.add((colored ? "§b" : "") + "! " + title);
            for (Finding f : b.findings()) {
                // The colour is chosen per finding from its own severity, not per block.
                String cc = colored ? colorOf(f.severity) : "";
                out.add(cc + "  " + f.toString());
            }
        }
        out.add("");
        out.add(r + "==== 结束 · 失效与疑似项修复后请重启服务器或 reload 对应插件 ====");
        return out;
    }

    /**
     * A switch expression with no default, so adding a Severity constant stops this from compiling
     * until it is mapped.
     */
    private static String colorOf(Finding.Severity severity) {
        return switch (severity) {
            case ERROR -> "§c";
            case WARN -> "§e";
            case INFO -> "§7";
        };
    }
}
