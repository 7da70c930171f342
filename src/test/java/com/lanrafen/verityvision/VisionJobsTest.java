/*
 * Drives scripted game runs through GameRun and checks the printed log for the screenshot capture:
 * the capture and delete keys, chat turns that send a capture's description to the brain, the
 * fallback when the vision key is rejected or blank, and the request rate limiter. Scripts are
 * lists of key presses, ticks, commands and chat lines starting with @. The tests match the lines
 * each step prints, in order.
 */
package com.lanrafen.verityvision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.launcher.GameRun.assertInOrder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanrafen.verityvision.vision.GeminiVisionRateLimiter;

import stubs.launcher.GameRun;

class VisionJobsTest {
    /**
     * Script lines that press the capture and delete key bindings. Their echo, prefixed with '> ',
     * marks where each press falls in the output.
     */
    private static final String CAPTURE = "key key.verity_vision.capture";
    private static final String DELETE = "key key.verity_vision.delete_capture";

    @TempDir
    Path run;

    /** Writes the keys a player would have pasted: the vision key (blank for none) and the Brain's. */
    private static Path keys(Path run, String visionKey) throws Exception {
        // The vision key goes into the client config and a fixed brain key into the server config,
        // so only the vision key differs between runs.
        GameRun.write(run, GameRun.CLIENT_CONFIG, "[Vision]\napiKey = \"" + visionKey + "\"\n");
        GameRun.write(run, GameRun.SERVER_CONFIG, "[Brain]\ngeminiApiKey = \"gemini-test-key\"\n");
        return run;
    }

    /** The capture key pressed twice at once, then the delete key twice. */
    @Nested
    class Keys extends GameRun.Shared {
        @Override
        protected String played(Path run) throws Exception {
            // Both capture presses come before the first tick, so the second one lands while the
            // first capture is still busy.
            return GameRun.play(run, CAPTURE, CAPTURE, "tick 5", DELETE, DELETE);
        }

        @Test
        void job1_captureKeySavesAHudlessCaptureWithTheShutterOnceWhileBusy() {
            assertTrue(out.contains("[game] controls: Verity Vision > Capture screenshot, Verity Vision > Delete capture"), out);
            // The busy message must fall between the second press and the shutter sound, and the
            // sound must come before the save.
            assertInOrder(out, "> " + CAPTURE, "> " + CAPTURE, "[action bar] Capture already in progress.",
                    "[sound] smileys_verity_suite:shutter", "[action bar] Capture saved.");
            // A split limit of -1 keeps trailing empty pieces, so the piece count is one more than
            // the number of occurrences: one save gives two pieces.
            assertEquals(1, out.split("Capture saved.", -1).length - 1, out);
        }

        @Test
        void job2_deleteKeyRemovesTheCaptureOrSaysThereIsNone() {
            // Both deletes follow the save. The first removes the capture and the second finds
            // none.
            assertInOrder(out, "[action bar] Capture saved.",
                    "> " + DELETE, "[action bar] Capture deleted.", "> " + DELETE, "[action bar] No capture to delete.");
        }
    }

    @Test
    void job3_chatWithACaptureSendsItsDescriptionAndLeavesItOutOfMemory() throws Exception {
        // Two visual turns in a row, each a capture, five ticks, a chat message, then 40 ticks for
        // the reply.
        String out = GameRun.play(keys(run, "gemini-test-key"), "/give Dev verity:verity", "use block",
                CAPTURE, "tick 5", "@ what do you see", "tick 40",
                CAPTURE, "tick 5", "@ and now", "tick 40");

        // The capture is drawn without the HUD: sky and ground only, no grey hotbar.
        String description = "What you currently see:\nThe image is 854x480 pixels. Its main colours are blue (50%) and green (50%);";
        assertInOrder(out, "> @ what do you see", "read 2 messages. You said: The player is showing you their current in-game view.\n\n"
                + description, "Player message: what do you see");
        // The brain's last request is read from the file left in the run folder, so it reflects
        // the second turn.
        String request = Files.readString(run.resolve("genai-last-request.txt"));
        // The first visual turn was taken back out of memory, so the second reads the system prompt and itself.
        assertTrue(request.contains("messages: 2\n"), request);
        assertTrue(request.contains(description) && request.contains("Player message: and now"), request);
        assertTrue(request.contains("This is a screenshot turn. Use the supplied visual description as the source of truth"), request);
    }

    @Test
    void job4_aRejectedOrMissingVisionKeySendsTheTurnPlainAndKeepsTheCapture() throws Exception {
        // Each key gets its own run folder, "key-not-a-gemini-key" and "key-", so the two runs
        // share no files.
        for (String key : new String[] {"not-a-gemini-key", ""}) {
            String out = GameRun.play(keys(run.resolve("key-" + key), key), "/give Dev verity:verity", "use block",
                    CAPTURE, "tick 5", "@ hi there", "tick 40", DELETE);

            // The delete after the reply still succeeds, which shows the capture was kept when the
            // key gave no description.
            assertInOrder(out, "[action bar] Capture saved.", "You said: hi there\n", "[action bar] Capture deleted.");
            assertFalse(out.contains("What you currently see:"), out);
        }
    }

    @Test
    void rateLimiterRefusesPastFifteenRequestsAMinute() {
        // Exactly MAX_REQUESTS_PER_MINUTE calls succeed back to back with no wait between them,
        // and the next call is refused.
        for (int i = 0; i < GeminiVisionRateLimiter.MAX_REQUESTS_PER_MINUTE; i++) {
            assertTrue(GeminiVisionRateLimiter.tryAcquire(), "request " + i);
        }
        assertFalse(GeminiVisionRateLimiter.tryAcquire());
    }
}
