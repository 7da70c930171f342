package com.lanrafen.smileysugc.tts;

import java.util.concurrent.atomic.AtomicLong;

import varmite.verity.entity.llm.AiAPI;

/** Coordinates cancellation of previous speech before new audio becomes current. */
public final class SpeechPlayback {
    private static final AtomicLong GENERATION = new AtomicLong();

    private SpeechPlayback() {
    }

    /** Invalidate prior work and silence immediately, even while a synthesis request is still awaiting headers. */
    public static long beginNew() {
        long generation = GENERATION.incrementAndGet();
        // Sets the shared flag at once, so audio already playing stops at its next read.
        AiAPI.cancelCurrentSpeech = true;
        return generation;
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
}
