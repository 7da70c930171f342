/*
 * Checks how SpeechPlayback guards its static state by generation. beginNew and beginOverlay each
 * return a number, and the clear calls touch the cancel flag (AiAPI.cancelCurrentSpeech), the busy
 * state and the active line only when given the current one. Each test starts its own line because
 * that state outlives a test.
 */
package com.velmeren.veritycartesia.tts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.velmeren.veritycartesia.tts.fish.FishLiveSession;

import varmite.verity.entity.llm.AiAPI;

class SpeechPlaybackTest {

    @Test
    void aSupersededLineNeitherClearsNorUnsilencesTheNewOne() {
        // beginNew(true) starts a line forced audible, and the returned generation is what later
        // calls must pass to act on it.
        long first = SpeechPlayback.beginNew(true);
        SpeechPlayback.setActiveLine(5, "first");
        assertTrue(SpeechPlayback.isForceAudible(first));

        long second = SpeechPlayback.beginNew();
        SpeechPlayback.setActiveLine(5, "second");
        assertFalse(SpeechPlayback.isCurrent(first));
        assertFalse(SpeechPlayback.isForceAudible(first));
        // Calls carrying the superseded generation change nothing: the cancel flag stays raised,
        // busy stays true and the active line is still entity 5 with "second".
        SpeechPlayback.clearCancelForPlayback(first);
        assertTrue(AiAPI.cancelCurrentSpeech);
        SpeechPlayback.clearActiveLine(first);
        SpeechPlayback.clearBusy(first);
        assertTrue(SpeechPlayback.isBusy());
        assertTrue(SpeechPlayback.isSameActiveLine(5, "second"));
        assertFalse(SpeechPlayback.isSameActiveLine(6, "second"));

        // With the current generation the flag is lowered, and clearActiveLine alone also ends
        // busy and resets the text to "" and the entity to -1.
        SpeechPlayback.clearCancelForPlayback(second);
        assertFalse(AiAPI.cancelCurrentSpeech);
        SpeechPlayback.clearActiveLine(second);
        assertFalse(SpeechPlayback.hasActiveLine());
        assertFalse(SpeechPlayback.isBusy());
        assertEquals("", SpeechPlayback.activeText());
        assertEquals(-1, SpeechPlayback.activeEntityId());
    }

    @Test
    void anOverlaySilencesNothingAndLeavingStopsEverything() {
        long spoken = SpeechPlayback.beginNew();
        SpeechPlayback.clearCancelForPlayback(spoken);
        SpeechPlayback.clearBusy(spoken);
        // An overlay started after the spoken line was cleared raises no cancel flag and sets no
        // busy state, yet setActiveLine still records its line.
        long overlay = SpeechPlayback.beginOverlay();
        SpeechPlayback.setActiveLine(3, "Ouch!");
        assertFalse(AiAPI.cancelCurrentSpeech);
        assertFalse(SpeechPlayback.isBusy());
        assertTrue(SpeechPlayback.hasActiveLine());

        // Shutdown ends even the overlay's generation and raises the cancel flag again.
        SpeechPlayback.shutdownPlayback();
        assertFalse(SpeechPlayback.isCurrent(overlay));
        assertTrue(AiAPI.cancelCurrentSpeech);
        assertFalse(SpeechPlayback.hasActiveLine());
        assertEquals(-1, SpeechPlayback.activeEntityId());
    }

    @Test
    void onlyTheRegisteredLiveSessionClearsItself() {
        FishLiveSession older = new FishLiveSession("a", "k", "v", null, null, null, 1L);
        FishLiveSession newer = new FishLiveSession("b", "k", "v", null, null, null, 2L);
        SpeechPlayback.registerLiveSession(newer);
        SpeechPlayback.clearLiveSession(older);
        assertTrue(SpeechPlayback.hasLiveSession());
        SpeechPlayback.clearLiveSession(newer);
        assertFalse(SpeechPlayback.hasLiveSession());
    }
}
