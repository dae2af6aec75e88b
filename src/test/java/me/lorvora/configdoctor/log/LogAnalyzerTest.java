/*
 * Runs LogAnalyzer.analyze over fixed console lines and checks how they split into error events,
 * what each event keeps as its first line, frames and root exception, which lines are set aside as
 * an unrecognised format, and how topPatterns ranks the root causes with their explanations.
 */
package me.lorvora.configdoctor.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/** 日志分组、根因与未识别格式样本。 */
class LogAnalyzerTest {

    @Test
    void eventsEndAtTheNextLogLineOrABlankLineAndKeepFourFrames() {
        LogAnalyzer.Analysis a = LogAnalyzer.analyze(List.of(
                "[10:00:00 ERROR]: first part",
                "second part",
                "java.lang.IllegalStateException: top",
                "\tat a.A(A.java:1)", "\tat b.B(B.java:2)", "\tat c.C(C.java:3)", "\tat d.D(D.java:4)", "\tat e.E(E.java:5)",
                "Caused by: java.io.IOException: disk",
                "Caused by: java.lang.ClassCastException: class X cannot be cast",
                "",
                "\tat stray.Frame(S.java:1)",
                "[10:00:01] [Server thread/FATAL]: java.lang.OutOfMemoryError: Java heap space",
                "[10:00:02] [Server thread/WARN]: closes it",
                "2024-01-01 10:00:03 [main/ERROR]: odd format",
                "[10:00:04] [Server thread/ERROR]: no throwable here"));
        // Three events come out: the first ERROR block, ended by the blank line so the stray frame
        // after it is dropped; the FATAL line, ended by the WARN line; and the last ERROR line.
        // The dated line starts none.
        assertEquals(3, a.events().size());
        LogAnalyzer.ErrorEvent first = a.events().get(0);
        assertEquals("first part second part java.lang.IllegalStateException: top", first.firstLine());
        // Five frames follow the exception, but only the first four are kept, each without its
        // leading tab.
        assertEquals(List.of("at a.A(A.java:1)", "at b.B(B.java:2)", "at c.C(C.java:3)", "at d.D(D.java:4)"), first.stackTop());
        // The root is taken from the last Caused by line, split into class and message.
        assertEquals("java.lang.ClassCastException", first.rootClass());
        assertEquals("class X cannot be cast", first.rootMessage());
        assertEquals("java.lang.OutOfMemoryError", a.events().get(1).rootClass());
        assertNull(a.events().get(2).rootClass());
        assertEquals(List.of("2024-01-01 10:00:03 [main/ERROR]: odd format"), a.unrecognizedFormats());

        List<LogAnalyzer.PatternCount> top = LogAnalyzer.topPatterns(a, 5);
        assertEquals(List.of("java.lang.ClassCastException", "java.lang.OutOfMemoryError", "(未识别异常)"),
                top.stream().map(LogAnalyzer.PatternCount::className).toList());
        assertEquals("未识别到具体异常类型：结合原始日志中该事件前后的上下文判断", top.get(2).explain());
    }

    @Test
    void theMostFrequentRootCauseComesFirst() {
        LogAnalyzer.Analysis a = LogAnalyzer.analyze(List.of(
                "[1 ERROR]: java.lang.NullPointerException", "[2 ERROR]: x", "Caused by: java.sql.SQLException: gone",
                "[3 ERROR]: java.sql.SQLException: again"));
        // SQLException is the root of the second event through its Caused by line and of the third
        // on the header line itself, so it counts 2 against 1 and alone survives the limit of 1.
        List<LogAnalyzer.PatternCount> top = LogAnalyzer.topPatterns(a, 1);
        assertEquals(List.of(new LogAnalyzer.PatternCount("java.sql.SQLException", 2,
                "数据库操作失败：检查连接配置、数据库是否可达、表结构是否匹配该插件当前版本")), top);
    }
}
