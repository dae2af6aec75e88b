/*
 * Runs /cfgdoc scan and report against test plugin jars whose defaults differ from the files on
 * the server. plugins() rebuilds the shared setup before every test: Alpha with a type mismatch,
 * dotted keys, an orphan key and a swapped locale file, and Beta with unparsable YAML plus a
 * default file the server lacks.
 */
package me.lorvora.configdoctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /cfgdoc scan 与 report：两个测试插件 jar 对比服务器上的配置。 */
class ScanTest {

    @TempDir
    Path dir;

    @BeforeEach
    void plugins() throws Exception {
        TestServer.zip(dir.resolve("plugins/Alpha.jar"),
                "plugin.yml", "name: Alpha\nversion: 1.2\nmain: a.Main\n",
                "config.yml", "enabled: true\nmax: 5\ndb:\n  host: localhost\n  port: 3306\n",
                "lang/zh_cn.yml", "welcome: 欢迎\nhelp: [a, b]\n");
        TestServer.zip(dir.resolve("plugins/Beta.jar"),
                "plugin.yml", "name: Beta\nmain: b.Main\n",
                "config.yml", "mode: fast\n",
                "settings.yml", "size: 1\n");
        Files.createDirectories(dir.resolve("plugins/Alpha/lang"));
        // enabled is text against a boolean default; db.host and db.port fold into the db section
        // and so are not reported; old-key has no default.
        Files.writeString(dir.resolve("plugins/Alpha/config.yml"),
                "enabled: 'yes'\nmax: 5\ndb.host: db.example\ndb.port: 3306\nold-key: 1\n");
        // Text and list are swapped and extra has no default, yet with the default lenient locale
        // handling none of this is reported.
        Files.writeString(dir.resolve("plugins/Alpha/lang/zh_cn.yml"), "welcome: [欢, 迎]\nhelp: 帮助\nextra: x\n");
        Files.createDirectories(dir.resolve("plugins/Beta"));
        Files.writeString(dir.resolve("plugins/Beta/config.yml"), "mode: [fast\n  :: }{\n");
    }

    @Test
    void scanReportsEachFindingAndReportRepeatsIt() throws Exception {
        try (TestServer s = new TestServer(dir).start()) {
            String all = s.run("cfgdoc scan");
            assertTrue(all.contains("全量扫描 plugins 目录（共 2 个 jar）"), all);
            // Failures 2 = Alpha's enabled plus Beta's syntax error, suspect 1 = old-key, hint 1 =
            // settings.yml; the 2 compared files are Alpha's config.yml and zh_cn.yml.
            assertTrue(all.contains("已扫描 2 个插件 · 对比 2 份配置文件 · 失效 2 · 疑似 1 · 提示 1\n"), all);
            assertTrue(all.contains("! [Alpha v1.2]\n  [失效] config.yml · enabled — 类型不符：默认是布尔值，你写的是文本"), all);
            assertTrue(all.contains("  [疑似] config.yml · old-key — "), all);
            assertTrue(all.contains("! [Beta]\n  [语法错误] config.yml — 用户配置无法按标准 YAML 解析"), all);
            assertTrue(all.contains("  [提示] settings.yml — 服务器上不存在该文件"), all);
            assertFalse(all.contains("db.host") || all.contains("zh_cn") || all.contains(" · db"), all);

            Path report = s.only("plugins/ConfigDoctor", "report-");
            List<String> file = Files.readAllLines(report);
            assertTrue(file.contains("  [疑似] config.yml · old-key — 插件默认配置里没有这个键（可能已改名或移除），插件很可能根本不读取它"), file.toString());
            assertTrue(all.contains("报告已写入 plugins/ConfigDoctor/" + report.getFileName()), all);

            // The plugin name matches regardless of case, and Beta's two findings drop out of the
            // counts.
            String one = s.run("cfgdoc scan alpha");
            assertTrue(one.contains("指定扫描 alpha\n已扫描 1 个插件 · 对比 2 份配置文件 · 失效 1 · 疑似 1 · 提示 0\n"), one);
            String report2 = s.run("cfgdoc report");
            // report prints the last scan's block from the ======== line up to, not including, the
            // report-file line.
            assertEquals(one.substring(one.indexOf("========"), one.indexOf("报告已写入")), report2);
        }
    }

    @Test
    void scanHonoursConfigOptionsAfterReload() throws Exception {
        try (TestServer s = new TestServer(dir).start()) {
            // Beta is excluded, lang files are skipped, missing keys are shown and no report file
            // is written.
            s.write("plugins/ConfigDoctor/config.yml", "exclude-plugins: [Beta]\nignore-files: ['lang/*']\n"
                    + "show-missing: true\nlocale-lenient: false\nreport-file: false\n");
            Files.writeString(dir.resolve("plugins/Alpha/config.yml"), "enabled: true\nold: 1\n");
            s.run("cfgdoc reload");
            String out = s.run("cfgdoc scan");
            // Suspect 1 is old, hints 2 are max and the whole db section, which is reported once
            // with its map value; Beta counts as the one skip.
            assertTrue(out.contains("已扫描 1 个插件 · 对比 1 份配置文件（另有 1 份按 ignore-files 跳过） · 失效 0 · 疑似 1 · 提示 2 · 跳过 1"), out);
            assertTrue(out.contains("× [Beta] 已跳过 — 被 exclude-plugins 排除"), out);
            assertTrue(out.contains("[提示] config.yml · max — 你的配置里没有这个键，插件正在使用默认值 5"), out);
            assertTrue(out.contains("[提示] config.yml · db — 你的配置里没有这个键，插件正在使用默认值 {host=localhost, port=3306}"), out);
            assertFalse(out.contains("报告已写入"), out);

            // Rewriting the file with only locale-lenient set returns the other options to their
            // defaults, so zh_cn.yml is compared again, strictly.
            s.write("plugins/ConfigDoctor/config.yml", "locale-lenient: false\n");
            s.run("cfgdoc reload");
            out = s.run("cfgdoc scan alpha");
            assertTrue(out.contains("[失效] lang/zh_cn.yml · welcome — 类型不符：默认是文本，你写的是列表"), out);
            assertTrue(out.contains("[失效] lang/zh_cn.yml · help — 类型不符：默认是列表，你写的是文本"), out);
            assertTrue(out.contains("[疑似] lang/zh_cn.yml · extra"), out);
        }
    }

    @Test
    void looseOrBrokenYamlIsReportedAtItsOwnLevel() throws Exception {
        // Gamma has a broken default file, a loose one present on both sides, a duplicate key in
        // the user config, and a META-INF entry that is never scanned.
        TestServer.zip(dir.resolve("plugins/Gamma.jar"), "plugin.yml", "name: Gamma\n",
                "config.yml", "a: 1\n", "broken.yml", "x: [1\ny: 2\n", "loose.yml", "msg: {a}{b}x\n",
                "META-INF/x.yml", "a: 1\n");
        // NoName has no plugin.yml and Broken.jar is not a zip at all.
        TestServer.zip(dir.resolve("plugins/NoName.jar"), "config.yml", "a: 1\n");
        Files.writeString(dir.resolve("plugins/Broken.jar"), "not a jar");
        try (TestServer s = new TestServer(dir).start()) {
            s.write("plugins/Gamma/config.yml", "a: 1\na: 2\n");
            s.write("plugins/Gamma/loose.yml", "msg: {a}{b}x\n");
            String out = s.run("cfgdoc scan gamma");
            assertTrue(out.contains("已扫描 1 个插件 · 对比 2 份配置文件 · 失效 0 · 疑似 2 · 提示 2 · 跳过 1\n"), out);
            assertTrue(out.contains("  [语法错误] broken.yml — jar 内默认配置不是严格 YAML"), out);
            assertTrue(out.contains("  [非严格] loose.yml — 原文件不是严格 YAML"), out);
            assertTrue(out.contains("  [重复键] config.yml — 存在重复键 a"), out);
            assertFalse(out.contains("META-INF"), out);
            out = s.run("cfgdoc scan");
            // Five jars are seen but only Alpha, Beta and Gamma count as scanned; Broken.jar is
            // listed as skipped because reading it failed.
            assertTrue(out.contains("（共 5 个 jar）\n已扫描 3 个插件") && out.contains("× [Broken.jar] 已跳过 — 读取失败"), out);
        }
    }
}
