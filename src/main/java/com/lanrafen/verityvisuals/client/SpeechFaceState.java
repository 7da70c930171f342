package com.lanrafen.verityvisuals.client;

import com.velmeren.veritycartesia.tts.SpeechPlayback;
import com.lanrafen.verityvisuals.compat.VoiceAmplitudeCompat;

import varmite.verity.entity.verity.VerityEntity;

/**
 * Gates talking faces on audible helper speech.
 * Switches to a talking face once speech is heard, stays on it through short pauses,
 * and snaps to the base face after the stream has been silent for too long.
 */
public final class SpeechFaceState {
    private static boolean streamActive;
    private static boolean hasHeardSound;
    private static boolean speechPaused;
    private static double silenceAccumSec;
    private static int activeEntityId = -1;

    /** Continuous silence before falling back to the non-talking face. */
    private static final double PAUSE_FALLBACK_SEC = 0.30;

    private SpeechFaceState() {}

    public static void tick() {
        // When the stream ends all state resets, so the next stream starts not yet heard.
        if (!VoiceAmplitudeCompat.isStreamActive()) {
            reset();
            return;
        }

        streamActive = true;
        activeEntityId = VoiceAmplitudeCompat.speakingEntityId();
        if (activeEntityId < 0) {
            activeEntityId = SpeechPlayback.activeEntityId();
        }

        // Without a known speaker the overall stream amplitude is used.
        float amplitude = activeEntityId >= 0
            ? VoiceAmplitudeCompat.getAmplitude(activeEntityId)
            : VoiceAmplitudeCompat.getAmplitude();
        if (amplitude > 0f) {
            hasHeardSound = true;
            silenceAccumSec = 0.0;
            speechPaused = false;
            return;
        }

        // Silence before any sound keeps the base face and accumulates nothing.
        if (!hasHeardSound) {
            return;
        }

        // Short pauses stay on the talking face; long silence falls back to base.
        silenceAccumSec += 0.05;
        if (silenceAccumSec >= PAUSE_FALLBACK_SEC) {
            speechPaused = true;
        }
    }

    /** Talking face for the currently speaking helper entity. */
    public static boolean showTalkingFace(VerityEntity entity) {
        if (!streamActive || !hasHeardSound || speechPaused) {
            return false;
        }
        return activeEntityId >= 0 && entity.m_19879_() == activeEntityId;
    }

    /** Talking face for held items while speech is active. */
    public static boolean showTalkingFaceForHeldItem() {
        return streamActive && hasHeardSound && !speechPaused;
    }

    public static void reset() {
        streamActive = false;
        hasHeardSound = false;
        speechPaused = false;
        silenceAccumSec = 0.0;
        activeEntityId = -1;
    }
}
