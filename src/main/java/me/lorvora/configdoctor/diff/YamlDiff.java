/*
 * Compares a plugin's default configuration with a user's, both as nested maps, and turns each
 * difference into a Finding. dottedToNested first folds dotted keys into sections so both sides
 * share one shape. compare then walks the defaults recursively, reporting missing keys, values
 * whose type cannot stand in for the default's, and user keys the defaults lack. matchesAny is the
 * glob test behind the ignore lists, and no state is kept between calls.
 */
package me.lorvora.configdoctor.diff;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import me.lorvora.configdoctor.backup.BackupManager;

/**
 * 按键路径对比 jar 内默认配置与用户配置。
 *
 * <p>类型判断模仿 Bukkit 配置 API 的取值方式：读不出默认类型的值，插件会退回默认值。
 */
public final class YamlDiff {
    private YamlDiff() {}

    /** 文件名本身是语言代码，如 en_US.yml、zh_cn.yml。 */
    private static final Pattern LOCALE_NAME = Pattern.compile("[a-z]{2,3}[_-][a-z]{2,4}\\.ya?ml");

    /** 整段文本是否匹配任一通配：* 任意长度（含 . 与 /），? 单个字符，其余按字面。 */
    public static boolean matchesAny(String text, List<String> globs) {
        // Each literal character is quoted, so in a.?.c the dots match only dots and ? matches one
        // character: it matches a.b.c but not axc.
        for (String glob : globs) {
            StringBuilder regex = new StringBuilder();
            for (char c : glob.toCharArray()) {
                if (c == '*') regex.append(".*");
                else if (c == '?') regex.append('.');
                else regex.append(Pattern.quote(String.valueOf(c)));
            }
            // matches() demands the whole text, so lang does not match lang/en_US.yml; an empty
            // glob list returns false.
            if (Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches()) return true;
        }
        return false;
    }

    /** Bukkit 把 "a.b: 1" 读作 a 节下的 b 键：各层带点的键拆成嵌套节，与同名节按序合并。 */
    public static Map<String, Object> dottedToNested(Map<String, Object> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String[] keys = e.getKey().split("\\.", -1);
            Map<String, Object> section = out;
            for (int i = 0; i < keys.length - 1; i++) {
                // A scalar already stored under an intermediate key is replaced by a fresh
                // section, so a: 1 followed by a.b: 2 ends as a={b=2}.
                if (!(section.get(keys[i]) instanceof Map)) section.put(keys[i], new LinkedHashMap<String, Object>());
                section = asSection(section.get(keys[i]));
            }
            // For a.b.c: 1 followed by a: {b: {d: 2}, e: 3}, the result is {a={b={c=1, d=2},
            // e=3}}.
            merge(section, keys[keys.length - 1],
                    e.getValue() instanceof Map ? dottedToNested(asSection(e.getValue())) : e.getValue());
        }
        return out;
    }

    /** 两个节逐层合并，其余情况后者覆盖前者。 */
    private static void merge(Map<String, Object> section, String key, Object value) {
        // Only two sections merge entry by entry; otherwise the later value replaces the earlier
        // one, whatever its type.
        if (value instanceof Map && section.get(key) instanceof Map) {
            Map<String, Object> into = asSection(section.get(key));
            for (Map.Entry<String, Object> e : asSection(value).entrySet()) merge(into, e.getKey(), e.getValue());
        } else {
            section.put(key, value);
        }
    }

    /** 各层非节取值的点分路径 → 值（列表整体算一个值），按序。 */
    public static Map<String, Object> flattenAll(Map<String, Object> nested) {
        Map<String, Object> out = new LinkedHashMap<>();
        flatten(nested, "", out);
        return out;
    }

    private static void flatten(Map<String, Object> section, String prefix, Map<String, Object> out) {
        for (Map.Entry<String, Object> e : section.entrySet()) {
            String path = prefix + e.getKey();
            if (e.getValue() instanceof Map) flatten(asSection(e.getValue()), path + ".", out);
            else out.put(path, e.getValue());
        }
    }

    /**
     * 逐键对比一份配置文件。
     *
     * @param ignores       键通配，命中的路径连同其下所有键都不报
     * @param showMissing   是否报告用户缺少、正在用默认值的键
     * @param localeLenient 语言文件里不报多出的键，文本与列表互通
     */
    public static List<Finding> compare(Map<String, Object> defaults, Map<String, Object> user, String file,
                                        List<String> ignores, boolean showMissing, boolean localeLenient) {
        List<Finding> out = new ArrayList<>();
        // Leniency needs both the option and a file that isLocaleFile accepts; for config.yml the
        // flag has no effect.
        boolean lenient = localeLenient && isLocaleFile(file);
        walk(defaults, user, "", file, ignores, showMissing, lenient, out);
        return out;
    }

    private static void walk(Map<String, Object> defaults, Map<String, Object> user, String prefix, String file,
                             List<String> ignores, boolean showMissing, boolean lenient, List<Finding> out) {
        for (Map.Entry<String, Object> d : defaults.entrySet()) {
            String path = prefix + d.getKey();
            // Skipping before any other check drops the whole subtree under an ignored path.
            if (ignored(path, ignores)) continue;
            Object def = d.getValue();
            // A missing key is reported once at its highest path, even when it is a whole section,
            // and its children are not visited.
            if (!user.containsKey(d.getKey())) {
                if (showMissing) {
                    out.add(new Finding(Finding.Kind.MISSING, Finding.Severity.INFO, file, path,
                            "你的配置里没有这个键，插件正在使用默认值 " + BackupManager.brief(def)));
                }
                continue;
            }
            Object val = user.get(d.getKey());
            if (def instanceof Map && val instanceof Map) {
                walk(asSection(def), asSection(val), path + ".", file, ignores, showMissing, lenient, out);
            } else if (mismatch(def, val, lenient)) {
                out.add(new Finding(Finding.Kind.TYPE_MISMATCH, Finding.Severity.ERROR, file, path,
                        "类型不符：默认是" + typeName(def) + "，你写的是" + typeName(val)
                                + "，插件读不出这个值，实际生效的是默认值"));
            }
        }
        // User keys absent from the defaults are reported after all default keys of this level, at
        // their highest path and without descending; lenient locale files skip this step.
        if (lenient) return;
        for (String key : user.keySet()) {
            String path = prefix + key;
            if (defaults.containsKey(key) || ignored(path, ignores)) continue;
            out.add(new Finding(Finding.Kind.ORPHANED, Finding.Severity.WARN, file, path,
                    "插件默认配置里没有这个键（可能已改名或移除），插件很可能根本不读取它"));
        }
    }

    /** 命中通配的路径，或其节形式 path + "." 命中（dynmap.* 也盖住 dynmap 整节）。 */
    private static boolean ignored(String path, List<String> ignores) {
        // dynmap.* needs a dot after dynmap, so only the path with a dot appended can match it;
        // likewise w.markers. matches *.markers.*.
        return matchesAny(path, ignores) || matchesAny(path + ".", ignores);
    }

    /** 按 Bukkit 取值方式，用户值读不成默认值的类型即为不符；任一侧为 null 不算。 */
    private static boolean mismatch(Object def, Object val, boolean lenient) {
        // Null on either side is never reported and a section on one side always is; the lenient
        // text/list exchange comes after that, so a section still counts in locale files.
        if (def == null || val == null) return false;
        if (def instanceof Map || val instanceof Map) return true;
        if (lenient && (def instanceof String || def instanceof List) && (val instanceof String || val instanceof List)) {
            return false;
        }
        // Any Number satisfies a Number default (2.5 for 1 passes), a String default rejects only
        // a list, and other default types, such as a date, are never reported.
        if (def instanceof Boolean) return !(val instanceof Boolean);
        if (def instanceof Number) return !(val instanceof Number);
        if (def instanceof String) return val instanceof List;
        if (def instanceof List) return !(val instanceof List);
        return false;
    }

    private static String typeName(Object o) {
        if (o instanceof Map) return "配置节";
        if (o instanceof List) return "列表";
        if (o instanceof Boolean) return "布尔值";
        if (o instanceof Number) return "数字";
        if (o instanceof String) return "文本";
        return o.getClass().getSimpleName();
    }

    /** 路径含 lang/locale/message/i18n，或文件名是语言代码。 */
    private static boolean isLocaleFile(String file) {
        String lower = file.toLowerCase(Locale.ROOT);
        String name = lower.substring(lower.lastIndexOf('/') + 1);
        return lower.contains("lang") || lower.contains("locale") || lower.contains("message") || lower.contains("i18n")
                || LOCALE_NAME.matcher(name).matches();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asSection(Object o) {
        return (Map<String, Object>) o;
    }
}
