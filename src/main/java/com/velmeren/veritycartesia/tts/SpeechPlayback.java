package com.velmeren.veritycartesia.tts;

import com.velmeren.veritycartesia.tts.fish.FishLiveSession;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.SourceDataLine;

import varmite.verity.entity.llm.AiAPI;
import varmite.verity.entity.verity.VerityEntity;

/**
 * Coordinates cancellation of previous speech before new audio becomes current, and tracks the
 * one line being spoken, the audio lines playing it and the open Fish live session.
 */
public final class SpeechPlayback {
    /**
     * GENERATION only grows. A request keeps its number and calls isCurrent to learn whether newer
     * speech has replaced it.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Copy-on-write, so stopAll can iterate while playback threads register and unregister lines.
     */
    private static final List<PlayingLine> LINES = new CopyOnWriteArrayList<>();
    private static final AtomicReference<FishLiveSession> LIVE_SESSION = new AtomicReference<>();
    private static final Object LOCK = new Object();

    // Guarded by LOCK. A generation of 0 means none; activeText is null when no line is active.
    private static long activeGeneration;
    private static Integer activeEntityId;
    private static String activeText;
    /**
     * Non-zero while a beginNew generation has not cleared itself; beginOverlay never sets it.
     */
    private static long busyGeneration;
    /**
     * Non-zero only for a beginNew(true) generation, and reset by the next beginNew or stopAll.
     */
    private static long forceAudibleGeneration;

    private record PlayingLine(SourceDataLine line, VerityEntity verity) {
    }

    private SpeechPlayback() {
    }

    public static long beginNew() {
        return beginNew(false);
    }

    /** Invalidate prior work and silence immediately, even while a synthesis request is still awaiting headers. */
    public static long beginNew(boolean forceAudible) {
        long generation;
        synchronized (LOCK) {
            // Incremented under LOCK together with clearing the line, so setActiveLine never pairs
            // the new number with the old line.
            generation = GENERATION.incrementAndGet();
            clearLineState();
            busyGeneration = generation;
            forceAudibleGeneration = forceAudible ? generation : 0L;
        }
        // Sets the shared flag at once, so audio already playing stops at its next read.
        AiAPI.cancelCurrentSpeech = true;
        // Interrupted outside LOCK, so session code never runs while the lock is held.
        interruptLiveSession();
        return generation;
    }

    /** A new generation for a clip played while nothing else speaks; it silences nothing and is not busy. */
    public static long beginOverlay() {
        synchronized (LOCK) {
            long generation = GENERATION.incrementAndGet();
            // Busy and force-audible state are left as they were, so an earlier beginNew
            // generation stays busy until it clears itself.
            clearLineState();
            return generation;
        }
    }

    public static boolean isCurrent(long generation) {
        return GENERATION.get() == generation;
    }

    /** Clear the global silence flag only when this request is still the current one immediately before playback. */
    public static void clearCancelForPlayback(long generation) {
        // An older request that reaches here late cannot clear the flag that newer speech has set.
        if (isCurrent(generation)) {
            AiAPI.cancelCurrentSpeech = false;
        }
    }

    /** Records the line of the current generation. */
    public static void setActiveLine(Integer entityId, String text) {
        synchronized (LOCK) {
            // Takes the generation current at this moment, not one passed in, so a line set after
            // a newer beginNew belongs to that newer generation.
            activeGeneration = GENERATION.get();
            activeEntityId = entityId;
            // A null text is stored as "" so that hasActiveLine still reports the line.
            activeText = text == null ? "" : text;
        }
    }

    /** Clears the line and the busy flag only when they belong to this generation. */
    public static void clearActiveLine(long generation) {
        synchronized (LOCK) {
            // A stale generation leaves a newer line and busy flag in place.
            if (activeGeneration == generation) {
                activeGeneration = 0L;
                activeEntityId = null;
                activeText = null;
            }
            if (busyGeneration == generation) {
                busyGeneration = 0L;
            }
        }
    }

    public static void clearBusy(long generation) {
        synchronized (LOCK) {
            if (busyGeneration == generation) {
                busyGeneration = 0L;
            }
        }
    }

    public static boolean isBusy() {
        synchronized (LOCK) {
            return busyGeneration != 0L;
        }
    }

    public static boolean hasActiveLine() {
        synchronized (LOCK) {
            return activeText != null;
        }
    }

    public static boolean isSameActiveLine(Integer entityId, String text) {
        synchronized (LOCK) {
            // Entity ids compare by value, and two null ids count as equal.
            return activeText != null && activeText.equals(text) && Objects.equals(activeEntityId, entityId);
        }
    }

    /** True while an audio line is open and playing speech. */
    public static boolean isLineActive() {
        return !LINES.isEmpty();
    }

    public static boolean hasLiveSession() {
        return LIVE_SESSION.get() != null;
    }

    public static String activeText() {
        synchronized (LOCK) {
            return activeText == null ? "" : activeText;
        }
    }

    public static int activeEntityId() {
        synchronized (LOCK) {
            // -1 stands for no entity.
            return activeEntityId == null ? -1 : activeEntityId;
        }
    }

    public static boolean isForceAudible(long generation) {
        synchronized (LOCK) {
            // The zero check keeps a generation of 0 from matching the cleared state.
            return forceAudibleGeneration != 0L && forceAudibleGeneration == generation;
        }
    }

    public static void registerLine(SourceDataLine line, VerityEntity verity) {
        LINES.add(new PlayingLine(line, verity));
    }

    public static void unregisterLine(SourceDataLine line) {
        // Matches by identity, so every registration of that same line object is removed.
        LINES.removeIf(playing -> playing.line() == line);
    }

    public static void registerLiveSession(FishLiveSession session) {
        LIVE_SESSION.set(session);
    }

    /** Only the session that is registered clears itself, so a late cleanup leaves a newer one alone. */
    public static void clearLiveSession(FishLiveSession session) {
        LIVE_SESSION.compareAndSet(session, null);
    }

    /** A new chat line stops whatever is being spoken. */
    public static void interruptForIncomingChat() {
        stopAll();
    }

    /** Leaving the world stops playback and clears the line. */
    public static void shutdownPlayback() {
        stopAll();
    }

    private static void stopAll() {
        synchronized (LOCK) {
            // Makes every in-flight request stale; unlike beginNew, no generation is left busy.
            GENERATION.incrementAndGet();
            clearLineState();
            busyGeneration = 0L;
            forceAudibleGeneration = 0L;
        }
        AiAPI.cancelCurrentSpeech = true;
        interruptLiveSession();
        // Lines are only stopped here; the thread that opened each one closes it.
        for (PlayingLine playing : LINES) {
            // A failure on one line is swallowed so that the remaining lines still get stopped.
            try {
                if (playing.line().isOpen()) {
                    playing.line().stop();
                    playing.line().flush();
                }
            } catch (Exception ignored) {
            }
            if (playing.verity() != null) {
                // Reset even when the line was already closed.
                playing.verity().clientIsTalking = false;
            }
        }
    }

    private static void interruptLiveSession() {
        FishLiveSession session = LIVE_SESSION.get();
        if (session != null) {
            session.interrupt();
        }
    }

    private static void clearLineState() {
        activeGeneration = 0L;
        activeEntityId = null;
        activeText = null;
    }
}
