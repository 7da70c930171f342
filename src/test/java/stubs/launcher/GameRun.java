package stubs.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import com.lanrafen.veritysuite.server.SuiteWorldData;

import net.minecraft.nbt.NbtIo;

/** Starts the launcher in its own JVM on a run directory, types the given lines and returns what it printed. */
public final class GameRun {
    private static final Path SERVER_OPTIONS = Path.of("stubs/servers/.state/jvm-options");
    /** How long one run may take before it is ended and its test fails. */
    private static final int LIMIT_MINUTES = 3;
    /** The suite's client config, from the run directory. */
    public static final String CLIENT_CONFIG = "config/smileys_verity_suite-client.toml";
    /** The suite's server config, kept with the world as Forge keeps it. */
    public static final String SERVER_CONFIG = "world/serverconfig/smileys_verity_suite-server.toml";

    private GameRun() {}

    public static String play(Path run, String... lines) throws IOException, InterruptedException {
        return play(run, List.of(), lines);
    }

    /** The same, with options for the game's JVM, such as its default locale. */
    public static String play(Path run, List<String> jvmOptions, String... lines) throws IOException, InterruptedException {
        Path script = Files.createTempFile("script", ".txt");
        Path output = Files.createTempFile("output", ".txt");
        List<String> all = new ArrayList<>(Arrays.asList(lines));
        all.add("quit");
        Files.write(script, all);
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        if (Files.exists(SERVER_OPTIONS)) command.addAll(Arrays.asList(Files.readString(SERVER_OPTIONS).trim().split("\\s+")));
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), Launcher.class.getName(),
                "--run", run.toString(), "--script", script.toString()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        boolean ended = process.waitFor(LIMIT_MINUTES, TimeUnit.MINUTES);
        if (!ended) process.destroyForcibly().waitFor();
        String printed = Files.readString(output, StandardCharsets.UTF_8);
        Files.delete(script);
        Files.delete(output);
        if (!ended) fail("The run did not end within " + LIMIT_MINUTES + " minutes and was stopped. It printed:\n" + printed);
        return printed;
    }

    /** The id the launcher gives a player of that name. */
    public static UUID playerId(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a file of the run directory, such as a config a player would have edited before the start. */
    public static void write(Path run, String file, String text) throws IOException {
        Path path = run.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /** The suite's players as the run saved them in its world. */
    public static SuiteWorldData savedData(Path run) throws IOException {
        return SuiteWorldData.load(NbtIo.m_128937_(run.resolve("world/data/" + SuiteWorldData.STORAGE_ID + ".dat").toFile()).m_128469_("data"));
    }

    /** The printed lines from the first line starting with {@code from} up to the next line starting with {@code to}. */
    public static String section(String out, String from, String to) {
        String text = "\n" + out;
        int start = text.indexOf("\n" + from);
        assertTrue(start >= 0, from + " in " + out);
        // From the last character of from on, so that a from ending with its newline can be followed at once by to.
        int end = text.indexOf("\n" + to, start + from.length());
        return text.substring(start + 1, end < 0 ? text.length() : end + 1);
    }

    /** What the game printed for the first line typed as given, up to the next line typed. */
    public static String printed(String out, String line) {
        String typed = "> " + line + "\n";
        return section(out, typed, "> ").substring(typed.length()).strip();
    }

    /** Each text is printed, after the one before it. */
    public static void assertInOrder(String out, String... texts) {
        int from = 0;
        for (String text : texts) {
            int at = out.indexOf(text, from);
            assertTrue(at >= 0, "missing, or out of order: " + text + "\n" + out);
            from = at + text.length();
        }
    }

    /** Tests that share one start: it is played once, before them, in {@code run}, and {@code out} is what it printed. */
    @TestInstance(TestInstance.Lifecycle.PER_CLASS)
    public abstract static class Shared {
        protected Path run;
        protected String out;

        @BeforeAll
        public void start(@TempDir Path dir) throws Exception {
            run = dir;
            out = played(dir);
        }

        /** Plays the start in the run directory and returns what it printed. */
        protected abstract String played(Path run) throws Exception;
    }
}
