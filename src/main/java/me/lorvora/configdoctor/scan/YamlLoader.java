/*
 * Turns raw YAML text into a Result holding a top-level map with String keys, without throwing on
 * bad YAML. parse first tries strict SnakeYAML. If that fails with a duplicate-key message, it
 * reloads with duplicate keys allowed. Any other failure triggers a line-by-line repair of leading
 * tabs and unquoted flow-style values, followed by one more load. Whatever still fails comes back
 * as Result.error. load reads a whole stream as UTF-8 and strips the BOM before calling parse.
 */
package me.lorvora.configdoctor.scan;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

/** 统一YAML加载入口。
 *
 * <p>解析失败不抛异常，而是通过 {@link Result#error} 返回（非null=本文件解析失败），
 * 调方据此记录并跳过该文件。
 *
 * <p>本类只做纯YAML解析。
 */
public final class YamlLoader {

    /** 解析结果的语义层级：区分"原文件本身就没问题"与"被自动修过才能解析"。 */
    public enum Status {
        /** 原文件就是合法YAML，解析成功。 */
        OK,
        /** 存在重复键，已用"后者覆盖前者"宽松解析兜底。 */
        DUPLICATE_KEY,
        /** 原文件不是严格合法的YAML（如散乱YAML），经自动修补后才能解析。 */
        REPAIRED
    }

    /**
     * @param map    已规范化的顶层键值（解析失败给空map）。
     * @param status 语义层级（成功时）或 OK（error!=null 时不可信）。
     * @param note   非null=需告知用户的原因文案（DUPLICATE_KEY/REPAIRED）；OK 与 error 时为 null。
     * @param error  非null=本文件解析失败的原因。
     */
    public record Result(Map<String, Object> map, Status status, String note, String error) {}

    /** Status 与说明文案的组合。 */
    public record Note(Status status, String text) {}

    private YamlLoader() {}

    /** 从整份原始文本解析，容错散乱YAML。 */
    public static Result parse(String text) {
        // Null or whitespace-only input counts as an empty but valid file.
        if (text == null || text.isBlank()) return new Result(new LinkedHashMap<>(), Status.OK, null, null);

        // 先按严格 YAML 解析。
        try {
            // root also throws when the document's root is not a mapping, so that case enters the
            // same fallback path as a syntax error.
            return new Result(root(text, false), Status.OK, null, null);
        } catch (RuntimeException strictFailure) {
            String strictMsg = message(strictFailure);
            // The duplicate-key case is recognised only by the exception's message text, matched
            // case-insensitively.
            if (isDuplicateKey(strictMsg)) {
                try {
                    // 仅允许重复键（后者覆盖前者），其余仍严格。
                    Map<String, Object> m = root(text, true);
                    return new Result(m, Status.DUPLICATE_KEY,
                            "存在重复键 " + duplicateKeyOf(strictMsg)
                                    + "：YAML 中后出现的值会静默覆盖前面的值，实际生效的不是你改的那一处", null);
                } catch (RuntimeException ex) {
                    // Only one fallback is tried: a duplicate-key file that still fails is not
                    // passed on to repair.
                    return error(message(ex));
                }
            }
            // 严格解析失败：修复未加引号的流式标量与行首制表符后再解析一次。
            String repaired = repair(text);
            // If repair changed nothing, the same text would fail again, so the reparse is
            // skipped; the repaired load also allows duplicate keys.
            if (!repaired.equals(text)) {
                try {
                    Map<String, Object> m = root(repaired, true);
                    return new Result(m, Status.REPAIRED,
                            "原文件不是严格 YAML（自动修复了未加引号的占位符或制表符缩进后解析），插件很可能使用自定义解析器，本次对比结果仅供参考", null);
                } catch (RuntimeException ignored) {
                    // 修复后仍解不开 → 落到 error。
                }
            }
            // The reported error is the strict parser's message, not that of the failed repaired
            // attempt.
            return error(strictMsg);
        }
    }

    /** 直接读入 InputStream 按 UTF-8 解析。 */
    public static Result load(InputStream in) throws IOException {
        // Malformed UTF-8 bytes become replacement characters instead of raising an error.
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // 去掉 UTF-8 BOM，否则它会作为首字符粘在首个键前。
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') text = text.substring(1);
        return parse(text);
    }

    private static Result error(String msg) {
        // An error Result carries an empty map and a meaningless OK status, so callers must check
        // error first.
        return new Result(new LinkedHashMap<>(), Status.OK, null, msg);
    }

    private static Map<String, Object> root(String text, boolean allowDuplicateKeys) {
        LoaderOptions options = new LoaderOptions();
        options.setAllowDuplicateKeys(allowDuplicateKeys);
        return normalize(new Yaml(options).load(text));
    }

    private static Map<String, Object> normalize(Object o) {
        if (o == null) return new LinkedHashMap<>();
        // A scalar or list at the root is rejected here; an empty document loads as null and
        // becomes an empty map above.
        if (!(o instanceof Map<?, ?> m)) {
            throw new IllegalArgumentException("YAML 根节点不是映射表（实际是 " + o.getClass().getSimpleName() + "）");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            Object v = e.getValue();
            // Keys are turned into text with String.valueOf, so an integer key 1 becomes "1".
            // Nested maps are rebuilt recursively, but maps inside lists keep their original
            // types.
            out.put(String.valueOf(e.getKey()), v instanceof Map ? normalize(v) : v);
        }
        return out;
    }

    private static boolean isDuplicateKey(String msg) {
        return msg != null && msg.toLowerCase(Locale.ROOT).contains("duplicate key");
    }

    /** 从 "Duplicate key XXX at line ..." 里取出重复键的展示片段。 */
    private static String duplicateKeyOf(String msg) {
        if (msg == null) return "?";
        int i = msg.toLowerCase(Locale.ROOT).indexOf("duplicate key");
        String tail = msg.substring(i + "duplicate key".length()).trim();
        return tail.isEmpty() ? "?" : tail;
    }

    private static String message(RuntimeException ex) {
        String m = ex.getMessage();
        if (m == null || m.isBlank()) return ex.getClass().getSimpleName();
        // Line breaks are flattened so the message fits on one report line.
        return m.replace("\r", " ").replace("\n", " ").trim();
    }

    /**
     * YAML容错预处理：把不是合法YAML的文本逐行修为合法YAML后再交给 SnakeYAML。分两类：
     * <ol>
     *   <li><b>未加引号的流式标量</b>：如 "bankcurrency: { &amp;aPLAYER }{CHATCOLOR}..."，
     *       在严格 SnakeYAML 下无法解析，给整个值两端补上双引号，当作字符串。</li>
     *   <li><b>制表符缩进</b>：严格YAML不接受tab当缩进，行首把tab折成空格。</li>
     * </ol>
     * 都是逐行规则，不跨行。修复后仍解不开的照样作为解析失败返回。
     */
    private static String repair(String text) {
        // The -1 limit keeps trailing empty strings, so a final newline survives the rejoin below.
        String[] lines = text.split("\n", -1);
        StringBuilder sb = new StringBuilder(text.length() + 64);
        boolean changed = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String fixed = expandLeadingTabs(line);
            fixed = quoteLoosePlaceholder(fixed);
            if (!fixed.equals(line)) changed = true;
            sb.append(fixed);
            if (i < lines.length - 1) sb.append('\n');
        }
        // 若一行都没改，返回原文。
        return changed ? sb.toString() : text;
    }

    /** 行首连续的每个tab折成两个空格。非行首的tab原样保留。 */
    private static String expandLeadingTabs(String line) {
        // For example, "\t\tkey: v" becomes four spaces followed by "key: v".
        int n = 0;
        while (n < line.length() && line.charAt(n) == '\t') n++;
        if (n == 0) return line;
        return "  ".repeat(n) + line.substring(n);
    }

    /**
     * 未加引号的流式标量值→补双引号。只在 "key: " 之后、值以 '{' 或 '[' 开头、
     * 本行含对应的闭合符但值不以它结尾时触发（如 "{ a }{ b }x"）。
     * 已加引号或普通标量（不以 '{' '[' 开头）一律不动。
     */
    private static String quoteLoosePlaceholder(String line) {
        // 以 " #" 分出行尾注释，只处理注释前的部分。
        int comment = line.indexOf(" #");
        String body = comment < 0 ? line : line.substring(0, comment);
        String tail = comment < 0 ? "" : line.substring(comment);

        // Lines with no ": ", such as list items or a bare "key:", are left unchanged.
        int colon = body.indexOf(": ");
        if (colon < 0) return line;
        // head keeps the indentation and key exactly as written; the spacing around the value is
        // dropped by the trim.
        String head = body.substring(0, colon + 2);
        String value = body.substring(colon + 2).trim();
        if (value.isEmpty()) return line;
        char first = value.charAt(0);
        if (first != '{' && first != '[') return line; // 已加引号(' ")或普通标量 → 不动
        // For example, "x: [a] b # c" has a value "[a] b" that contains ']' but does not end with
        // it, so it becomes "x: \"[a] b\" # c".
        char closer = first == '{' ? '}' : ']';
        // 本行已闭合（有开有合且以合结尾）→ 不动。
        if (value.indexOf(closer) >= 0 && value.endsWith(String.valueOf(closer))) return line;
        // 有开无合 → 跨行流式，本行无法整体定界，不动（避免补错）。
        if (value.indexOf(closer) < 0) return line;
        // Backslashes and inner double quotes are escaped, e.g. "msg: { a }{ b }x" becomes "msg: \"{ a }{ b }x\"".
        return head + "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" + tail;
    }
}
