/*
 * Three presets pairing a message count with a label, Short 5, Medium 10 and Long 20; messages()
 * and displayName() return them as given.
 */
package com.lanrafen.veritysuite.config;

public enum MemoryWindowPreset {
    SHORT(5, "Short"),
    MEDIUM(10, "Medium"),
    LONG(20, "Long");

    private final int messages;
    private final String displayName;

    MemoryWindowPreset(int messages, String displayName) {
        this.messages = messages;
        this.displayName = displayName;
    }

    public int messages() {
        return messages;
    }

    public String displayName() {
        return displayName;
    }
}
