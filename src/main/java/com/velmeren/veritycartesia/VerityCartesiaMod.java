/*
 * Holds the mod identifier that the event subscribers register under; the class cannot be
 * instantiated.
 */
package com.velmeren.veritycartesia;

public final class VerityCartesiaMod {
    public static final String MOD_ID = "smileys_verity_suite";

    private VerityCartesiaMod() {
    }
}
