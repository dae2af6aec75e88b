/*
 * Wraps a test server rooted in a temporary folder so tests can start the plugin, type console
 * lines and inspect files. All console output goes into one buffer that run clears before each
 * command, so each call returns only that command's text. close stops the server, which lets tests
 * hold it in try-with-resources.
 */
package me.lorvora.configdoctor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.lorvora.standin.StandinServer;

/** 测试用：临时服务器目录里的替身服务器，用它自己的加载器从 target/classes 加载本插件，逐行执行控制台命令。 */
final class TestServer implements AutoCloseable {
    final Path root;
    final StandinServer server;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    TestServer(Path root) {
        this.root = root;
        this.server = new StandinServer(root.toFile(), new PrintStream(console, true, StandardCharsets.UTF_8));
    }

    /** 加载 target/classes（或给定目录）并启用。 */
    TestServer start(File source) {
        // Loading must come before enablePlugins; returning this lets construction and start sit
        // in one try-with-resources header.
        server.load(source);
        server.enablePlugins();
        return this;
    }

    TestServer start() {
        return start(new File("target/classes"));
    }

    /** 执行一行控制台命令，返回它打印的内容。 */
    String run(String line) {
        console.reset();
        server.dispatch(line);
        return console.toString(StandardCharsets.UTF_8);
    }

    /** 服务器目录下的文件，写入文本（自动建目录）。 */
    Path write(String rel, String text) throws IOException {
        Path p = root.resolve(rel);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, text);
    }

    /** 插件数据目录下名字以 prefix 开头的唯一文件。 */
    Path only(String dir, String prefix) throws IOException {
        try (Stream<Path> s = Files.list(root.resolve(dir))) {
            // reduce throws as soon as a second match appears, and orElseThrow fails when there is
            // none, so exactly one file must match.
            return s.filter(p -> p.getFileName().toString().startsWith(prefix)).reduce((a, b) -> {
                throw new AssertionError("more than one " + prefix);
            }).orElseThrow();
        }
    }

    /** 打一个 zip/jar：参数依次是条目名与内容。 */
    static Path zip(Path target, String... nameAndText) throws IOException {
        Files.createDirectories(target.getParent());
        try (OutputStream out = Files.newOutputStream(target); ZipOutputStream zip = new ZipOutputStream(out)) {
            // Arguments are read in pairs, name then UTF-8 text; an odd count runs past the array
            // end.
            for (int i = 0; i < nameAndText.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameAndText[i]));
                zip.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return target;
    }

    @Override
    public void close() {
        server.stop();
    }
}
