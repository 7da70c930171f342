package com.lanrafen.veritysuite.api;

/** Access to the suite profile attached to a Verity. */
public interface SuiteVerityAccess {
    String suiteProfileId();
    String suiteProfileName();
    String suiteVoiceId();
    int suiteProfileHue();
    void suiteSetProfile(String id, String name, String voiceId, int hue);
    /**
     * Callers without a hue get 0.
     */
    default void suiteSetProfile(String id, String name, String voiceId) { suiteSetProfile(id, name, voiceId, 0); }
}
