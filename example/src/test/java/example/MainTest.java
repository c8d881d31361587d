/*
 * Runs the example in a child JVM under the AspectJ weaving agent and the host agent, sends names
 * on standard input and matches lines of output. After the first greeting it recompiles Greeter
 * with another prefix, moves the new class file over the copy and waits for the host to reload it.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.Test;

// Starts the example as the README does, from a copy of its classes, and changes Greeter there.
public class MainTest {

    @Test
    public void greetingsAreWovenBeforeAndAfterReload() throws Exception {
        Path temp = Files.createTempDirectory("example");
        Path classes = temp.resolve("classes");
        Path built = Paths.get("target/classes");
        // Files.walk gives each directory before its contents, and the root maps to classes
        // itself, so each directory exists before files are copied into it.
        for (Iterator<Path> it = Files.walk(built).iterator(); it.hasNext(); ) {
            Path path = it.next();
            Files.copy(path, classes.resolve(built.relativize(path).toString()));
        }
        // Runs from the parent directory. The classes must stay a plain directory, since the host
        // only watches class files it finds on disk.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-javaagent:example/target/lib/aspectjweaver.jar",
                "-javaagent:stubs/target/stubs.jar=com.talnolio.javarebel.aspectj.AspectJPlugin",
                "-cp", "plugin/target/plugin.jar" + File.pathSeparator + classes.toAbsolutePath(), "example.Main")
                .directory(new File("..")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(child.getInputStream()));
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        // readLine blocks, so reading on its own thread lets next give up at its deadline.
        Thread reader = new Thread(() -> {
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // the child has ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        Writer out = new OutputStreamWriter(child.getOutputStream());
        try {
            // Main reads whole lines, so each name needs its newline and a flush.
            out.write("Ann\n");
            out.flush();
            assertEquals("Hello, Ann!", next(lines, "Ann"));

            Path source = temp.resolve("example/Greeter.java");
            Files.createDirectories(source.getParent());
            String text = new String(Files.readAllBytes(Paths.get("src/main/java/example/Greeter.java")), "UTF-8");
            Files.write(source, text.replace("Hello, ", "Hi, ").getBytes("UTF-8"));
            // Without -d, javac writes Greeter.class beside the source, under temp/example, and a
            // result of zero means it compiled.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "--release", "8", source.toString()));
            // An atomic move keeps the host's once-a-second poll from reading a half-written file.
            Files.move(temp.resolve("example/Greeter.class"), classes.resolve("example/Greeter.class"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            assertNotNull(next(lines, "Reloaded example.Greeter"));

            out.write("Bob\n");
            out.flush();
            // The exclamation mark shows that the redefined class was woven again.
            assertEquals("Hi, Bob!", next(lines, "Bob"));
        } finally {
            child.destroyForcibly();
        }
    }

    // The next line holding the text, or null after 30 seconds
    private static String next(BlockingQueue<String> lines, String text) throws InterruptedException {
        // Lines without the text, such as the host's banner, are dropped, and poll gives null once
        // the deadline passes.
        long end = System.currentTimeMillis() + 30000;
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (line.contains(text)) {
                return line;
            }
        }
        return null;
    }
}
