/*
 * Exercises YamlDiff.compare and its helpers on YAML parsed by YamlLoader and nested by
 * dottedToNested, reducing each Finding to its tag and path so whole result lists, in order, can
 * be compared.
 */
package me.lorvora.configdoctor.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.lorvora.configdoctor.scan.YamlLoader;
import org.junit.jupiter.api.Test;

/** YamlDiff 的对比规则。 */
class YamlDiffTest {

    private static Map<String, Object> yaml(String text) {
        return YamlDiff.dottedToNested(YamlLoader.parse(text).map());
    }

    /** 每条发现写成 "标签 路径"。 */
    private static List<String> compare(String defaults, String user, String file, List<String> ignores,
                                        boolean showMissing, boolean localeLenient) {
        List<String> out = new ArrayList<>();
        for (Finding f : YamlDiff.compare(yaml(defaults), yaml(user), file, ignores, showMissing, localeLenient)) {
            out.add(f.tag() + " " + f.path);
        }
        return out;
    }

    @Test
    void typeTableFollowsBukkitGetters() {
        // Only flag, text, list, sec and n2 fail: num and ratio swap int and decimal, which any
        // Number allows; t2 and t3 put scalars under text defaults; nul and other have a null or
        // date default, which is never checked; config.yml is not a locale file, so the lenient
        // flag has no effect.
        String defaults = "flag: true\nnum: 1\nratio: 0.5\ntext: hi\nlist: [a]\nsec: {a: 1}\nnul: ~\nother: 2024-01-01\n"
                + "t2: hi\nt3: hi\nn2: 1\n";
        String user = "flag: 'true'\nnum: 2.5\nratio: 3\ntext: [x]\nlist: x\nsec: 1\nnul: [1]\nother: [x]\n"
                + "t2: 5\nt3: false\nn2: '1'\n";
        assertEquals(List.of("失效 flag", "失效 text", "失效 list", "失效 sec", "失效 n2"),
                compare(defaults, user, "config.yml", List.of(), false, true));
        // A section against a list is reported once at a, not for b.
        assertEquals(List.of("失效 a"), compare("a: {b: 1}\n", "a: [1]\n", "config.yml", List.of(), false, true));
    }

    @Test
    void orphanedAndMissingAreReportedAtTheHighestPath() {
        String defaults = "keep: 1\ngone: {a: 1, b: 2}\nsec: {x: 1}\n";
        String user = "keep: 1\nsec: {x: 1, extra: {deep: 1}}\nnew: {a: 1}\n";
        // extra is reported at sec.extra without going into deep, and missing gone appears only
        // with showMissing, before the orphans because defaults are walked first.
        assertEquals(List.of("疑似 sec.extra", "疑似 new"), compare(defaults, user, "config.yml", List.of(), false, false));
        assertEquals(List.of("提示 gone", "疑似 sec.extra", "疑似 new"),
                compare(defaults, user, "config.yml", List.of(), true, false));
    }

    @Test
    void ignoreGlobsSkipAPathAndEverythingBelowIt() {
        String defaults = "dynmap: {a: 1}\nw: {markers: {b: 1}, c: 1}\n";
        String user = "dynmap: {a: x, z: 1}\nw: {markers: {b: x, y: 1}, c: x}\n";
        assertEquals(List.of("失效 dynmap.a", "疑似 dynmap.z", "失效 w.markers.b", "疑似 w.markers.y", "失效 w.c"),
                compare(defaults, user, "config.yml", List.of(), false, false));
        // dynmap.* also covers dynmap itself and *.markers.* covers w.markers, leaving only w.c.
        assertEquals(List.of("失效 w.c"), compare(defaults, user, "config.yml", List.of("dynmap.*", "*.markers.*"), false, false));
        // A plain glob like dynmap drops the whole section, since an ignored path is never
        // descended into.
        assertEquals(List.of("失效 w.markers.b", "疑似 w.markers.y"),
                compare(defaults, user, "config.yml", List.of("dynmap", "w.c"), false, false));
    }

    @Test
    void localeFilesAreLenientOnlyWhenAskedAndOnlyForLocaleFiles() {
        String defaults = "hello: hi\nlines: [a, b]\ncount: 1\n";
        String user = "hello: [h, i]\nlines: ab\ncount: x\nextra: 1\n";
        List<String> strict = List.of("失效 hello", "失效 lines", "失效 count", "疑似 extra");
        // Each of these names counts as a locale file; leniency then hides the text/list swaps and
        // extra but still reports the number default.
        for (String file : List.of("lang/fr.yml", "locale.yml", "messages.yml", "i18n/x.yml", "en_US.yml", "zh_cn.yml")) {
            assertEquals(List.of("失效 count"), compare(defaults, user, file, List.of(), false, true), file);
            assertEquals(strict, compare(defaults, user, file, List.of(), false, false), file);
        }
        assertEquals(strict, compare(defaults, user, "config.yml", List.of(), false, true));
    }

    @Test
    void dottedKeysNestAndMergeWithSections() {
        Map<String, Object> nested = yaml("a.b.c: 1\na: {b: {d: 2}, e: 3}\nx.y: [1, 2]\n");
        assertEquals("{a={b={c=1, d=2}, e=3}, x={y=[1, 2]}}", nested.toString());
        assertEquals("{a.b.c=1, a.b.d=2, a.e=3, x.y=[1, 2]}", YamlDiff.flattenAll(nested).toString());
        // Dotted user keys land in the same section as the nested defaults, so nothing differs
        // even with showMissing on.
        assertEquals(List.of(), compare("db: {host: a, port: 1}\n", "db.host: b\ndb.port: 2\n", "config.yml", List.of(), true, false));
    }

    @Test
    void globsMatchTheWholeText() {
        assertTrue(YamlDiff.matchesAny("lang/en_US.yml", List.of("lang/*")));
        assertTrue(YamlDiff.matchesAny("a.b.c", List.of("x", "a.?.c")));
        assertTrue(YamlDiff.matchesAny("a+b(c)", List.of("a+b(c)")));
        // Globs match the whole text, dots are literal and ? stands for exactly one character.
        assertFalse(YamlDiff.matchesAny("lang/en_US.yml", List.of("lang")));
        assertFalse(YamlDiff.matchesAny("axc", List.of("a.c")));
        assertFalse(YamlDiff.matchesAny("ab", List.of("a?b")));
        assertFalse(YamlDiff.matchesAny("anything", List.of()));
    }
}
