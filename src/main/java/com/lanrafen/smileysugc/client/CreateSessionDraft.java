/*
 * Keeps the Create tab's five text values in static fields, so typed text survives tab switches,
 * screen rebuilds and reopening the screen for as long as the game process runs. The values are
 * replaced only all together through save, which stores null as an empty string, so the getters
 * never return null.
 */
package com.lanrafen.smileysugc.client;

public final class CreateSessionDraft {
    private static String customName = "";
    private static String hue = "";
    private static String voiceId = "";
    private static String identity = "";
    private static String rules = "";

    private CreateSessionDraft() {
    }

    public static String customName() {
        return customName;
    }

    public static String hue() {
        return hue;
    }

    public static String voiceId() {
        return voiceId;
    }

    public static String identity() {
        return identity;
    }

    public static String rules() {
        return rules;
    }

    public static void save(String newCustomName, String newHue, String newVoiceId, String newIdentity, String newRules) {
        customName = newCustomName != null ? newCustomName : "";
        hue = newHue != null ? newHue : "";
        voiceId = newVoiceId != null ? newVoiceId : "";
        identity = newIdentity != null ? newIdentity : "";
        rules = newRules != null ? newRules : "";
    }
}
