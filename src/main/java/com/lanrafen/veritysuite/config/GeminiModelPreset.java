/*
 * Two Gemini presets, each pairing a model identifier with a short display label; model() and
 * displayName() return them as given.
 */
package com.lanrafen.veritysuite.config;

public enum GeminiModelPreset {
    FAST("gemini-3.5-flash-lite", "Fast"),
    SMART("gemini-3.6-flash", "Smart");

    private final String model;
    private final String displayName;

    GeminiModelPreset(String model, String displayName) {
        this.model = model;
        this.displayName = displayName;
    }

    public String model() {
        return model;
    }

    public String displayName() {
        return displayName;
    }
}
