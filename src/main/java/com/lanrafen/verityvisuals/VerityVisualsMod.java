/*
 * Holds the mod id string and the shared SLF4J logger named after it. The class is never
 * instantiated.
 */
package com.lanrafen.verityvisuals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerityVisualsMod {
    public static final String MOD_ID = "smileys_verity_suite";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private VerityVisualsMod() {}
}
