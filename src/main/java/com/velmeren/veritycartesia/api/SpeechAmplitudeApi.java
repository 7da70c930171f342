package com.velmeren.veritycartesia.api;

import com.velmeren.veritycartesia.tts.SpeechAmplitudeTracker;

/** Read current TTS amplitude from speech playback. */
public final class SpeechAmplitudeApi {

    private SpeechAmplitudeApi() {
    }

    /** Amplitude for the active Verity TTS stream. */
    public static float getAmplitude() {
        return SpeechAmplitudeTracker.get().getAmplitude();
    }

    /**
     * Amplitude for a specific entity.
     */
    public static float getAmplitude(int entityId) {
        // Use speakingEntityId() to pick the entity whose amplitude tracks the current line.
        return SpeechAmplitudeTracker.get().getAmplitude(entityId);
    }

    /** True while a stream is active and amplitude is non-zero. */
    public static boolean isSpeaking() {
        // Both checks read the tracker twice, so a stream ending between calls can briefly report
        // false with a stale amplitude.
        return SpeechAmplitudeTracker.get().isStreamActive()
                && SpeechAmplitudeTracker.get().getAmplitude() > 0f;
    }

    /** True while a speech stream is active. */
    public static boolean isStreamActive() {
        return SpeechAmplitudeTracker.get().isStreamActive();
    }

    /** Entity ID of the speaking Verity for {@link #getAmplitude(int)}. */
    public static int speakingEntityId() {
        return SpeechAmplitudeTracker.get().speakingEntityId();
    }
}
