package com.lanrafen.verityvision.vision;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Client-side rate limiter for Gemini vision requests.
 *
 * <p>Enforces a hard cap of 15 requests per sliding one-minute window.
 * Requests that exceed the limit are rejected rather than queued.</p>
 */
public final class GeminiVisionRateLimiter {

    public static final int MAX_REQUESTS_PER_MINUTE = 15;
    private static final long WINDOW_MS = 60_000L;

    /**
     * Send times of accepted requests, oldest first; only tryAcquire adds entries.
     */
    private static final Deque<Long> timestamps = new ArrayDeque<>();

    private GeminiVisionRateLimiter() {}

    /**
     * Attempts to acquire a slot in the current minute window.
     *
     * @return {@code true} if a request is allowed (slot consumed),
     *         {@code false} if the per-minute cap has been reached.
     */
    public static synchronized boolean tryAcquire() {
        long now = System.currentTimeMillis();
        prune(now);
        // Rejected calls record nothing, so a caller spamming requests does not push its own
        // window further out.
        if (timestamps.size() >= MAX_REQUESTS_PER_MINUTE) {
            return false;
        }
        timestamps.addLast(now);
        return true;
    }

    private static void prune(long now) {
        // An entry exactly 60000 ms old has left the window; for example, 15 sends at t=0 allow
        // the next at t=60000.
        while (!timestamps.isEmpty() && now - timestamps.peekFirst() >= WINDOW_MS) {
            timestamps.removeFirst();
        }
    }
}
