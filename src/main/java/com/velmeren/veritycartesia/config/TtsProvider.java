/*
 * Two TTS back ends, each carrying the display name used in player messages; other() returns
 * whichever one this is not.
 */
package com.velmeren.veritycartesia.config;

public enum TtsProvider {
    FISH("Fish Audio"),
    CARTESIA("Cartesia");

    private final String displayName;

    TtsProvider(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public TtsProvider other() {
        return this == CARTESIA ? FISH : CARTESIA;
    }
}
