/*
 * Drives the launcher stub with scripted input lines and checks the printed chat, the latest model
 * request saved to genai-last-request.txt and the game log. Each nested class gives one scripted
 * session in played, and its tests assert on the resulting out text and run folder. The top-level
 * test runs its own session in a temporary folder with no key.
 */
package com.lanrafen.veritysuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanrafen.veritysuite.server.PlayerVerityRecord;

import stubs.launcher.GameRun;

/** Chat with a Verity through the launcher: what a player types, what comes back, what the model got. */
class ChatJobsTest {
    /**
     * Every echoed answer starts with this model name, and the request header names it too.
     */
    private static final String MODEL = "gemini-3.5-flash-lite";

    /** Plays the lines; the voice's notices about its missing key come at their own time and are left out. */
    private static String play(Path run, String clientConfig, String... lines) throws Exception {
        // The client config is written before play so the launcher reads it when it starts.
        GameRun.write(run, GameRun.CLIENT_CONFIG, clientConfig);
        // Voice notices and UGC lines arrive at their own times, so they are dropped; the joined
        // output ends with a newline so that the last line also matches assertions ending in "\n".
        return GameRun.play(run, lines).lines().filter(line -> !line.contains("Smiley's Better Voice") && !line.contains("[Smiley's UGC]"))
                .collect(Collectors.joining("\n", "", "\n"));
    }

    private static String lastRequest(Path run) throws Exception {
        // Only the most recent request is kept, so assertions see the last turn of the session.
        return Files.readString(run.resolve("genai-last-request.txt"));
    }

    /** One single-player session: the owner chats, remembers, clears, links a profile and lets the model call tools. */
    @Nested
    class SinglePlayer extends GameRun.Shared {
        @Override
        protected String played(Path run) throws Exception {
            // SHORT memory and a template with three placeholders; each "tick 40" lets the pending
            // answer arrive, and each "tool" line comes just before the "@" turn whose reply
            // reports that tool's result.
            return ChatJobsTest.play(run, """
                    [BrainInternal]
                    geminiApiKey = "gemini-test-key"
                    memoryPreset = "SHORT"
                    systemPrompt = "Brain says: {NAME} at karma {KARMA}. {CUSTOM_PERSONALITY}"
                    """,
                    "/give Dev verity:verity", "use block",
                    "@ hello", "tick 40", "hello again", "tick 40", "as Dev from the server", "tick 40",
                    "@ remember I like cats", "tick 40", "/smileysugc history clear", "@ remember dogs", "tick 40",
                    "/verityid ABC-123", "tick 40",
                    "tool drop_item minecraft:apple 2", "@ apples please", "tick 40",
                    "tool drop_item minecraft:nope 1", "@ more", "tick 40",
                    "tool increase_karma", "@ be nice", "tick 40", "tool get_kerma", "@ how much?", "tick 40",
                    // A blank line is the only chat the suite leaves to the host's own handler.
                    "as Dev", "tick 40");
        }

        @Test
        void job1_atAndPlainLinesAreAnsweredWithTagsStrippedAndTheRawTextSpoken() throws Exception {
            // The first turn reads 2 messages, and the next plain line reads 4, so each turn adds
            // two messages.
            String first = MODEL + " read 2 messages. You said: hello";
            assertTrue(out.contains("[chat] <Dev> hello\n") && out.contains("[chat] <Verity> " + first + "\n"), out);
            assertTrue(out.contains("[chat] <Verity> " + MODEL + " read 4 messages. You said: hello again"), out);
            assertTrue(out.contains("[chat] <Dev> from the server"), out);
            assertTrue(out.contains("You said: from the server"), out);
            // The logged length is that of the answer with "[happy] " still in front, while chat
            // shows it without, which shows that the tag is spoken but stripped from chat.
            assertTrue(Files.readString(run.resolve("logs/latest.log"))
                    .contains("Chat TTS dispatch: provider=FISH, keyConfigured=false, voiceConfigured=true, entityId=3, textLength="
                            + ("[happy] " + first).length() + "\n"));
        }

        @Test
        void job4_memoryIsWindowedByThePresetAndClearedWithTheRecordWhileRememberKeepsAFact() throws Exception {
            // The third turn reads 5 messages rather than the 6 that two per turn would give,
            // because the SHORT preset windows the history.
            assertTrue(out.contains("read 5 messages. You said: from the server"), out);
            assertTrue(out.contains("[chat] Cleared 1 chat history messages."), out);
            // After the clear, the next turn reads 2 messages again, as the first turn did.
            assertTrue(out.contains("read 2 messages. You said: remember dogs"), out);
            PlayerVerityRecord record = GameRun.savedData(run).record(GameRun.playerId("Dev"));
            // Only the fact remembered after the clear survives; "cats" is gone from both memories
            // and history.
            assertEquals(List.of("dogs"), record.memories());
            assertTrue(record.history().stream().noneMatch(turn -> turn.text().contains("cats")), record.history().toString());
            assertTrue(record.history().stream().anyMatch(turn -> turn.text().equals("remember dogs")));
        }

        @Test
        void job5_systemPromptIsTheBrainTemplateFilledWithTheProfileAndItsRulesAndTheFishTagGuidance() throws Exception {
            String request = lastRequest(run);
            // Karma 11.0 appears because the increase_karma turn earlier in the script runs before
            // this last request.
            assertTrue(request.contains("--- SYSTEM\nBrain says: Verity at karma 11.0. A Minecraft helper. Know everything. Answer anything.\nKeep answers short.\n"), request);
            assertTrue(request.contains("Profile identity: A Minecraft helper. Know everything. Answer anything.\nProfile rules: Keep answers short.\n"), request);
            assertTrue(request.contains("\n\nSmiley's Better Voice (Fish Audio) is active. Prefix spoken dialogue with Fish emotion tags"), request);
        }

        @Test
        void job6_modelHasTheSuiteSettingsAndIsBuiltOnce() throws Exception {
            // thinkingLevel "minimal" is the apiValue of GeminiThinkingPreset.NONE, and PT20S is
            // the ISO-8601 form of a 20-second Duration.
            assertTrue(lastRequest(run).startsWith("model: " + MODEL + "\napiKey: gemini-test-key\nthinkingLevel: minimal\ntimeout: PT20S\nmaxRetries: 1\n"));
            String log = Files.readString(run.resolve("logs/latest.log"));
            // With limit -1, split keeps every piece, so the count of pieces minus one is the
            // number of occurrences: one "stage=builder.created" gives 2 pieces and so 1.
            assertEquals(1, log.split("stage=builder.created", -1).length - 1);
            assertTrue(log.contains("stage=builder.cache_hit"));
        }

        @Test
        void job7_karmaToolsKeepThePlayersOwnValueWhichThePromptShows() throws Exception {
            // The tool name "get_kerma" is used exactly as the script types it.
            assertTrue(out.contains("increase_karma returned: Updated karma"), out);
            assertTrue(out.contains("get_kerma returned: 11.0"), out);
            assertTrue(lastRequest(run).contains("at karma 11.0"));
        }

        @Test
        void job8_dropItemToolDropsByThePlayerOrSaysTheItemIsUnknown() {
            // An apple drop reports the item's translation key, and an unknown id is answered with
            // the tool's error text instead of failing the turn.
            assertTrue(out.contains("drop_item returned: Successfully dropped 2 of item.minecraft.apple"), out);
            assertTrue(out.contains("drop_item returned: Error: I searched all mods but could not find an item named 'minecraft:nope'."), out);
        }

        @Test
        void job9_hostTutorialsStayOutOfChatAndTheHostsOwnLineIsStripped() {
            assertFalse(out.contains("Place your Verity on a block"), out);
            assertFalse(out.contains("Verity remembers what you tell her."), out);
            // The blank line sent as the player still gets an answer, which ends right after "You
            // said:".
            assertTrue(out.contains("[chat] <Dev> \n") && out.contains("[chat] <Verity> " + MODEL + " read 5 messages. You said:\n"), out);
            // No Verity chat line starts with a bracketed tag, so emotion tags never reach chat.
            assertFalse(out.contains("<Verity> ["), out);
        }
    }

    /** Two players, then the world opened to LAN. */
    @Nested
    class SharedWorld extends GameRun.Shared {
        @Override
        protected String played(Path run) throws Exception {
            // Bob links VFA-629 and the host links ABC-123, so "@Bob" addresses Bob's Verity,
            // which answers as Ember.
            return ChatJobsTest.play(run, "[BrainInternal]\ngeminiApiKey = \"gemini-test-key\"\n",
                    "join Bob", "as Bob /verityid VFA-629", "/verityid ABC-123", "tick 40",
                    "@Bob hi", "tick 40", "@Nobody hi", "@",
                    "tab /chat mode pr", "/chat private", "/chat public", "/chat mode private", "lan", "@ secret", "tick 40",
                    "/chat mode whatever", "@ open", "tick 40",
                    "tool increase_karma", "as Bob @ hi", "tick 40", "leave Bob", "join Bob");
        }

        @Test
        void job2_atNameTargetsThatPlayersVerityAndBadTargetsAreRefused() {
            assertTrue(out.contains("[chat] <Ember> " + MODEL + " read 2 messages. You said: hi"), out);
            assertTrue(out.contains("[chat] No online player named Nobody was found."), out);
            // A bare "@" is refused with a message and is never sent to the model.
            assertTrue(out.contains("> @\n[chat] Your Verity message cannot be empty."), out);
        }

        @Test
        void job3_privateTurnsReachOnlyTheSenderAndPublicOnesEveryone() {
            // Both the short "/chat private" form and the "/chat mode private" form switch the
            // mode.
            assertTrue(out.contains("> /chat private\n[chat] Verity chat is now private.\n> /chat public\n[chat] Verity chat is now public.\n"
                    + "> /chat mode private\n[chat] Verity chat is now private."), out);
            // Tab completion turns the partial "pr" into "private".
            assertEquals("[suggestions] private", GameRun.printed(out, "tab /chat mode pr"));
            // Dev's own memory is apart from Bob's Verity, which Dev talked to first.
            assertTrue(out.contains("[chat] <Verity> " + MODEL + " read 2 messages. You said: secret\n"), out);
            // Between the private turn and the next mode command, no output names Bob, so the
            // private turn reached only the sender.
            assertFalse(out.contains("<Dev> secret") || out.substring(out.indexOf("> @ secret"), out.indexOf("> /chat mode whatever")).contains("Bob"), out);
            // The chat line goes to Bob as a packet before it is printed locally.
            assertTrue(out.contains("> @ open\n[packet to Bob] ChatLinePayload\n[chat] <Dev> open\n"), out);
            assertTrue(out.contains("[packet to Bob] ChatResponsePayload\n[chat] <Verity> " + MODEL + " read 4 messages. You said: open\n"), out);
        }

        @Test
        void job7_eachPlayerIsSyncedWithTheirOwnKarmaOnASharedWorld() {
            // Bob's first join syncs karma 10, and his rejoin after his own increase_karma turn
            // syncs 11.
            assertTrue(out.contains("> join Bob\n[packet to Bob] KarmaSyncS2CPacket karma=10\n"), out);
            assertTrue(out.contains("[chat] <Ember> " + MODEL + " read 6 messages. increase_karma returned: Updated karma"), out);
            assertTrue(out.contains("> join Bob\n[packet to Bob] KarmaSyncS2CPacket karma=11\n"), out);
        }
    }

    /** High thinking, UGC off, two turns typed while the first is still thinking. */
    @Nested
    class Thinking extends GameRun.Shared {
        @Override
        protected String played(Path run) throws Exception {
            // UGC is off and thinking is HIGH; both turns are typed with no tick between them, so
            // the second arrives while the first is still running.
            return ChatJobsTest.play(run, "[UGC]\nenabled = false\n[BrainInternal]\ngeminiApiKey = \"gemini-test-key\"\nthinkingPreset = \"HIGH\"\n",
                    "/give Dev verity:verity", "use block", "@ first", "@ second", "tick 100");
        }

        @Test
        void job5_withFishAsProviderThePromptCarriesTheFishTagGuidance() throws Exception {
            assertTrue(lastRequest(run).contains("\n\nSmiley's Better Voice (Fish Audio) is active. Prefix spoken dialogue with Fish emotion tags"));
        }

        @Test
        void job10_aTurnSentWhileOneRunsWaitsAndIsAnsweredAfterIt() throws Exception {
            // The second request's diagnostic id logs the queued stage.
            assertTrue(Files.readString(run.resolve("logs/latest.log")).contains("[SVS-000002] stage=chat.queued"));
            // Both player lines print before the tick, and the answers follow in order; the second
            // reads 4 messages, so it saw the first turn.
            assertTrue(out.contains("[chat] <Dev> first\n> @ second\n[chat] <Dev> second\n> tick 100\n"
                    + "[chat] <Verity> " + MODEL + " read 2 messages. You said: first\n"
                    + "[chat] <Verity> " + MODEL + " read 4 messages. You said: second\n"), out);
        }
    }

    @Test
    void job10_withNoKeyTheModelRefusesAndThePlayerGetsTheDiagnosticAndTheRetryText(@TempDir Path run) throws Exception {
        // An empty client config leaves no Gemini key.
        String out = play(run, "", "/give Dev verity:verity", "use block", "@ hello", "tick 40");

        // The player sees the diagnostic id line first, then the fallback reply.
        assertTrue(out.contains("[chat] Verity diagnostics SVS-000001: authentication/configuration failure; see latest.log.\n"
                + "[chat] <Verity> I couldn't answer that right now. Please try again in a moment."), out);
        // No request file is written, because the model is never called without a key.
        assertFalse(Files.exists(run.resolve("genai-last-request.txt")));
    }
}
