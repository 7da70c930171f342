// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.event;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** The world's one karma value, 0 to 20, kept on the overworld. */
public class WorldSpawnData extends SavedData {
    public static final String STORAGE_ID = "verity_world_spawn";
    public static final float MAX_KARMA = 20.0F;

    public float verityKarma = 10.0F;

    public static WorldSpawnData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(WorldSpawnData::load, WorldSpawnData::new, STORAGE_ID);
    }

    public static WorldSpawnData load(CompoundTag tag) {
        WorldSpawnData data = new WorldSpawnData();
        data.verityKarma = tag.m_128457_("VerityKarma");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128350_("VerityKarma", verityKarma);
        return tag;
    }
}
