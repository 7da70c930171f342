package com.velmeren.veritycartesia.voice;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Server-side time window during which force-mimic is active for a player. */
public final class ForceMimicSession {
    /**
     * Each mark restarts a 15 second window from the current time.
     */
    private static final long WINDOW_MS = 15_000L;
    private static final ConcurrentHashMap<UUID, Long> ACTIVE_UNTIL = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, String> VOICE_OVERRIDE = new ConcurrentHashMap<>();

    private ForceMimicSession() {}

    public static void mark(UUID playerId, String voiceId) {
        if (playerId == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long previous = ACTIVE_UNTIL.put(playerId, now + WINDOW_MS);
        // A blank voice keeps an earlier override only while its window is still open.
        if (voiceId != null && !voiceId.isBlank()) {
            VOICE_OVERRIDE.put(playerId, voiceId.trim());
        } else if (previous == null || now > previous) {
            VOICE_OVERRIDE.remove(playerId);
        }
    }

    public static void mark(UUID playerId) {
        mark(playerId, null);
    }

    public static boolean isActive(UUID playerId) {
        if (playerId == null) {
            return false;
        }
        Long until = ACTIVE_UNTIL.get(playerId);
        if (until == null) {
            return false;
        }
        if (System.currentTimeMillis() > until) {
            // Two-argument remove leaves the entry alone if another mark extended the window
            // meanwhile.
            // The voice override lives only as long as the window; expiry is noticed lazily on the
            // next check, and a mark that renewed the window keeps its override.
            if (ACTIVE_UNTIL.remove(playerId, until)) {
                VOICE_OVERRIDE.remove(playerId);
            }
            return false;
        }
        return true;
    }

    /** Voice to use while the window is active, or null if none is set. */
    public static String voiceOverride(UUID playerId) {
        if (!isActive(playerId)) {
            return null;
        }
        String voice = VOICE_OVERRIDE.get(playerId);
        return voice == null || voice.isBlank() ? null : voice;
    }
}
