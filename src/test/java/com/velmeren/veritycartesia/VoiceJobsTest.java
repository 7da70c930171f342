package com.velmeren.veritycartesia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.launcher.GameRun.section;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanrafen.verityvisuals.compat.VoiceAmplitudeCompat;
import com.velmeren.veritycartesia.client.VoiceClientEvents;
import com.velmeren.veritycartesia.tts.SpeechPlayback;
import com.velmeren.veritycartesia.tts.WavPlayer;

import net.minecraftforge.event.TickEvent;
import stubs.launcher.GameRun;

/**
 * Only job9 uses this directory: inside the nested classes, run is the field inherited from
 * GameRun.Shared, which hides this one.
 */
class VoiceJobsTest {
    /**
     * Captures the file, the length in seconds and the sample rate; "[audio] a.wav: 5.2 s,
     * PCM_SIGNED 44100.0 Hz" gives rate 44100.
     */
    private static final Pattern AUDIO = Pattern.compile("\\[audio] (\\S+): ([0-9.]+) s, PCM_SIGNED ([0-9.]+) Hz");
    /** A Verity reply repeats what was said, so a long line gets a long answer. */
    private static final String LONG_LINE = "@ please tell me everything about the sea, the ships that sail on it, the fish that swim in it,"
            + " the storms that cross it and the lighthouses that watch over every harbour along the long grey coast";

    @TempDir
    Path run;

    /** A reply spoken by Fish and cut by the next line, then one by Cartesia still playing when the world is left. */
    @Nested
    class Spoken extends GameRun.Shared {
        @Override
        protected String played(Path run) throws Exception {
            // Both keys are set, so the later switch to Cartesia in the script has a key to use.
            config(run, "provider = \"FISH\"\nfishApiKey = \"fish-test-key\"\ncartesiaApiKey = \"cartesia-test-key\"");
            // play appends quit, so the second reply is still playing when the world is left,
            // which job8 checks.
            return GameRun.play(run, "/verityid ABC-123", "await is ready", "use block", "tick 5",
                    LONG_LINE, "tick 120", "@ stop", "tick 120",
                    "mods", "click TTS provider", "click Save", LONG_LINE, "tick 120");
        }

        @Test
        void job1_suiteRepliesAreSpokenByFishAndCartesiaAndCutByANewLine() throws Exception {
            String log = Files.readString(run.resolve("logs/latest.log"));
            assertTrue(log.contains("Fish session received first audio chunk"), log);
            assertTrue(log.contains("TTS request queued: provider=CARTESIA"), log);
            // The Fish reply is cut off when the player speaks again.
            List<Audio> cut = audio(section(out, "> @ stop", "> tick"));
            assertEquals(1, cut.size(), out);
            assertTrue(cut.get(0).seconds() < 8 && hasSpeech(cut.get(0).file()), out);
        }

        @Test
        void job8_leavingTheWorldStopsTheLineThatPlays() throws Exception {
            // The Cartesia reply is still playing when the world is left.
            List<Audio> left = audio(section(out, "> quit", "[game] world saved"));
            assertEquals(1, left.size(), out);
            assertTrue(left.get(0).seconds() < 8 && hasSpeech(left.get(0).file()), out);
        }
    }

    /** The host speaks: a throw, two falls, then a line with UGC on. */
    @Nested
    class HostSpeech extends GameRun.Shared {
        List<Audio> spoken;

        @Override
        protected String played(Path run) throws Exception {
            config(run, "provider = \"FISH\"\nfishApiKey = \"fish-test-key\"");
            String out = GameRun.play(run, "/verityid ABC-123", "await is ready", "use air", "tick 80",
                    "hurt", "tick 30", "hurt", "tick 30",
                    "mods", "click Enable UGC", "click Save", "hurt", "tick 80");
            // In order: the throw scream, the two fall clips, then the line spoken with UGC on.
            // The tests index this list.
            spoken = audio(out);
            return out;
        }

        @Test
        void job2_hostSpeechIsSpokenByTheSuiteAndWithUgcOnThroughFishTts() throws Exception {
            assertFalse(out.contains("[host voice]"), out);
            assertEquals(4, spoken.size(), out);
            // With UGC on, the host's line is spoken through Fish's /v1/tts.
            assertEquals(44100, spoken.get(3).rate(), out);
            assertTrue(hasSpeech(spoken.get(3).file()));
        }

        @Test
        void job4_eachOuchPlaysABundledFallClip() {
            // Each "Ouch" plays a bundled clip, the second one too.
            for (Audio clip : spoken.subList(1, 3)) assertEquals(22050, clip.rate(), out);
        }

        @Test
        void job5_theThrowScreamIsSpokenByFishWithItsTag() throws Exception {
            // The scream is spoken by Fish with its tag: "Aaaaah!" becomes "[screaming] Aaaaah!".
            assertEquals(44100, spoken.get(0).rate(), out);
            assertTrue(hasSpeech(spoken.get(0).file()));
            // "[screaming] Aaaaah!" is 11 + 1 + 7 = 19 characters, so this length shows the tag
            // was added before sending.
            assertTrue(Pattern.compile("Fish TTS WebSocket starting: entityId=\\d+, textLength=19,")
                    .matcher(Files.readString(run.resolve("logs/latest.log"))).find());
        }
    }

    /** A rejected key, a blank key, a clone after the retry and a player leaving, Bob's refused clear and talk while held; then the next start. */
    @Nested
    class KeysCloneAndHeld extends GameRun.Shared {
        String next;

        @Override
        protected String played(Path run) throws Exception {
            // The wrong key gives job3's rejection. Later, "type 2 " with nothing after the 2
            // gives its blank key, and "type 2 fish-test-key" sets the key the other runs use.
            config(run, "provider = \"FISH\"\nfishApiKey = \"wrong-key\"");
            String mic = "mic " + speech(run, 6).toAbsolutePath();
            // Another player leaving between the two recordings keeps the first one.
            String out = GameRun.play(run, "/verityid ABC-123", "await is ready", "@ hi", "tick 80", mic, "join Ann", "leave Ann", mic, "tick 40",
                    "mods", "type 2 ", "click Save", "@ hi", "tick 40",
                    "mods", "type 2 fish-test-key", "click Save", mic, "tick 40",
                    "join Bob", "as Bob /verityvoice clear Dev",
                    "mods", "click Talk while held", "click Save", "@ are you there", "tick 20");
            // A second start on the same directory: the first clear finds the mimic kept with the
            // world, and the second finds none.
            next = GameRun.play(run, "/verityvoice clear Dev", "/verityvoice clear Dev");
            return out;
        }

        @Test
        void job3_aRejectedKeyAndAMissingKeyAreToldWithTheirMessages() {
            assertTrue(out.contains("[chat] Fish Audio rejected your API key (unauthorized)."), out);
            assertTrue(out.contains("[chat] Smiley's Better Voice (Fish): no API key set."), out);
        }

        @Test
        void job6_aRejectedCloneIsToldAndARetriedOneIsKeptWithTheWorldAndClearedByAnOperator() {
            assertTrue(out.contains("[chat] Smiley's Better Voice: voice clone failed — Invalid API key"), out);
            assertTrue(out.contains("[to Bob] Unknown or incomplete command: verityvoice clear Dev"), out);
            // The clone made after the retry is kept with the world and cleared by an operator.
            assertTrue(next.contains("[chat] Cleared Smiley's Better Voice mimic for Dev."), next);
            assertTrue(next.contains("[chat] Smiley's Better Voice: Dev has no stored voice mimic in this world."), next);
        }

        @Test
        void job7_aCarriedVerityAnswersAndWithTheSettingOffMustBePlacedFirst() {
            // Carried only, the item answers as a Verity; with the setting off it must be placed first.
            String held = section(out, "> @ hi", "> mic");
            assertTrue(held.contains("[chat] <Verity> ") && !held.contains("Place your Verity"), out);
            assertTrue(section(out, "> @ are you there", "> quit")
                    .contains("[chat] <Verity> Place your Verity before starting a native AI conversation."), out);
        }
    }

    @Test
    void job9_amplitudeRisesWhileALinePlaysAndFallsAfter() throws Exception {
        System.setProperty("stubs.audio.dir", run.toString());
        long generation = SpeechPlayback.beginNew();
        // Only the current generation clears AiAPI.cancelCurrentSpeech, so it is cleared here for
        // this line before it plays.
        SpeechPlayback.clearCancelForPlayback(generation);
        CompletableFuture<Void> playing = CompletableFuture.runAsync(() -> {
            try {
                WavPlayer.playStream(Files.newInputStream(speech(run, 1)), null, null, 7, generation);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        float loudest = 0f;
        while (!playing.isDone()) {
            Thread.sleep(50);
            // One client tick every 50 ms, the game's tick length, keeping the loudest amplitude
            // seen for entity 7.
            VoiceClientEvents.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            loudest = Math.max(loudest, VoiceAmplitudeCompat.getAmplitude(7));
        }
        playing.join();
        // One more tick after playback ends, so the amplitude can drop before it is checked to be
        // 0.
        VoiceClientEvents.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));

        assertTrue(loudest > 0.2f, "loudest " + loudest);
        assertEquals(0f, VoiceAmplitudeCompat.getAmplitude(7));
        assertFalse(VoiceAmplitudeCompat.isStreamActive());
    }

    private static void config(Path run, String voice) throws Exception {
        GameRun.write(run, GameRun.CLIENT_CONFIG, "[Voice]\nenabled = true\n" + voice
                + "\n[UGC]\nenabled = false\n[BrainInternal]\ngeminiApiKey = \"gemini-test-key\"\n");
    }

    /** A voice-like recording: a 180 Hz tone whose loudness rises and falls four times a second. */
    private static Path speech(Path run, int seconds) throws Exception {
        AudioFormat format = new AudioFormat(16000f, 16, 1, true, false);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int i = 0; i < 16000 * seconds; i++) {
            double t = i / 16000.0;
            // The envelope runs from 0.2 to 1.0, so samples peak between 2400 and 12000. That
            // stays within a short and above hasSpeech's 1638.
            int sample = (int) (12000 * (0.6 + 0.4 * Math.sin(2 * Math.PI * 4 * t)) * Math.sin(2 * Math.PI * 180 * t));
            pcm.write(sample & 0xFF);
            pcm.write((sample >> 8) & 0xFF);
        }
        Path file = Files.createTempFile(run, "speech", ".wav");
        byte[] bytes = pcm.toByteArray();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, bytes.length / 2),
                AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    private record Audio(Path file, double seconds, int rate) {}

    private static List<Audio> audio(String out) {
        List<Audio> found = new ArrayList<>();
        Matcher m = AUDIO.matcher(out);
        while (m.find()) found.add(new Audio(Path.of(m.group(1)), Double.parseDouble(m.group(2)), (int) Double.parseDouble(m.group(3))));
        return found;
    }

    /** True when some 16-bit sample of the file is louder than a twentieth of full scale. */
    private static boolean hasSpeech(Path wav) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(wav.toString()))) {
            byte[] pcm = in.readAllBytes();
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                // This is 16-bit little-endian data, and the short cast keeps the sign. 1638 is
                // 32768 / 20 rounded down.
                if (Math.abs((short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF))) > 1638) return true;
            }
        }
        return false;
    }
}
