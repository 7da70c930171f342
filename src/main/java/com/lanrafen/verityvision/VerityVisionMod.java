package com.lanrafen.verityvision;

/**
 * Shared identifiers for the vision module of the suite.
 */
public final class VerityVisionMod {

    /**
     * Forge mod id shared by the registrations, event subscribers and sound namespace below.
     */
    public static final String MOD_ID = "smileys_verity_suite";

    private VerityVisionMod() {}
}
