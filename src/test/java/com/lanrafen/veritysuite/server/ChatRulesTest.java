/*
 * Unit checks, without a game session, of the rules behind chat turns: parsing a chat line into a
 * selector and a message, the per-player history and memory limits, clamping karma, and telling
 * which provider errors come from a broken tool transcript.
 */
package com.lanrafen.veritysuite.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The rules that chat turns, their records and the karma tools rest on. */
class ChatRulesTest {
    @Test
    void aSelectorIsTakenOnlyBeforeASpaceAndLinesWithoutAMessageAreRefused() {
        // Whitespace around the line is dropped. "@" followed by whitespace means there is no
        // selector, and a tab counts as whitespace.
        assertEquals(new ChatService.Parsed(null, "hi there"), ChatService.parse(null, "  @  hi there "));
        assertEquals(new ChatService.Parsed(null, "hi"), ChatService.parse(null, "@\thi"));
        assertEquals(new ChatService.Parsed("Bob", "hi there"), ChatService.parse(null, "@Bob hi there"));
        // A line is refused when it has no "@" or nothing after the selector.
        for (String refused : new String[] {"hello", "@", "@   ", "@Bob", "@Bob "}) {
            assertNull(ChatService.parse(null, refused), refused);
        }
    }

    @Test
    void historyKeepsTheLatestTurnsAndMemoriesSkipBlanksAndDuplicates() {
        PlayerVerityRecord record = new PlayerVerityRecord(UUID.randomUUID());
        for (int i = 0; i < 25; i++) record.addTurn("user", "Dev", " line " + i + " ", 20);
        record.addTurn("user", "Dev", "   ", 20);
        assertEquals(20, record.history().size());
        assertEquals("line 5", record.history().get(0).text());
        // The limit goes with each call, and a turn added with limit 1 leaves 4 entries.
        record.addTurn("assistant", "Verity", "last", 1);
        assertEquals(4, record.history().size());

        // Memories are trimmed before they are compared, so " cats " and "cats" count as one
        // memory, and the blank one is dropped.
        record.addMemory(" cats ");
        record.addMemory("cats");
        record.addMemory(" ");
        assertEquals(List.of("cats"), record.memories());
        record.clearHistoryAndMemories();
        assertTrue(record.history().isEmpty() && record.memories().isEmpty());
    }

    @Test
    void eachPlayersKarmaIsTheirOwnAndStaysWithinZeroAndTwenty() {
        // Stub server, level and players, built directly, with two separate profiles.
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server);
        ServerPlayer dev = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Dev"));
        ServerPlayer bob = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Bob"));

        // 19.5 plus 5 is clamped to 20, and 20 minus 30 is clamped to 0. Bob was never set, so he
        // reads 10.
        SuiteKarma.set(dev, 19.5F);
        SuiteKarma.add(dev, 5F);
        assertEquals(20F, SuiteKarma.get(dev));
        SuiteKarma.add(dev, -30F);
        assertEquals(0F, SuiteKarma.get(dev));
        assertEquals(10F, SuiteKarma.get(bob));
    }

    @Test
    void providerMessagesAboutABrokenToolTranscriptAreKnown() {
        // Both provider wordings match. A plain 400 error and a null message do not.
        assertTrue(NativeAiBridge.isIncompleteToolTurn(
                "HTTP 400: Please ensure that function call turn comes immediately after a user turn"));
        assertTrue(NativeAiBridge.isIncompleteToolTurn("Incomplete tool call in history"));
        assertFalse(NativeAiBridge.isIncompleteToolTurn("HTTP 400: bad request"));
        assertFalse(NativeAiBridge.isIncompleteToolTurn(null));
    }
}
