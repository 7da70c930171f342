/*
 * Starts the launcher in a temporary folder and checks what a start leaves behind: config files
 * and migration markers, and legacy values carried into the suite config. It also checks the
 * registered channels, commands and key bindings, the packet a joining player gets, and a chat
 * mode that survives a quit and a second start.
 */
package com.lanrafen.veritysuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanrafen.veritysuite.server.PlayerVerityRecord;
import com.lanrafen.veritysuite.server.SuiteWorldData;

import stubs.launcher.GameRun;

/**
 * Each test runs the launcher and reads back its output and the files in its run folder.
 */
class ModStartTest {
    /**
     * JUnit gives each test a new empty folder, so no config or save carries over between tests.
     */
    @TempDir
    Path run;

    @Test
    void startWritesConfigsMigratesLegacyAndRegistersChannelsCommandsAndKeys() throws Exception {
        // The legacy file must exist before the start so that migration can find it.
        GameRun.write(run, "config/verity_cartesia-common.toml", "fishApiKey = \"k1\"\nfishVoiceId = \"legacy-voice\"\n");
        Path config = run.resolve("config");

        // With no input lines, the run only starts the game and shuts it down.
        String out = GameRun.play(run);

        assertTrue(out.contains("[game] channels: verity:messages, smileys_verity_suite:main, smileys_verity_suite:voice_clone, smileys_verity_suite:ugc"), out);
        // The suite's commands, after any the launcher registers itself.
        assertTrue(out.lines().anyMatch(line -> line.startsWith("[game] commands: ")
                && line.endsWith(" /chat, /verityid, /smileysugc, /verityvisuals, /verityvoice")), out);
        assertTrue(out.contains("[game] keys: key.verity_vision.capture, key.verity_vision.delete_capture"), out);
        // Both suite config files and both migration marker files must exist after one start.
        for (String file : new String[] {"smileys_verity_suite-client.toml", "smileys_verity_suite-common.toml",
                "smileys_verity_suite.migrated-v3", "smileys_verity_suite.migrated-v4"}) {
            assertTrue(Files.exists(config.resolve(file)), file);
        }
        String client = Files.readString(config.resolve("smileys_verity_suite-client.toml"));
        // A legacy value replaces a suite setting that still holds its default.
        assertTrue(client.contains("fishApiKey = \"k1\"") && client.contains("fishVoiceId = \"legacy-voice\""), client);
        // With no legacy Brain file, both Brain copies keep the built-in template.
        for (String brain : new String[] {client, Files.readString(run.resolve(GameRun.SERVER_CONFIG))}) {
            // The template is checked in both the client config and the server config.
            assertTrue(brain.contains("systemPrompt = \"<!-- Stand-in for the host mod's prompt template: a plain template with the"
                    + " placeholders its callers fill. -->\\n<system_prompt>\\n"), brain);
        }
        String host = Files.readString(config.resolve("verity-common.toml"));
        // The host config is set to the Gemini provider with the same model the chat tests expect.
        assertTrue(host.contains("provider = \"GEMINI\"") && host.contains("gemini-3.5-flash-lite"), host);
    }

    @Test
    void loginRunsForEveryJoiningPlayer() throws Exception {
        // A second player joining also gets the voice-clone ready packet, not only the host.
        String out = GameRun.play(run, "join Bob");

        assertTrue(out.contains("[packet to Bob] VoiceCloneReadyPayload"), out);
    }

    @Test
    void chatModeIsSavedOnQuitAndReadBackAtTheNextStart() throws Exception {
        // The unknown "/chat loud" is rejected and leaves the mode private, and quitting saves the
        // world.
        String first = GameRun.play(run, "/chat private", "/chat loud");
        assertTrue(first.contains("[chat] Verity chat is now private."), first);
        assertTrue(first.contains("[chat] Unknown or incomplete command: chat loud"), first);
        assertTrue(first.contains("[game] world saved; bye"), first);

        // The second run starts from the saved world, and Bob sets his own mode there.
        GameRun.play(run, "join Bob", "as Bob /chat private");

        SuiteWorldData data = GameRun.savedData(run);
        // The host's mode, set only in the first run, was read back from the save.
        assertEquals(PlayerVerityRecord.ChatMode.PRIVATE, data.record(GameRun.playerId("Dev")).chatMode());
        assertEquals(PlayerVerityRecord.ChatMode.PRIVATE, data.record(GameRun.playerId("Bob")).chatMode());
    }
}
