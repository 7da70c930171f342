package stubs.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Starts the launcher in its own JVM on a run directory, types the given lines and returns what it printed. */
public final class GameRun {
    private static final Path SERVER_OPTIONS = Path.of("stubs/servers/.state/jvm-options");

    private GameRun() {}

    public static String play(Path run, String... lines) throws IOException, InterruptedException {
        Path script = Files.createTempFile("script", ".txt");
        List<String> all = new ArrayList<>(Arrays.asList(lines));
        all.add("quit");
        Files.write(script, all);
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        if (Files.exists(SERVER_OPTIONS)) command.addAll(Arrays.asList(Files.readString(SERVER_OPTIONS).trim().split("\\s+")));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), Launcher.class.getName(),
                "--run", run.toString(), "--script", script.toString()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(3, TimeUnit.MINUTES)) process.destroyForcibly();
        return new String(output, StandardCharsets.UTF_8);
    }

    /** The id the launcher gives a player of that name. */
    public static UUID playerId(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }
}
