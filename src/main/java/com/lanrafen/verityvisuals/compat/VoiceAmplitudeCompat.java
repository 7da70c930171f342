package com.lanrafen.verityvisuals.compat;

import java.lang.reflect.Method;

/**
 * Bridge to {@code SpeechAmplitudeApi} in verity_cartesia.
 * <p>Optional-mod bridge: resolved reflectively so the class loads when cartesia is absent.
 * Every read falls back to -1 (or false) when the API or one of its methods is missing.
 */
public final class VoiceAmplitudeCompat {

    /**
     * Guards the one-time reflective lookup so concurrent first callers resolve the API only once.
     */
    private static final Object LOCK = new Object();

    /**
     * Volatile so the double-checked read outside the lock sees the method fields written before
     * it was set.
     */
    private static volatile boolean resolved;
    private static Method getAmplitudeGlobal;
    private static Method getAmplitudeByEntity;
    private static Method isStreamActiveMethod;
    private static Method speakingEntityIdMethod;

    private VoiceAmplitudeCompat() {}

    /**
     * Reads global speech amplitude, or -1 when the compat API is absent or the call
     * fails or returns a non-number.
     */
    public static float getAmplitude() {
        // Resolution happens lazily on first use, so the optional mod is looked up only when a
        // visual actually asks.
        resolve();
        if (getAmplitudeGlobal == null) return -1f;
        try {
            Object value = getAmplitudeGlobal.invoke(null);
            // A Float result is returned as is; any other Number is narrowed, so an API returning
            // double or int still works.
            if (value instanceof Float f) return f;
            if (value instanceof Number n) return n.floatValue();
        } catch (Throwable ignored) {
            // Compat must never break rendering.
        }
        return -1f;
    }

    /**
     * Reads speech amplitude for one entity, or -1 when the compat API is absent or the
     * call fails or returns a non-number.
     */
    public static float getAmplitude(int speakerEntityId) {
        resolve();
        if (getAmplitudeByEntity == null) return -1f;
        try {
            Object value = getAmplitudeByEntity.invoke(null, speakerEntityId);
            if (value instanceof Float f) return f;
            if (value instanceof Number n) return n.floatValue();
        } catch (Throwable ignored) {
            // Compat must never break rendering.
        }
        return -1f;
    }

    /**
     * Reports whether a speech stream is playing, or false when the method is absent, the call
     * fails or the result is not a Boolean.
     */
    public static boolean isStreamActive() {
        resolve();
        if (isStreamActiveMethod == null) return false;
        try {
            Object value = isStreamActiveMethod.invoke(null);
            return value instanceof Boolean active && active;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the speaking entity id, or -1 when unavailable; callers must treat -1 as "no
     * speaker".
     */
    public static int speakingEntityId() {
        resolve();
        if (speakingEntityIdMethod == null) return -1;
        try {
            Object value = speakingEntityIdMethod.invoke(null);
            if (value instanceof Integer i) return i;
            if (value instanceof Number n) return n.intValue();
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private static void resolve() {
        if (resolved) return;
        // Double-checked locking: the second test stops a thread that waited on the lock from
        // resolving again.
        synchronized (LOCK) {
            if (resolved) return;
            try {
                Class<?> api = Class.forName("com.velmeren.veritycartesia.api.SpeechAmplitudeApi");
                // Both amplitude methods are required; if either is missing the outer catch clears
                // every handle, including optional ones already found.
                getAmplitudeGlobal = api.getMethod("getAmplitude");
                getAmplitudeByEntity = api.getMethod("getAmplitude", int.class);
                try {
                    // The stream and speaker methods are optional, so an older API without them
                    // keeps amplitude working.
                    isStreamActiveMethod = api.getMethod("isStreamActive");
                } catch (NoSuchMethodException ignored) {
                    isStreamActiveMethod = null;
                }
                try {
                    speakingEntityIdMethod = api.getMethod("speakingEntityId");
                } catch (NoSuchMethodException ignored) {
                    speakingEntityIdMethod = null;
                }
            } catch (Throwable ignored) {
                getAmplitudeGlobal = null;
                getAmplitudeByEntity = null;
                isStreamActiveMethod = null;
                speakingEntityIdMethod = null;
            }
            // Set even after failure, so a missing mod is probed once and every later call returns
            // the fallback immediately.
            resolved = true;
        }
    }
}
