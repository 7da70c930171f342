/*
 * Stores one cloned voice id per player UUID as saved data, written to and read from a "clones"
 * compound tag keyed by UUID string. get resolves storage from the level reached through
 * m_7654_().m_129783_(), not from the level passed in.
 */
package com.velmeren.veritycartesia.voice;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class PlayerVoiceCloneData extends SavedData {
    private static final String DATA_NAME = "verity_voice_clones";

    private final Map<UUID, String> cloneVoiceIds = new HashMap<>();

    public Optional<String> getCloneVoiceId(UUID playerId) {
        return Optional.ofNullable(cloneVoiceIds.get(playerId));
    }

    /**
     * A null or blank id removes the player's entry instead of storing it. m_77762_ is called
     * after either change.
     */
    public void setCloneVoiceId(UUID playerId, String voiceId) {
        if (voiceId == null || voiceId.isBlank()) {
            cloneVoiceIds.remove(playerId);
        } else {
            cloneVoiceIds.put(playerId, voiceId.trim());
        }
        this.m_77762_();
    }

    public boolean hasClone(UUID playerId) {
        String id = cloneVoiceIds.get(playerId);
        return id != null && !id.isBlank();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each UUID is stored as a string key, so load can parse it back with UUID.fromString.
        CompoundTag clones = new CompoundTag();
        for (Map.Entry<UUID, String> entry : cloneVoiceIds.entrySet()) {
            clones.m_128359_(entry.getKey().toString(), entry.getValue());
        }
        tag.m_128365_("clones", clones);
        return tag;
    }

    public static PlayerVoiceCloneData get(ServerLevel level) {
        ServerLevel storageLevel = level.m_7654_().m_129783_();
        return storageLevel.m_8895_().m_164861_(PlayerVoiceCloneData::load, PlayerVoiceCloneData::new, DATA_NAME);
    }

    public static PlayerVoiceCloneData load(CompoundTag tag) {
        PlayerVoiceCloneData data = new PlayerVoiceCloneData();
        // If the "clones" entry does not pass this check, the data loads empty.
        if (tag.m_128425_("clones", 10)) {
            CompoundTag clones = tag.m_128469_("clones");
            for (String key : clones.m_128431_()) {
                // Keys that are not valid UUID strings are skipped one at a time instead of
                // failing the whole load.
                try {
                    data.cloneVoiceIds.put(UUID.fromString(key), clones.m_128461_(key));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return data;
    }
}
