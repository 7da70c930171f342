/*
 * Limits concurrent TTS requests with one static semaphore of two permits shared by all callers.
 * Each successful acquire must be paired with exactly one release. A plain Semaphore accepts extra
 * releases, and each one raises the number of available slots.
 */
package com.velmeren.veritycartesia.tts;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Caps how many TTS requests may be in flight at once.
 */
public final class TtsRequestGate {
    public static final int MAX_CONCURRENT = 2;

    private static final Semaphore PERMITS = new Semaphore(MAX_CONCURRENT);

    private TtsRequestGate() {
    }

    /**
     * Returns at once, giving false when both permits are taken.
     */
    public static boolean tryAcquire() {
        return PERMITS.tryAcquire();
    }

    /**
     * Waits up to the timeout for a permit and throws InterruptedException if interrupted while
     * waiting.
     */
    public static boolean tryAcquire(long timeout, TimeUnit unit)
        throws InterruptedException {
        return PERMITS.tryAcquire(timeout, unit);
    }

    public static void release() {
        PERMITS.release();
    }

    /** Remaining request slots. */
    public static int availablePermits() {
        return PERMITS.availablePermits();
    }
}
