/*
 * Keeps the client's clone voice id in one static field, where an empty or blank string means
 * there is no clone.
 */
package com.velmeren.veritycartesia.voice;

import java.util.Optional;

public final class VoiceCloneClientState {
    private static String cloneVoiceId = "";

    private VoiceCloneClientState() {}

    public static void setCloneVoiceId(String voiceId) {
        // Null becomes empty and other ids are trimmed, so hasClone and cloneVoiceId always agree.
        cloneVoiceId = voiceId == null ? "" : voiceId.trim();
    }

    public static Optional<String> cloneVoiceId() {
        if (cloneVoiceId == null || cloneVoiceId.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(cloneVoiceId);
    }

    public static boolean hasClone() {
        return cloneVoiceId != null && !cloneVoiceId.isBlank();
    }

    public static void clear() {
        cloneVoiceId = "";
    }
}
