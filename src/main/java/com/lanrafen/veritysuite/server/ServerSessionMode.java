package com.lanrafen.veritysuite.server;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.ModList;

public final class ServerSessionMode {
    /**
     * Keyed by identity so each server instance is tracked separately; entries stay until clear is
     * called.
     */
    private static final Map<MinecraftServer, Boolean> ESSENTIAL_MULTIPLAYER =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private ServerSessionMode() {
    }

    public static boolean isMultiplayer(MinecraftServer server) {
        if (server == null) return false;
        // Dedicated and published (LAN) servers can be classified immediately.
        if (server.m_6982_() || server.m_6992_()) return true;
        // Otherwise only a session flagged by observe counts as multiplayer.
        return Boolean.TRUE.equals(ESSENTIAL_MULTIPLAYER.get(server));
    }

    /** @return true only when this call changes a running session from singleplayer to multiplayer. */
    public static boolean observe(MinecraftServer server, int playerCount) {
        // Dedicated and LAN servers already count as multiplayer, so they are never recorded here.
        if (server == null || server.m_6982_() || server.m_6992_()) return false;
        // A session only switches to multiplayer when Essential is present and at least two
        // players are online.
        if (!essentialPresent() || playerCount < 2) return false;
        // Checking and setting under the map lock ensures that concurrent callers see only one
        // true result.
        synchronized (ESSENTIAL_MULTIPLAYER) {
            if (Boolean.TRUE.equals(ESSENTIAL_MULTIPLAYER.get(server))) return false;
            ESSENTIAL_MULTIPLAYER.put(server, true);
            return true;
        }
    }

    public static void clear(MinecraftServer server) {
        if (server != null) ESSENTIAL_MULTIPLAYER.remove(server);
    }

    private static boolean essentialPresent() {
        try {
            if (ModList.get().isLoaded("essential")) return true;
        } catch (Throwable ignored) {
            // ModList may be unavailable; fall back to a class lookup.
        }
        try {
            // The class is looked up without initializing it, only to detect presence.
            Class.forName("gg.essential.api.EssentialAPI", false, Thread.currentThread().getContextClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
