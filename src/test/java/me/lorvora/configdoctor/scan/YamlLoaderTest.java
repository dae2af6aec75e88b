/*
 * Checks what YamlLoader.parse and load return for small YAML texts: the Status, the parsed map in
 * its key order, and whether a note or an error is set.
 */
package me.lorvora.configdoctor.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** 严格解析、重复键与自动修复。 */
class YamlLoaderTest {

    @Test
    void duplicateKeysLetTheLaterValueWin() {
        YamlLoader.Result r = YamlLoader.parse("a: 1\nb: 2\na: 3\n");
        assertEquals(YamlLoader.Status.DUPLICATE_KEY, r.status());
        // The later a wins and is placed after b, where its last occurrence stands.
        assertEquals("{b=2, a=3}", r.map().toString());
        assertTrue(r.note().startsWith("存在重复键 a"), r.note());
        assertNull(r.error());
    }

    @Test
    void unquotedPlaceholdersAndTabIndentsAreRepaired() {
        // The { a }{ b } value, the trailing comment and the tab indent all need repair; after it
        // the comment is gone and sec is a nested map.
        YamlLoader.Result r = YamlLoader.parse("msg: { a }{ b }x # note\nsec:\n\tkey: \"q\"\n");
        assertEquals(YamlLoader.Status.REPAIRED, r.status());
        assertEquals("{msg={ a }{ b }x, sec={key=q}}", r.map().toString());
        assertNotNull(r.note());
    }

    @Test
    void aRootThatIsNotAMappingOrCannotBeRepairedIsAnError() throws Exception {
        assertTrue(YamlLoader.parse("- a\n- b\n").error().contains("YAML 根节点不是映射表（实际是 ArrayList）"));
        assertNotNull(YamlLoader.parse("a: [1\nb: 2\n").error());
        // The leading byte order mark is skipped, so the key reads as a.
        YamlLoader.Result ok = YamlLoader.load(new ByteArrayInputStream("\uFEFFa: 1\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("{a=1}", ok.map().toString());
        assertEquals(YamlLoader.Status.OK, YamlLoader.parse("# only a comment\n").status());
    }
}
