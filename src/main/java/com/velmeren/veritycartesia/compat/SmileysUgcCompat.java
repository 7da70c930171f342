package com.velmeren.veritycartesia.compat;

/** Runtime bridge to Smiley's UGC Content without requiring it at compile time. */
public final class SmileysUgcCompat {
    private SmileysUgcCompat() {}

    /** True when Smiley's UGC Content is installed and its master toggle is enabled. */
    public static boolean isUgcEnabled() {
        // Reflection keeps the UGC mod optional: a missing class, missing method or any error
        // thrown by it all count as disabled.
        try {
            Class<?> config = Class.forName("com.lanrafen.smileysugc.config.SmileysUgcConfig");
            Object result = config.getMethod("isEnabled").invoke(null);
            // Any non-Boolean or null result is treated as disabled.
            return Boolean.TRUE.equals(result);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
