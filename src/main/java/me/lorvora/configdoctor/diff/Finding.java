/*
 * Holds one immutable scan result, with its kind, severity, file, optional key path and detail
 * text, and renders it as a tagged one-line string.
 */
package me.lorvora.configdoctor.diff;

/** 一条扫描发现 */
public final class Finding {
    public enum Kind { TYPE_MISMATCH, ORPHANED, MISSING, PARSE_ERROR, DUPLICATE_KEY, LOOSE_SYNTAX }
    public enum Severity { ERROR, WARN, INFO }

    public final Kind kind;
    public final Severity severity;
    public final String file;
    public final String path;
    public final String detail;

    public Finding(Kind kind, Severity severity, String file, String path, String detail) {
        this.kind = kind;
        this.severity = severity;
        this.file = file;
        this.path = path;
        this.detail = detail;
    }

    public String tag() {
        return switch (kind) {
            case PARSE_ERROR -> "语法错误";
            case TYPE_MISMATCH -> "失效";
            case ORPHANED -> "疑似";
            case MISSING -> "提示";
            case DUPLICATE_KEY -> "重复键";
            case LOOSE_SYNTAX -> "非严格";
        };
    }

    @Override
    public String toString() {
        // A null or empty path leaves only the file, giving [语法错误] config.yml — detail instead of
        // config.yml · a.b.
        String loc = (path == null || path.isEmpty()) ? file : file + " · " + path;
        return "[" + tag() + "] " + loc + " — " + detail;
    }
}
