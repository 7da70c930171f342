/*
 * Plays sessions that open the suite's config screen, edit it and save it, then reads back the
 * config files and the last model request on disk. CHAT_TURN is added after the settings steps, so
 * that one chat turn is sent with the saved values. Saved plays a single session for two tests,
 * while every other test writes any starting file it needs and plays its own session. The checks
 * cover the suite's client and server configs, the host config, the system prompt editor, and the
 * one-time migration of the old brain config.
 */
package com.lanrafen.veritysuite.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.launcher.GameRun;

/** The suite config screen, the Brain settings reaching the host, the system prompt screen and the legacy migration. */
class SettingsJobsTest {
    /**
     * Gives and places a Verity, sends "@ hello" as a chat turn and waits 40 ticks. The turn
     * writes genai-last-request.txt, which the tests read to see which settings were really used.
     */
    private static final String[] CHAT_TURN = {"/give Dev verity:verity", "use block", "tick 5", "@ hello", "tick 40"};

    @TempDir
    Path run;

    /**
     * Joins the two arrays in order: copyOf pads the first array with nulls up to the full length,
     * and arraycopy fills that tail. For example, {"a"} joined with "b" and "c" gives
     * {"a","b","c"}.
     */
    private static String[] lines(String[] first, String... more) {
        String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    /**
     * Reads a file from this test's temp folder, resolved against its root.
     */
    private String file(String name) throws Exception {
        return Files.readString(run.resolve(name));
    }

    /** The screen opened, edited and saved, opened again and left without saving; then a chat turn. */
    @Nested
    class Saved extends GameRun.Shared {
        @Override
        protected String played(Path run) throws Exception {
            // "mods" opens the screen, "screen" prints its widgets, and "type N text" fills the
            // widget numbered N in that printout. Thinking level is clicked twice, so it moves two
            // steps. After Save the screen is opened again, widget 3 is edited and the screen is
            // left with esc, so that edit must never reach a file.
            return GameRun.play(run, lines(new String[] {
                    "mods", "screen", "click Server Notes", "screen",
                    "click Enable Voice", "type 21 120",
                    "click Gemini model", "click Thinking level", "click Thinking level", "type 13 gemini-test-key",
                    "click Save",
                    "mods", "type 3 unsaved-voice", "esc"}, CHAT_TURN));
        }

        @Test
        void job1_screenShowsTabsSavesBothSpecsAndKeepsUnsavedEditsOut() throws Exception {
            // This span runs from the first widget printout through the Server Notes tab, which is
            // before any value is changed.
            String opened = out.substring(out.indexOf("> screen"), out.indexOf("> click Enable Voice"));
            for (String tab : new String[] {"Voice", "Brain", "Vision", "Visuals", "UGC", "Server Notes"}) {
                assertTrue(opened.contains(": Button " + tab + "\n"), tab + "\n" + opened);
            }
            assertTrue(opened.contains("3: EditBox [711cf3ed00ab441a8f54a45058047b7a]") && opened.contains("Gemini model: Fast")
                    && opened.contains("21: EditBox [60]") && opened.contains("Open UGC workflow"), opened);
            String notes = GameRun.section(out, "> click Server Notes", "> click Enable Voice");
            assertTrue(notes.contains("  text: Owner-only controls: only the linked player can pick up, place, throw, or move their Verity item."), notes);

            // Voice is off after one toggle, and the 120 typed into widget 21 is stored as
            // modelSize 1.2. The voice id is still the default, because the edit made after Save
            // was dropped by esc.
            String client = Files.readString(run.resolve("config/smileys_verity_suite-client.toml"));
            assertTrue(client.contains("[Voice]\n\tenabled = false") && client.contains("modelSize = 1.2")
                    && client.contains("fishVoiceId = \"711cf3ed00ab441a8f54a45058047b7a\""), client);
            // One click on Gemini model gives SMART, two clicks on Thinking level give HIGH, and
            // the key goes to the server copy.
            String server = Files.readString(run.resolve(GameRun.SERVER_CONFIG));
            assertTrue(server.contains("modelPreset = \"SMART\"") && server.contains("thinkingPreset = \"HIGH\"")
                    && server.contains("geminiApiKey = \"gemini-test-key\""), server);
        }

        @Test
        void job2_brainSettingsReachTheHostAndTheNextTurnsRequest() throws Exception {
            // The host config gets the model name that SMART stands for, think set to true, and
            // the suite's key.
            String host = Files.readString(run.resolve("config/verity-common.toml"));
            assertTrue(host.contains("model = \"gemini-3.6-flash\"") && host.contains("think = true")
                    && host.contains("apiKey = \"gemini-test-key\""), host);
            // The request header repeats those same values, so the values reached the request
            // itself and not only the file.
            String request = Files.readString(run.resolve("genai-last-request.txt"));
            assertTrue(request.startsWith("model: gemini-3.6-flash\napiKey: gemini-test-key\nthinkingLevel: high\n"), request);
            assertTrue(out.contains("[chat] <Verity> gemini-3.6-flash read 2 messages. You said: hello"), out);
        }
    }

    @Test
    void job2_withBrainOffTheHostKeepsItsOwnSettings() throws Exception {
        // The host starts with only its own key. This tells whether the suite's later key replaces
        // it.
        GameRun.write(run, "config/verity-common.toml", "[ai]\napiKey = \"gemini-test-key\"\n");

        // "click Enable Brain" turns the brain section off before the other edits are made and
        // saved.
        GameRun.play(run, lines(new String[] {
                "mods", "click Enable Brain", "click Gemini model", "click Thinking level", "type 13 other-key", "click Save"},
                CHAT_TURN));

        String host = file("config/verity-common.toml");
        // With the brain off, the host's key and its model and think values stay as they were, and
        // the request shows no thinking level or timeout.
        assertTrue(host.contains("model = \"gemini-3.5-flash-lite\"") && host.contains("think = false")
                && host.contains("apiKey = \"gemini-test-key\""), host);
        String request = file("genai-last-request.txt");
        assertTrue(request.startsWith("model: gemini-3.5-flash-lite\napiKey: gemini-test-key\nthinkingLevel: null\ntimeout: null\n"), request);
    }

    @Test
    void systemPromptScreenSavesResetsAndStoresTheTemplateForABlankPrompt() throws Exception {
        // The first session saves a prompt that uses {NAME} and runs a chat turn. The second
        // session reopens the prompt editor, resets it, empties the box and saves.
        String out = GameRun.play(run, lines(lines(new String[] {
                "mods", "type 13 gemini-test-key", "click Edit system prompt",
                "type 0 You are {NAME}, set from the suite screen.", "click Save", "click Save"}, CHAT_TURN),
                "mods", "click Edit system prompt", "click Reset", "screen", "type 0", "click Save", "esc"));

        String request = file("genai-last-request.txt");
        // {NAME} is filled with the Verity's name when the prompt is sent.
        assertTrue(request.contains("--- SYSTEM\nYou are Verity, set from the suite screen."), request);
        // This span holds the screen printout taken just after Reset, before the box is emptied.
        String reset = out.substring(out.indexOf("> click Reset"), out.lastIndexOf("> type 0"));
        assertTrue(reset.contains("0: MultiLineEditBox [<!-- Stand-in for the host mod's prompt template"), reset);
        // After a blank prompt is saved, both copies hold the host's template, and the earlier
        // custom text is gone from both.
        for (String name : new String[] {GameRun.CLIENT_CONFIG, GameRun.SERVER_CONFIG}) {
            String config = file(name);
            assertTrue(config.contains("systemPrompt = \"<!-- Stand-in for the host mod's prompt template"), config);
            assertFalse(config.contains("set from the suite screen"), config);
        }
    }

    @Test
    void legacyBrainSettingsAreMigratedOnceAndSurviveSinglePlayerLogin() throws Exception {
        // An old brain config whose model, thinking level, window length and prompt all have to
        // become suite presets.
        GameRun.write(run, "config/verity_brain-common.toml", "[ai]\napiKey = \"gemini-test-key\"\nmodel = \"gemini-3.6-pro\"\n"
                + "thinkingLevel = \"MEDIUM\"\nwindowLength = 20\nsystemPrompt = \"Legacy prompt for {NAME}.\"\n");

        // The first session migrates, moves the model one step and saves. The second session opens
        // the screen again and runs a chat turn.
        String first = GameRun.play(run, "mods", "screen", "click Gemini model", "click Save");
        String second = GameRun.play(run, lines(new String[] {"mods", "screen"}, CHAT_TURN));

        String migrated = first.substring(first.indexOf("> screen"), first.indexOf("> click Gemini model"));
        assertTrue(migrated.contains("Gemini model: Smart") && migrated.contains("Thinking level: High")
                && migrated.contains("Memory window: Long (20)"), migrated);
        String edited = second.substring(second.indexOf("> screen"));
        // The second session shows the Fast model saved in the first session and not Smart again,
        // so the old file was not migrated a second time.
        assertTrue(edited.contains("Gemini model: Fast") && edited.contains("Thinking level: High"), edited);
        String client = file(GameRun.CLIENT_CONFIG);
        assertTrue(client.contains("modelPreset = \"FAST\"") && client.contains("thinkingPreset = \"HIGH\""), client);
        // The memory preset and the prompt that came from the old file are in both the client copy
        // and the server copy.
        for (String config : new String[] {client, file(GameRun.SERVER_CONFIG)}) {
            assertTrue(config.contains("memoryPreset = \"LONG\"") && config.contains("systemPrompt = \"Legacy prompt for {NAME}.\""), config);
        }
        assertTrue(file("genai-last-request.txt").contains("--- SYSTEM\nLegacy prompt for Verity.\n"));
    }
}
