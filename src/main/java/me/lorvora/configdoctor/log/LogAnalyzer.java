/*
 * Turns log lines into error events, counts their root-cause exception classes and renders a
 * plain-text report. analyze makes one pass: parseLine decides whether a line starts a log record,
 * an ERROR or FATAL record opens an event, and the following lines feed that event until a blank
 * line or another record closes it through finish. finish picks the root exception, which
 * topPatterns groups and explain maps to a fixed hint. buildReport combines both over a finished
 * Analysis, and nothing is kept between calls.
 */
package me.lorvora.configdoctor.log;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日志错误分析器。
 *
 * 把日志按"错误事件"分组：一条活动日志行（ERROR/FATAL）作事件首行，
 * 其后的 Caused by 与常规 at 栈帧归属于该事件，空行或下一条活动日志结束事件。
 *
 * 可识别两类格式：
 *  - 服务端文件：[HH:mm:ss] [线程/LEVEL]: 消息
 *  - 控制台捕获：[HH:mm:ss LEVEL]: 消息
 */
public final class LogAnalyzer {

    private LogAnalyzer() {}

    /**
     * time and firstLine come from the opening record; rootClass and rootMessage are null when no
     * text in the event looks like an exception name.
     */
    public record ErrorEvent(
            String time,
            String firstLine,
            List<String> causedBy,
            List<String> stackTop, // 保留前 STACK_KEEP 帧
            String rootClass,      // 末尾异常类，如 java.sql.SQLException
            String rootMessage
    ) {}

    public record PatternCount(String className, int count, String explain) {}

    public record Analysis(
            int totalLines,
            List<ErrorEvent> events,
            /** 命中了 ERROR/FATAL 关键字却无法归类的行样本（<=5 条），提示格式需要适配 */
            List<String> unrecognizedFormats
    ) {}

    // 文件格式：[18:05:06] [Server thread/ERROR]: message
    private static final Pattern FILE_LINE =
            Pattern.compile("\\[([^\\]]+)\\] \\[[^\\]]*/(ERROR|WARN|INFO|FATAL)\\]: ?(.*)");
    // 控制台捕获格式：[18:05:06 ERROR]: message
    private static final Pattern CONSOLE_LINE =
            Pattern.compile("\\[([^\\]]+) (ERROR|WARN|INFO|FATAL)\\]: ?(.*)");
    // 异常名：可带包名前缀、以 Exception/Error 结尾的类名，冒号后为可选消息
    private static final Pattern THROWABLE =
            Pattern.compile("([A-Za-z_$][A-Za-z0-9_$]*(?:\\.[A-Za-z0-9_$]+)*(?:Exception|Error))(?::\\s*(.*))?");

    /**
     * Only the first four 'at' frames of an event are stored; later frames are dropped, not
     * counted.
     */
    private static final int STACK_KEEP = 4;

    public static Analysis analyze(List<String> lines) {
        List<ErrorEvent> out = new ArrayList<>();
        List<String> unknown = new ArrayList<>();

        // open marks an unfinished event whose parts live in time, first, caused and stack until
        // finish turns them into a record.
        boolean open = false;
        String time = null, first = null;
        List<String> caused = new ArrayList<>();
        List<String> stack = new ArrayList<>();

        for (String raw : lines) {
            // A line counts as a record only if the whole line matches one of the two formats, so
            // indented or prefixed lines are treated as continuations.
            String[] parsed = parseLine(raw);
            if (parsed != null) {
                String level = parsed[1];
                if (level.equals("ERROR") || level.equals("FATAL")) {
                    // A new error closes the previous event first, so back-to-back errors each
                    // become their own event.
                    if (open) out.add(finish(time, first, caused, stack));
                    time = parsed[0];
                    first = parsed[2].strip();
                    caused = new ArrayList<>();
                    stack = new ArrayList<>();
                    open = true;
                } else {
                    // WARN/INFO 等非错误级活动日志 —— 结束当前事件
                    if (open) {
                        out.add(finish(time, first, caused, stack));
                        open = false;
                    }
                }
                continue;
            }

            // Outside an event, lines that carry an ERROR marker but did not parse are kept as up
            // to five samples, and everything else is ignored.
            if (!open) {
                // 非活动行：可能是区块标题，也可能是改了格式的错误行
                if (unknown.size() < 5 && (raw.contains("/ERROR]:") || raw.contains(" ERROR]: "))) {
                    unknown.add(raw.strip());
                }
                continue;
            }

            String t = raw.strip();
            // The checks run in order: a blank line ends the event, 'Caused by:' lines are stored
            // without that prefix, 'at ' lines fill the stack, '... ' lines are skipped, and any
            // other text is appended to the message while it is under 400 characters, so one
            // addition can take it past 400.
            if (t.isEmpty()) {
                out.add(finish(time, first, caused, stack));
                open = false;
            } else if (t.startsWith("Caused by:")) {
                caused.add(t.substring("Caused by:".length()).strip());
            } else if (t.startsWith("at ")) {
                if (stack.size() < STACK_KEEP) stack.add(t);
            } else if (t.startsWith("... ")) {
                // "... 12 more" 省略行跳过
            } else if (first.length() < 400) {
                // 首行消息可能跨行，拼入少量内容
                first = first + " " + t;
            }
        }
        // Closes an event still open at the end of input, as happens when the log ends without a
        // blank line.
        if (open) out.add(finish(time, first, caused, stack));

        return new Analysis(lines.size(), List.copyOf(out), List.copyOf(unknown));
    }

    /**
     * Returns {time, level, message} from the first format that matches, or null; the file format
     * is tried first, so [18:05:06] [Server thread/ERROR]: boom gives 18:05:06, ERROR and boom.
     */
    private static String[] parseLine(String raw) {
        Matcher m = FILE_LINE.matcher(raw);
        if (m.matches()) return new String[]{m.group(1), m.group(2), m.group(3)};
        m = CONSOLE_LINE.matcher(raw);
        if (m.matches()) return new String[]{m.group(1), m.group(2), m.group(3)};
        return null;
    }

    private static ErrorEvent finish(String time, String first, List<String> caused, List<String> stack) {
        // 根因：优先取 Caused by 里最后一个异常，否则尝试从首行提取
        String rootClass = null, rootMsg = null;
        // Each match overwrites the last, so the final matching Caused by line wins;
        // java.sql.SQLException: database is locked gives class java.sql.SQLException and message
        // database is locked.
        for (String c : caused) {
            Matcher m = THROWABLE.matcher(c);
            if (m.find()) {
                rootClass = m.group(1);
                rootMsg = m.group(2);
            }
        }
        // The first line is searched only when no Caused by line matches; text with no word ending
        // in Exception or Error leaves both values null.
        if (rootClass == null) {
            Matcher m = THROWABLE.matcher(first);
            if (m.find()) {
                rootClass = m.group(1);
                rootMsg = m.group(2);
            }
        }
        return new ErrorEvent(time, first, List.copyOf(caused), List.copyOf(stack), rootClass, rootMsg);
    }

    /** 统计每类根因异常出现次数，并给出通用解释。 */
    public static List<PatternCount> topPatterns(Analysis a, int limit) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, String> expl = new HashMap<>();
        for (ErrorEvent e : a.events()) {
            String key = e.rootClass() == null ? "(未识别异常)" : e.rootClass();
            counts.merge(key, 1, Integer::sum);
            // The explanation comes from the first event seen for each class, since explain also
            // depends on that event's message.
            expl.putIfAbsent(key, explain(e.rootClass(), e.rootMessage()));
        }
        List<PatternCount> out = new ArrayList<>();
        // Sorting by count descending is stable on this ordered stream, so ties keep first-seen
        // order, and limit caps the number of rows.
        counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(limit)
                .forEach(en -> out.add(new PatternCount(en.getKey(), en.getValue(), expl.get(en.getKey()))));
        return out;
    }

    /** 针对常见异常给出通用语的人话解释，未知时退化为引导性提示。 */
    public static String explain(String rootClass, String rootMessage) {
        // Nulls become empty strings so the checks below need no null guards. Checks run top-down
        // and the first hit wins, so message tests outrank later class tests: a
        // NullPointerException whose message mentions sql gets the database hint.
        String cls = rootClass == null ? "" : rootClass;
        String msg = rootMessage == null ? "" : rootMessage;
        String lowMsg = msg.toLowerCase(Locale.ROOT);

        // SQLite 锁
        if (lowMsg.contains("database is locked") || lowMsg.contains("table is locked"))
            return "数据库被锁：通常是 SQLite 被多个线程同时写入导致，可改用 MySQL 或限制该插件的并发写入";
        // 类型转换
        if (cls.endsWith("ClassCastException"))
            return "类型强转失败：代码把一种类型的对象当成另一种使用。常见原因是配置值类型与读取方式不符"
                 + "（如数字被写成带引号的字符串），或插件与前置/服务端的 API 版本不匹配，结合堆栈第一行定位发起插件";
        // 方法缺失
        if (cls.endsWith("NoSuchMethodError") || cls.endsWith("NoSuchFieldError"))
            return "方法或字段缺失：插件调用的成员在当前服务端/前置中不存在，几乎都是版本不匹配——对照堆栈升级或降级相关插件与前置";
        // 类缺失
        if (cls.endsWith("NoClassDefFoundError") || cls.endsWith("ClassNotFoundException"))
            return "类缺失：运行时找不到某个类。常见于缺少前置插件、前置版本过旧，或插件自身没有打包好依赖";
        // YAML 解析
        if (cls.endsWith("InvalidConfigurationException"))
            return "配置文件解析失败：YAML 语法错误（缩进、引号、冒号），按消息中提示的文件与行号修复后重启";
        // SQL 泛用
        if (cls.contains("SQLException") || cls.contains("jdbc") || lowMsg.contains("sql"))
            return "数据库操作失败：检查连接配置、数据库是否可达、表结构是否匹配该插件当前版本";
        // NPE
        if (cls.endsWith("NullPointerException"))
            return "空指针：代码访问了未初始化或已失效的对象。若可稳定复现，记录触发操作与涉及插件后反馈作者";
        // 异步主线程
        if (lowMsg.contains("async") || lowMsg.contains("asynchronous"))
            return "异步线程违规：插件在异步线程里直接访问了世界/实体数据，新版 Paper 与 Folia 强制约束，需要插件作者改用调度器";
        // 内存
        if (cls.endsWith("OutOfMemoryError"))
            return "内存耗尽：堆内存不足或存在泄漏。先尝试增大 -Xmx，再用 spark 分析泄漏点";
        // 栈溢出
        if (cls.endsWith("StackOverflowError"))
            return "栈溢出：一般是无限递归或事件互相触发形成的死循环，查堆栈里的重复段定位插件";
        // IO/网络
        if (cls.endsWith("IOException") || lowMsg.contains("connection refused") || lowMsg.contains("unknownhost"))
            return "输入输出/网络失败：检查目标文件权限与磁盘空间，或外部服务（API、数据库、更新源）的连通性";
        // 兜底：按异常类别给引导
        if (cls.isEmpty())
            return "未识别到具体异常类型：结合原始日志中该事件前后的上下文判断";
        // Reached only for a known class that matched none of the rules above.
        return "未命中内置知识库：从堆栈第一行的 at 包名.类名 定位来源插件，再到该插件的反馈渠道提交此堆栈";
    }

    // ====== 报告产出 ======

    public static List<String> buildReport(Analysis a, String logPath, String serverInfo) {
        // The report time is the local clock when the report is built, not a time taken from the
        // log.
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        List<String> out = new ArrayList<>();
        out.add("======== ConfigDoctor 日志错误分析报告 ========");
        out.add("时间: " + time + " | 环境: " + serverInfo);
        out.add("日志: " + logPath + "（" + a.totalLines() + " 行）· 错误事件 " + a.events().size() + " 个");
        out.add("");
        out.add("-- 模式统计 --");
        for (PatternCount pc : topPatterns(a, 10)) {
            out.add("  " + pc.className() + " × " + pc.count() + " — " + pc.explain());
        }
        // This section appears only when analyze kept unparsed lines that look like errors.
        if (!a.unrecognizedFormats().isEmpty()) {
            out.add("");
            out.add("-- 未识别格式的疑似错误行（" + a.unrecognizedFormats().size() + " 条样本）--");
            for (String s : a.unrecognizedFormats()) out.add("  " + s);
        }
        out.add("");
        out.add("-- 事件明细 --");
        int i = 1;
        for (ErrorEvent e : a.events()) {
            // Events are numbered from 1 in log order, each followed by its causes, kept frames
            // and hint, then a blank line.
            out.add("[" + (i++) + "] " + e.time() + " · 根因: "
                    + (e.rootClass() == null ? "(未识别)" : e.rootClass()));
            out.add("    首行: " + e.firstLine());
            for (String c : e.causedBy()) out.add("    Caused by: " + c);
            for (String s : e.stackTop()) out.add("    " + s);
            out.add("    解释: " + explain(e.rootClass(), e.rootMessage()));
            out.add("");
        }
        out.add("==== 结束 · 解释基于常见成因，仅供排查参考 ====");
        return out;
    }
}
