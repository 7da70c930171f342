// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
    private static final Logger LOGGER = LoggerFactory.getLogger(Util.class);

    private Util() {
    }

    public static OS m_137581_() {
        // Minecraft detects the actual platform instead.
        return OS.DESKTOP;
    }

    // No browser here: opening a link is logged.
    public enum OS {
        DESKTOP;

        public void m_137648_(URI uri) {
            LOGGER.info("Opening link {}", uri);
        }

        public void m_137646_(String uri) {
            m_137648_(URI.create(uri));
        }
    }
}
