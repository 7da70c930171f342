/*
 * Decides how many characters of a streamed reply should be visible at a given moment. beginTyping
 * records the body and an estimated fallback rate. Once playback starts, a lock call sets a rate
 * tied to the audio, either spread over a known duration or taken from the speed setting.
 * targetTypedChars uses the locked rate only when the spoken text matches the body with emotion
 * tags stripped. The fields are volatile, so a lock written on another thread is seen by the next
 * tick.
 */
package com.velmeren.veritycartesia.client.textstream;

import com.velmeren.veritycartesia.config.CartesiaConfig;
import com.velmeren.veritycartesia.util.EmotionTags;

/** Keeps chat text reveal aligned with spoken audio duration. */
public final class TextStreamTtsSync {
    /** Rough speech rate before speed modifier (chars/sec at 1.0). */
    private static final double BASE_CHARS_PER_SECOND = 14.0;

    private static volatile String syncedPlainText = "";
    private static volatile int streamCharCount;
    private static volatile long playbackStartMs;
    private static volatile double msPerChar;
    private static volatile long fallbackStartMs;
    private static volatile double fallbackMsPerChar;

    private TextStreamTtsSync() {
    }

    public static void reset() {
        syncedPlainText = "";
        streamCharCount = 0;
        playbackStartMs = 0L;
        msPerChar = 0.0;
        fallbackStartMs = 0L;
        fallbackMsPerChar = 0.0;
    }

    public static void beginTyping(String bodyPlain) {
        streamCharCount = bodyPlain == null ? 0 : bodyPlain.length();
        syncedPlainText = normalize(bodyPlain);
        fallbackStartMs = System.currentTimeMillis();
        fallbackMsPerChar = estimateMsPerChar();
    }

    /** Locks the reveal rate to a known playback duration. */
    public static void lockKnownPlayback(String spokenText, long durationMs) {
        // With no body, or a duration of zero or less, the lock is skipped and the fallback rate
        // stays in use.
        if (streamCharCount <= 0 || durationMs <= 0L) {
            return;
        }
        applySpokenText(spokenText);
        playbackStartMs = System.currentTimeMillis();
        // For example, 70 characters over 5,000 ms gives about 71.4 ms per character.
        msPerChar = (double) durationMs / (double) streamCharCount;
    }

    /** Locks the reveal rate to the estimated speech rate when the duration is unknown. */
    public static void lockStreamingPlayback(String spokenText) {
        if (streamCharCount <= 0) {
            return;
        }
        applySpokenText(spokenText);
        playbackStartMs = System.currentTimeMillis();
        msPerChar = estimateMsPerChar();
    }

    public static int targetTypedChars(String bodyPlain, long nowMs) {
        if (bodyPlain == null || bodyPlain.isEmpty()) {
            return 0;
        }
        // The locked rate applies only when the playback text matches this body, so audio for a
        // different line does not set the pace.
        if (playbackStartMs > 0L && msPerChar > 0.0 && textsMatch(bodyPlain)) {
            return rateTypedChars(nowMs, playbackStartMs, msPerChar, bodyPlain.length());
        }
        // Hold the text back for a while so playback can start first.
        if (shouldWaitForTts() && fallbackStartMs > 0L && nowMs - fallbackStartMs < 10_000L) {
            return 0;
        }
        // After the 10 s hold, or straight away when TTS is disabled, the reveal runs at the
        // estimated rate counted from beginTyping. It therefore jumps ahead by the time already
        // waited: at 10 s and 71.4 ms per character, 140 characters appear at once, capped at the
        // body length.
        if (fallbackStartMs > 0L && fallbackMsPerChar > 0.0) {
            return rateTypedChars(nowMs, fallbackStartMs, fallbackMsPerChar, bodyPlain.length());
        }
        return 0;
    }

    private static int rateTypedChars(long nowMs, long startMs, double charMs, int length) {
        long elapsed = nowMs - startMs;
        if (elapsed <= 0L) {
            return 0;
        }
        // The division rounds down; for example, 750 ms at 71.4 ms per character gives 10.
        int target = (int) (elapsed / charMs);
        return Math.min(length, Math.max(0, target));
    }

    private static void applySpokenText(String spokenText) {
        String normalized = normalize(spokenText);
        // An empty spoken text keeps the body text that beginTyping recorded.
        if (!normalized.isEmpty()) {
            syncedPlainText = normalized;
        }
    }

    private static boolean shouldWaitForTts() {
        return CartesiaConfig.isEnabled();
    }

    private static boolean textsMatch(String bodyPlain) {
        if (syncedPlainText.isEmpty()) {
            // With no text recorded, any body counts as a match.
            return true;
        }
        return normalize(bodyPlain).equals(syncedPlainText);
    }

    private static double estimateMsPerChar() {
        // Speed is floored at 0.1. For example, speed 1.0 gives 1000 / 14 ≈ 71.4 ms per character,
        // and speed 2.0 gives about 35.7.
        double speed = Math.max(0.1, CartesiaConfig.activeSpeed());
        double charsPerSecond = BASE_CHARS_PER_SECOND * speed;
        return 1000.0 / charsPerSecond;
    }

    private static String normalize(String text) {
        return EmotionTags.strip(text).trim();
    }
}
