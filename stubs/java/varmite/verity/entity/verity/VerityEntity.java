// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.entity.verity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import varmite.verity.entity.ModEntities;
import varmite.verity.entity.veritybox.BoxEntity;
import varmite.verity.environment.items.VerityVariants;
import varmite.verity.event.WorldSpawnData;

public class VerityEntity extends LivingEntity {
    /** Karma at which the Verity drops a gift box, and what the box costs. */
    public static final float BOX_KARMA = 20.0F;
    public static final float BOX_COST = 5.0F;
    private static final int BOX_INTERVAL_TICKS = 200;

    private static final EntityDataAccessor<String> VARIANT =
            SynchedEntityData.m_135353_(VerityEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> TALK_TICKS =
            SynchedEntityData.m_135353_(VerityEntity.class, EntityDataSerializers.f_135028_);

    public boolean clientIsTalking;
    /** Ticks left of the spawn animation; -1 when it is over. */
    public int clientAnimationTicks = 50;
    public int clientIntroTicks;
    private UUID ownerUUID;

    public VerityEntity(EntityType<? extends VerityEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        m_20088_().m_135372_(VARIANT, VerityVariants.DEFAULT);
        m_20088_().m_135372_(TALK_TICKS, 0);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Variant", getVariant());
        if (ownerUUID != null) tag.m_128362_("Owner", ownerUUID);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Variant")) setVariant(tag.m_128461_("Variant"));
        if (tag.m_128403_("Owner")) ownerUUID = tag.m_128342_("Owner");
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (clientAnimationTicks >= 0) clientAnimationTicks--;
        if (clientIntroTicks > 0) clientIntroTicks--;
        // One exit only, so what hooks the end of the tick runs on both sides.
        if (m_9236_() instanceof ServerLevel level) {
            int talking = m_20088_().m_135370_(TALK_TICKS);
            if (talking > 0) m_20088_().m_135381_(TALK_TICKS, talking - 1);
            WorldSpawnData data = WorldSpawnData.get(level);
            if (data.verityKarma >= BOX_KARMA && f_19797_ % BOX_INTERVAL_TICKS == 0) triggerBoxDrop();
        }
    }

    /** Drops a gift box beside the Verity and pays for it with karma. */
    public void triggerBoxDrop() {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        BoxEntity box = ModEntities.BOX_ENTITY.get().m_20615_(level);
        box.m_6034_(m_20185_(), m_20186_() + 1.0, m_20189_());
        level.m_7967_(box);
        WorldSpawnData data = WorldSpawnData.get(level);
        data.verityKarma = Math.max(0.0F, data.verityKarma - BOX_COST);
        data.m_77762_();
    }

    public String getVariant() {
        return m_20088_().m_135370_(VARIANT);
    }

    public void setVariant(String variant) {
        m_20088_().m_135381_(VARIANT, variant);
    }

    public boolean isTalking() {
        return m_20088_().m_135370_(TALK_TICKS) > 0;
    }

    public void startTalking(int ticks) {
        m_20088_().m_135381_(TALK_TICKS, ticks);
    }

    public Optional<UUID> getOwnerUUID() {
        return Optional.ofNullable(ownerUUID);
    }

    public void setOwnerUUID(UUID owner) {
        this.ownerUUID = owner;
    }
}
