/*
 * Reads and writes a karma value kept in each player's PlayerVerityRecord inside SuiteWorldData.
 * Every value it returns or stores passes through clamp, so callers only see numbers from 0 to 20
 * even if the stored value is outside that range. Writers fetch the record, set the clamped value,
 * then call dirty so the change is saved with the world.
 */
package com.lanrafen.veritysuite.server;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Per-player karma stored in the world data.
 *  Range [0, 20].
 *
 */
public final class SuiteKarma {

    private SuiteKarma() {
    }

    /**
     * The record is looked up by the player's UUID in the world data reached through the player's
     * level. SuiteWorldData.record creates a record for a player who has none, so this never
     * returns null.
     */
    public static float get(ServerPlayer player) {
        if (player == null) {
            return 10f; // midpoint when there is no player
        }
        PlayerVerityRecord record = SuiteWorldData.get(player.m_284548_())
                .record(player.m_20148_());
        return clamp(record.karma());
    }

    /**
     * Any Throwable raised while reading, for example from the world data lookup, returns the
     * clamped fallback instead. A fallback of 25 would give 20.
     */
    public static float get(ServerLevel level, UUID owner, float fallback) {
        if (level == null || owner == null) {
            return clamp(fallback);
        }
        try {
            PlayerVerityRecord record = SuiteWorldData.get(level).record(owner);
            return clamp(record.karma());
        } catch (Throwable ignored) {
            return clamp(fallback);
        }
    }

    public static void add(ServerLevel level, UUID owner, float delta) {
        if (level == null || owner == null) {
            return;
        }
        SuiteWorldData data = SuiteWorldData.get(level);
        PlayerVerityRecord record = data.record(owner);
        // The stored value is clamped before the delta is added, so an out-of-range stored karma
        // is normalised first; the sum is clamped too.
        record.setKarma(clamp(get(level, owner, record.karma()) + delta));
        // Without dirty the new karma may not be written out with the world data.
        data.dirty();
    }

    public static void set(ServerPlayer player, float value) {
        if (player == null) {
            return;
        }
        SuiteWorldData data = SuiteWorldData.get(player.m_284548_());
        data.record(player.m_20148_()).setKarma(clamp(value));
        data.dirty();
    }

    public static void set(ServerLevel level, UUID owner, float value) {
        if (level == null || owner == null) {
            return;
        }
        SuiteWorldData data = SuiteWorldData.get(level);
        data.record(owner).setKarma(clamp(value));
        data.dirty();
    }

    /**
     * The sum goes through set, which clamps it. With stored karma 19.5 and a delta of 2, set
     * receives 21.5 and stores 20. A null player does nothing: get yields 10, but set returns
     * early.
     */
    public static void add(ServerPlayer player, float delta) {
        set(player, get(player) + delta);
    }

    /**
     * For example, 25 becomes 20, -3 becomes 0, and 7.5 is kept.
     */
    public static float clamp(float value) {
        return Math.max(0f, Math.min(20f, value));
    }
}
