/*
 * Drives each console subcommand through TestServer in a fresh temporary server folder and checks
 * the printed text together with the files written under plugins/ConfigDoctor. Files are created
 * with s.write before the command that should see them, and s.only finds the single output file by
 * its name prefix.
 */
package me.lorvora.configdoctor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import me.lorvora.configdoctor.backup.BackupManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** errors、backup、restore、diff、ignore、report 与补全，在替身服务器上逐行执行。 */
class CommandsTest {

    @TempDir
    Path dir;

    @Test
    void errorsGroupsTheLogIntoEventsAndExplainsTheirRootCauses() throws Exception {
        try (TestServer s = new TestServer(dir).start()) {
            assertTrue(s.run("cfgdoc errors").contains("找不到 " + dir.resolve("logs/latest.log")));
            // Two lines with CRLF endings and no ERROR level give the short all-clear reply
            // counting 2 lines.
            s.write("logs/latest.log", "[10:00:00] [Server thread/INFO]: a\r\n[10:00:01] [Server thread/WARN]: b\r\n");
            assertEquals("[ConfigDoctor] 已读 2 行日志，没有发现 ERROR 事件。\n", s.run("cfgdoc errors"));

            // Joining with a trailing empty element ends the text in a newline, so the log holds
            // 12 lines; each ERROR line opens an event and takes the untimestamped lines after it,
            // giving 2 events.
            s.write("logs/latest.log", String.join("\n",
                    "[10:00:00] [Server thread/INFO]: start",
                    "[10:00:01] [Server thread/ERROR]: Could not pass event PlayerJoinEvent to Foo",
                    "java.lang.RuntimeException: wrap",
                    "\tat foo.Bar.run(Bar.java:1)",
                    "Caused by: java.lang.IllegalStateException: mid",
                    "Caused by: java.sql.SQLException: database is locked",
                    "\t... 3 more",
                    "[10:00:02] [Server thread/INFO]: next",
                    "[10:00:03] [Server thread/ERROR]: Error occurred while enabling Baz",
                    "java.lang.NullPointerException: Cannot invoke \"Object.toString()\"",
                    "\tat baz.Main.onEnable(Main.java:9)",
                    "[10:00:04] [Server thread/INFO]: done", ""));
            String out = s.run("cfgdoc errors");
            // The first event is summarised by its last Caused by, SQLException, not by the outer
            // RuntimeException.
            assertTrue(out.startsWith("[ConfigDoctor] 日志分析完成：共 12 行，发现 2 个错误事件\n"
                    + "  java.sql.SQLException × 1 — 数据库被锁"), out);
            assertTrue(out.contains("\n  java.lang.NullPointerException × 1 — 空指针"), out);
            Path report = s.only("plugins/ConfigDoctor", "errors-");
            assertTrue(out.endsWith("详细报告已写入 plugins/ConfigDoctor/" + report.getFileName() + "\n"), out);
            List<String> lines = Files.readAllLines(report);
            assertTrue(lines.contains("日志: " + dir.resolve("logs/latest.log") + "（12 行）· 错误事件 2 个"), lines.toString());
            assertTrue(lines.contains("    Caused by: java.sql.SQLException: database is locked"), lines.toString());
            assertTrue(lines.contains("    at baz.Main.onEnable(Main.java:9)"), lines.toString());
        }
    }

    @Test
    void backupZipsTheYamlOfOnePluginOrAll() throws Exception {
        try (TestServer s = new TestServer(dir).start()) {
            // Only .yml and .yaml files go into the zip, kept with their path inside the plugin
            // folder; data.db is left out, giving 2 files.
            s.write("plugins/Alpha/config.yml", "a: 1\n");
            s.write("plugins/Alpha/sub/x.yaml", "b: 2\n");
            s.write("plugins/Alpha/data.db", "x");
            s.write("plugins/Empty/readme.txt", "x");
            assertTrue(s.run("cfgdoc backup").contains("用法: /cfgdoc backup <插件名|all>"));
            assertTrue(s.run("cfgdoc backup Alpha").contains("已备份 2 个配置文件 → plugins/ConfigDoctor/backups/Alpha/"));
            Path zip = s.only("plugins/ConfigDoctor/backups/Alpha", "");
            assertEquals(Set.of("config.yml", "sub/x.yaml"), Set.copyOf(BackupManager.listEntries(zip.toFile())));

            assertTrue(s.run("cfgdoc backup Empty").contains("Empty 的目录里没有任何 .yml/.yaml 文件，未创建备份"));
            assertEquals(List.of(), BackupManager.listBackups(dir.resolve("plugins/ConfigDoctor/backups").toFile(), "Empty"));
            // A nested path, a path climbing out with .., and an absent folder are all refused as
            // unknown plugin folders.
            for (String bad : List.of("Alpha/sub", "../plugins", "Missing")) {
                assertTrue(s.run("cfgdoc backup " + bad).contains("找不到插件目录 " + bad), bad);
            }
            // bStats has written plugins/bStats/config.yml; ConfigDoctor's own folder is left out.
            assertTrue(s.run("cfgdoc backup all").contains("已备份 2 个插件、共 3 个配置文件"));
            assertFalse(Files.exists(dir.resolve("plugins/ConfigDoctor/backups/ConfigDoctor")));
        }
    }

    @Test
    void restoreListsPreviewsThenRestoresOnTheRepeat() throws Exception {
        try (TestServer s = new TestServer(dir).start()) {
            Path config = s.write("plugins/Alpha/config.yml", "a: 1\n");
            s.run("cfgdoc backup Alpha");
            String zip = s.only("plugins/ConfigDoctor/backups/Alpha", "").getFileName().toString();
            // Dropping the four characters of .zip gives the name that restore and diff accept
            // without the suffix.
            String stem = zip.substring(0, zip.length() - 4);
            Files.writeString(config, "a: 2\n");

            assertTrue(s.run("cfgdoc restore Beta").contains("Beta 没有可用备份"));
            assertTrue(s.run("cfgdoc restore ..").contains("无效的插件名: .."));
            assertTrue(s.run("cfgdoc restore Alpha nope").contains("备份不存在: nope.zip"));
            assertTrue(s.run("cfgdoc restore Alpha").contains("的可用备份（新→旧）：\n  " + zip + "\n"));
            // The first request with a valid name only lists what would be overwritten; the file
            // still holds the edited content.
            String preview = s.run("cfgdoc restore Alpha " + stem);
            assertTrue(preview.contains("警告: 即将用备份 " + zip + " 覆盖 Alpha 的 1 个配置文件：\n  config.yml\n"), preview);
            assertEquals("a: 2\n", Files.readString(config));

            // Repeating the request, here spelled with .zip, carries it out, so the suffix does
            // not matter for the confirmation.
            String done = s.run("cfgdoc restore Alpha " + zip);
            assertTrue(done.startsWith("[ConfigDoctor] 已恢复 1 个文件\n"), done);
            assertEquals("a: 1\n", Files.readString(config));
            // Before overwriting, the current files are saved to a pre-restore- zip in the same
            // backup folder, which is why it holds a: 2.
            Path snapshot = s.only("plugins/ConfigDoctor/backups/Alpha", "pre-restore-");
            try (ZipFile z = new ZipFile(snapshot.toFile())) {
                assertEquals("a: 2\n", new String(z.getInputStream(z.getEntry("config.yml")).readAllBytes()));
            }
            // The confirmation is spent by the restore, so the same request previews again.
            assertTrue(s.run("cfgdoc restore Alpha " + stem).contains("警告: 即将用备份"), "a restore asks again");
        }
    }

    @Test
    void diffComparesABackupWithTheCurrentFilesKeyByKey() throws Exception {
        try (TestServer s = new TestServer(dir).start()) {
            Path config = s.write("plugins/Alpha/config.yml", "keep: 1\nchange: a\nremove: x\n");
            s.run("cfgdoc backup Alpha");
            String stem = s.only("plugins/ConfigDoctor/backups/Alpha", "").getFileName().toString().replace(".zip", "");
            assertTrue(s.run("cfgdoc diff Alpha " + stem).contains("的当前配置与备份 " + stem + ".zip 完全一致"));

            // keep is unchanged, change gets a new value, remove is dropped and add is new, giving
            // three changes listed as added, changed, removed.
            Files.writeString(config, "keep: 1\nchange: b\nadd: [1, 2]\n");
            String out = s.run("cfgdoc diff Alpha " + stem);
            assertTrue(out.contains("相比，共 3 处变化：\n增 config.yml · add = [1, 2]\n改 config.yml · change = a → b\n"
                    + "删 config.yml · remove（备份值 x）\n"), out);
            List<String> file = Files.readAllLines(s.only("plugins/ConfigDoctor", "diff-"));
            assertEquals(List.of("[增] config.yml · add = [1, 2]", "[改] config.yml · change = a → b",
                    "[删] config.yml · remove（备份值 x）"), file.subList(4, 7));
        }
    }

    @Test
    void ignoreAndReloadChangeWhatTheNextScanReports() throws Exception {
        // The jar defaults are numbers and the user writes text for both keys, so without ignores
        // a and b would both be type mismatches.
        TestServer.zip(dir.resolve("plugins/Alpha.jar"), "plugin.yml", "name: Alpha\n", "config.yml", "a: 1\nb: 2\n");
        try (TestServer s = new TestServer(dir).start()) {
            s.write("plugins/Alpha/config.yml", "a: x\nb: y\n");
            assertEquals("[ConfigDoctor] 还没有扫描结果，先执行 /cfgdoc scan\n", s.run("cfgdoc report"));
            assertTrue(s.run("cfgdoc ignore").contains("用法: /cfgdoc ignore <通配>"));
            assertTrue(s.run("cfgdoc ignore a").contains("已忽略 a（写入 ignores.txt）"));
            assertTrue(s.run("cfgdoc ignore a").contains("忽略列表里已有 a"));
            String scan = s.run("cfgdoc scan");
            assertTrue(scan.contains("· b —") && !scan.contains("· a —"), scan);

            // The hand-edited file has a # comment line and b padded with spaces; after reload
            // only b is ignored, so the file replaces the list held in memory and entries are
            // trimmed.
            s.write("plugins/ConfigDoctor/ignores.txt", "# 手改\n b \n");
            s.run("cfgdoc reload");
            scan = s.run("cfgdoc scan");
            assertTrue(scan.contains("· a —") && !scan.contains("· b —"), scan);
        }
    }

    @Test
    void tabCompletesSubcommandsAndTheirArguments() throws Exception {
        try (TestServer s = new TestServer(dir).start()) {
            s.write("plugins/Zeta/config.yml", "a: 1\n");
            s.write("plugins/alpha/sub/x.yml", "a: 1\n");
            s.write("plugins/NoYaml/a.txt", "x");
            // A trailing tab asks for completions, printed on one line separated by spaces.
            assertEquals("scan errors backup restore diff report ignore reload help\n", s.run("cfgdoc \t"));
            assertEquals("restore report reload\n", s.run("cfgdoc RE\t"));
            // Plugin folders are offered only when they hold YAML, even nested as in alpha/sub;
            // all comes first, then names sorted without regard to case; NoYaml and ConfigDoctor's
            // own folder are not offered.
            assertEquals("all alpha bStats Zeta\n", s.run("cfgdoc backup \t"));
            assertEquals("all alpha\n", s.run("cfgdoc backup a\t"));
            s.run("cfgdoc backup Zeta");
            s.write("plugins/ConfigDoctor/backups/Empty/readme.txt", "x");
            // restore offers only backup folders that hold zips, so the Empty folder with a text
            // file is skipped.
            assertEquals("Zeta\n", s.run("cfgdoc restore \t"));
            String stem = s.only("plugins/ConfigDoctor/backups/Zeta", "").getFileName().toString().replace(".zip", "");
            // The third word of diff completes to backup names without .zip.
            assertEquals(stem + "\n", s.run("cfgdoc diff Zeta \t"));
            s.run("cfgdoc ignore dynmap.*");
            assertEquals("dynmap.*\n", s.run("cfgdoc ignore d\t"));
            // errors takes no argument, so nothing is offered.
            assertEquals("\n", s.run("cfgdoc errors x\t"));
        }
    }
}
