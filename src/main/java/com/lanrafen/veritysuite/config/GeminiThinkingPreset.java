package com.lanrafen.veritysuite.config;

/**
 * Thinking levels sent for each selectable preset; apiValue is the level handed to the model
 * builder and displayName is the label shown to users.
 */
public enum GeminiThinkingPreset {
    /**
     * NONE still sends a level, "minimal"; no preset leaves the thinking level out of the request.
     */
    NONE("minimal", "None"),
    LOW("low", "Low"),
    HIGH("high", "High");

    private final String apiValue;
    private final String displayName;

    GeminiThinkingPreset(String apiValue, String displayName) {
        this.apiValue = apiValue;
        this.displayName = displayName;
    }

    public String apiValue() {
        return apiValue;
    }

    public String displayName() {
        return displayName;
    }
}
