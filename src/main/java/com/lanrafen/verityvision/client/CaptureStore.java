package com.lanrafen.verityvision.client;

/**
 * Holds the current manual screenshot (if any) until it is consumed by a chat
 * message. Thread-safe; access is synchronized.
 */
public final class CaptureStore {

    /**
     * Null or empty means no pending capture; writes and reads go through the synchronized
     * methods.
     */
    private static byte[] jpeg;

    private CaptureStore() {}

    /** Stores a new HUD-less screenshot to be used with the next chat message. */
    public static synchronized void set(byte[] imageJpeg) {
        jpeg = imageJpeg;
    }

    public static synchronized boolean hasCapture() {
        return jpeg != null && jpeg.length > 0;
    }

    /** @return the pending screenshot without clearing it, or {@code null}. */
    public static synchronized byte[] peek() {
        return jpeg;
    }

    /** Returns the pending screenshot and clears it, or {@code null} if none. */
    public static synchronized byte[] take() {
        // Read and clear happen under one lock, so a capture is consumed by at most one caller.
        byte[] taken = jpeg;
        jpeg = null;
        return taken;
    }

    /** Deletes any pending screenshot. */
    public static synchronized void clear() {
        jpeg = null;
    }
}
