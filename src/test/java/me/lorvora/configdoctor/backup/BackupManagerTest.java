/*
 * Checks that restoring a zip writes only entries that stay inside the target data folder.
 */
package me.lorvora.configdoctor.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 恢复时不写出数据目录。 */
class BackupManagerTest {

    @TempDir
    Path dir;

    @Test
    void restoreSkipsAndCountsEntriesThatClimbOutOfTheFolder() throws IOException {
        Path zip = dir.resolve("b.zip");
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out)) {
            // Only sub/ok.yml stays inside data; the other three leave it with .. segments, one
            // written with backslashes.
            for (String name : new String[]{"sub/ok.yml", "../evil.yml", "..\\..\\evil2.yml", "../data2/x.yml"}) {
                z.putNextEntry(new ZipEntry(name));
                z.write("a: 1\n".getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        Path data = dir.resolve("data");
        // RestoreResult(1, 3) pairs the one file written with the three skipped, and nothing lands
        // beside data or in a sibling data2 folder.
        assertEquals(new BackupManager.RestoreResult(1, 3), BackupManager.restore(zip.toFile(), data.toFile()));
        assertEquals("a: 1\n", Files.readString(data.resolve("sub/ok.yml")));
        assertFalse(Files.exists(dir.resolve("evil.yml")) || Files.exists(dir.resolve("data2")));
    }
}
