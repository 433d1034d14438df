/*
 * Starts a server process through start.sh with a temporary market folder and plugins folder, then
 * drives the bpm command by writing lines to the server's console and waiting for expected output.
 * A daemon thread copies each output line, stripped of escape codes, into a shared queue that
 * expect consumes in order, so each expect sees only lines printed after the previous match. The
 * tests run in name order against one server, so each depends on what earlier ones leave: f
 * installs 2.0 and then 1.0, and g deletes the plug-in.
 */
package cc.torravel.bpm;

import cc.torravel.bpm.sample.Sample;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each bpm job typed at the console of a real PowerNukkit server, started by start.sh with target/BPM.jar
 * and the stubs/ market; the market holds SamplePlug 1.0 and 2.0, and 1.0 is installed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BPMIT {
    /**
     * expect throws away every line it reads before a match, so a message printed before an
     * earlier match can't be matched again.
     */
    private static final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private static Process server;
    private static Writer console;
    private static File plugins;

    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory(Paths.get("target"), "it").toFile();
        File market = new File(dir, "market");
        plugins = new File(dir, "server/plugins");
        // mkdirs also makes dir/server, the parent of plugins, which the lines below write into
        // and pass to start.sh.
        assertTrue(market.mkdirs() && plugins.mkdirs());
        sample(new File(market, "SamplePlug-1.0.jar"), "1.0");
        sample(new File(market, "SamplePlug-2.0.jar"), "2.0");
        // Only 1.0 is installed at start, so 2.0 in the market is newer.
        Files.copy(new File(market, "SamplePlug-1.0.jar").toPath(), new File(plugins, "SamplePlug.jar").toPath());
        Files.write(Paths.get(dir.getPath(), "server", "server.properties"), ("server-port=" + freePort() + "\n").getBytes());
        // Error output is merged into standard output so the reader sees both as one sequence of
        // lines.
        server = new ProcessBuilder("bash", "start.sh", market.getPath(), plugins.getParent(), String.valueOf(freePort()))
                .redirectErrorStream(true).start();
        console = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println(line);
                    // Strips ANSI escape sequences, both CSI forms such as colour codes and
                    // two-character ESC sequences, so expect matches plain text.
                    lines.add(line.replaceAll("\u001B\\[[0-9;?]*[A-Za-z]|\u001B.", ""));
                }
            } catch (IOException ignored) {
            }
        });
        // As a daemon the reader can't keep the JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // No test runs until the BPM plug-in is being enabled.
        expect("Enabling BPM");
    }

    @AfterClass
    public static void stop() throws Exception {
        // start can fail before the process exists, leaving server null.
        if (server == null) return;
        try {
            send("stop");
            // The result of waitFor is not checked; the finally block kills whatever remains
            // either way.
            server.waitFor(60, TimeUnit.SECONDS);
        } finally {
            // Destroying the bash process does not end its children, so each descendant is killed
            // too.
            server.descendants().forEach(ProcessHandle::destroyForcibly);
            server.destroyForcibly();
        }
    }

    @Test
    public void a_warnsOfNewerVersionAtEnable() throws Exception {
        // Passes only if this line comes after Enabling BPM, since start consumed every line up to
        // that one.
        expect("SamplePlug 插件发现新版本: 2.0");
    }

    @Test
    public void b_help() throws Exception {
        send("bpm");
        expect("bpm 命令帮助");
        expect("插件名称可不区分大小写.");
    }

    @Test
    public void c_search() throws Exception {
        // mPLEp only matches SamplePlug if the search ignores case and accepts a substring.
        send("bpm search mPLEp");
        expect("1 个搜索结果:");
        expect("[ SamplePlug ] a sample");
        send("bpm -s");
        expect("1 个搜索结果:");
        expect("[ SamplePlug ] a sample");
    }

    @Test
    public void d_info() throws Exception {
        send("bpm info sampleplug");
        for (String line : new String[]{"名称: SamplePlug", "简介: a sample", "作者: tester", "最新: 2.0",
                "链接: http://sample.test", "可用版本:", "] 1.0", "] 2.0"}) {
            expect(line);
        }
        send("bpm info Nope");
        expect("未找到此插件: Nope");
    }

    @Test
    public void e_checkWithOlderInstalled() throws Exception {
        send("bpm check sampleplug");
        expect("sampleplug : 2.0");
        expect("发现新版本,可以使用以下命令更新:");
        send("bpm -c Nope");
        expect("BPM中未找到此插件.");
    }

    @Test
    public void f_install() throws Exception {
        send("bpm -i sampleplug");
        expect("安装完成！ SamplePlug.jar");
        expect("Enabling SamplePlug v2.0");
        // Sample logs "new class" only while its static flag is false, so this shows 2.0 was
        // loaded as a fresh class, not the 1.0 class enabled again.
        assertTrue(expect("[SamplePlug]").contains("enabled from a new class"));
        assertEquals("2.0", installedVersion());
        send("bpm check SamplePlug");
        expect("你已安装此插件的最新版本.");

        // Installing the older version replaces the newer jar, so install also downgrades.
        send("bpm install SamplePlug 1.0");
        expect("Enabling SamplePlug v1.0");
        assertEquals("1.0", installedVersion());
        send("bpm -i SamplePlug 9.9");
        expect("未找到此版本.该插件的最新版为:2.0");
        send("bpm -i Nope");
        expect("BPM中未找到此插件.");
        assertFalse(new File(plugins, "Nope.jar").exists());
    }

    @Test
    public void g_delete() throws Exception {
        send("bpm -d sampleplug");
        expect("SamplePlug插件已卸载.");
        assertFalse(new File(plugins, "SamplePlug.jar").exists());
        send("plugins");
        // expect returns the plug-in list line, which must no longer name SamplePlug.
        assertFalse(expect("Plugins (").contains("SamplePlug"));
        send("bpm check SamplePlug");
        expect("此插件未安装，可以使用以下命令进行安装:");
        send("bpm delete SamplePlug");
        expect("插件不存在!");
    }

    private static void send(String command) throws IOException {
        console.write(command + "\n");
        console.flush();
    }

    /** Waits for the next console line that contains the text, and returns it. */
    private static String expect(String text) throws InterruptedException {
        // One deadline covers the whole search: each poll waits only for the time left, so a run
        // of lines that don't match can't stretch past 60 seconds.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        for (String line; (line = lines.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (line.contains(text)) return line;
        }
        throw new AssertionError("the console printed no line with: " + text);
    }

    private static String installedVersion() throws IOException {
        try (JarFile jar = new JarFile(new File(plugins, "SamplePlug.jar"))) {
            // With (?s) the greedy first .* crosses newlines and reaches the last quoted version
            // value, e.g. 2.0; if there is no match, the whole text comes back unchanged.
            return IOUtils.toString(jar.getInputStream(jar.getEntry("plugin.yml")), StandardCharsets.UTF_8).replaceAll("(?s).*version: \"([^\"]*)\".*", "$1");
        }
    }

    private static void sample(File file, String version) throws IOException {
        // Class name to resource path, e.g. cc/torravel/bpm/sample/Sample.class, used both as the
        // jar entry and to read the compiled bytes from the test classpath.
        String name = Sample.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            // The version is quoted so YAML reads 1.0 as a string, not a number.
            jar.write(("name: SamplePlug\nmain: " + Sample.class.getName() + "\nversion: \"" + version + "\"\napi: [\"1.0.0\"]\n"
                    + "author: tester\ndescription: a sample\nwebsite: http://sample.test\n").getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new ZipEntry(name));
            jar.write(IOUtils.toByteArray(Sample.class.getClassLoader().getResource(name)));
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS pick any free port; the socket closes before the port is returned, so
        // it is only known free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
