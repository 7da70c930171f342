/*
 * Keeps one PlayerVerityRecord per player UUID as saved data that is written with the world. get
 * always resolves the overworld's storage, so every dimension shares one map. load and m_7176_
 * convert that map to and from a "players" list in which each entry carries an "owner" UUID.
 */
package com.lanrafen.veritysuite.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class SuiteWorldData extends SavedData {
    public static final String STORAGE_ID = "smileys_verity_suite_players";
    private final Map<UUID, PlayerVerityRecord> players = new HashMap<>();

    public static SuiteWorldData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(SuiteWorldData::load, SuiteWorldData::new, STORAGE_ID);
    }

    public static SuiteWorldData load(CompoundTag tag) {
        SuiteWorldData data = new SuiteWorldData();
        // Type 10 selects compound entries, so other entry types are not read. Entries without an
        // owner are dropped.
        ListTag list = tag.m_128437_("players", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag value = list.m_128728_(i);
            if (value.m_128403_("owner")) {
                UUID owner = value.m_128342_("owner");
                data.players.put(owner, PlayerVerityRecord.load(owner, value));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (PlayerVerityRecord record : players.values()) {
            CompoundTag value = record.save();
            // The owner key is written onto each saved record so load can rebuild the map key from
            // it.
            value.m_128362_("owner", record.owner());
            list.add(value);
        }
        tag.m_128365_("players", list);
        return tag;
    }

    public PlayerVerityRecord record(UUID owner) {
        if (owner == null) {
            throw new IllegalArgumentException("owner");
        }
        // Creating a record marks the data dirty, so even a read can add a record that gets saved.
        // A null owner throws IllegalArgumentException.
        return players.computeIfAbsent(owner, id -> {
            m_77762_();
            return new PlayerVerityRecord(id);
        });
    }

    public PlayerVerityRecord findByProfile(String profileId) {
        if (profileId == null) {
            return null;
        }
        for (PlayerVerityRecord record : players.values()) {
            // The match ignores case and returns the first hit in HashMap iteration order, which
            // is unspecified when several records share an id.
            if (profileId.equalsIgnoreCase(record.profileId())) {
                return record;
            }
        }
        return null;
    }

    public void dirty() {
        m_77762_();
    }
}
