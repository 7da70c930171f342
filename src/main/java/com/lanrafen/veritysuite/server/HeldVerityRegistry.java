/*
 * Keeps a process-wide, thread-safe map from an owner's UUID to the one Verity entity currently
 * tracked for them. Calling remember again for the same owner replaces the earlier entry. A null
 * owner is ignored by remember, get and clear, and remember also ignores a null entity.
 */
package com.lanrafen.veritysuite.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import varmite.verity.entity.verity.VerityEntity;

/** Active server entity for a player while their Verity item is selected/held. */
public final class HeldVerityRegistry {
    private static final Map<UUID, VerityEntity> HELD = new ConcurrentHashMap<>();

    private HeldVerityRegistry() {
    }

    public static void remember(UUID owner, VerityEntity entity) {
        if (owner != null && entity != null) HELD.put(owner, entity);
    }

    public static VerityEntity get(UUID owner) {
        return owner == null ? null : HELD.get(owner);
    }

    public static void clear(UUID owner) {
        if (owner != null) HELD.remove(owner);
    }

    public static void clearAll() {
        HELD.clear();
    }
}
