/*
 * Holds the mod ID string in a class that cannot be instantiated.
 */
package com.lanrafen.smileysugc;

public final class SmileysUgcMod {
    public static final String MOD_ID = "smileys_verity_suite";

    private SmileysUgcMod() {
    }
}
