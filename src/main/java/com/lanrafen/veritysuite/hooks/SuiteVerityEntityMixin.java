/*
 * Gives each VerityEntity four synced profile fields (id, name, voice id and hue), exposed through
 * SuiteVerityAccess. These fields are saved and loaded together with the owner UUID and four
 * persistent-data strings. On multiplayer servers, the shared karma field in WorldSpawnData is
 * redirected to per-owner karma. suite$load restores the profile through suiteSetProfile, so
 * loaded values follow the same null and hue rules as any other caller. The save keys written in
 * suite$save must stay identical to those read in suite$load.
 */
package com.lanrafen.veritysuite.hooks;

import com.lanrafen.veritysuite.api.SuiteVerityAccess;
import com.lanrafen.veritysuite.server.ProfileService;
import com.lanrafen.veritysuite.server.SuiteKarma;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.event.WorldSpawnData;

@Mixin(value = VerityEntity.class, remap = false)
public abstract class SuiteVerityEntityMixin implements SuiteVerityAccess {
    /**
     * The accessors are static, so every VerityEntity instance shares these four, and each one
     * below is created from VerityEntity.class in the same way.
     */
    @Unique
    private static final EntityDataAccessor<String> SUITE_PROFILE_ID =
            SynchedEntityData.m_135353_(VerityEntity.class, EntityDataSerializers.f_135030_);
    @Unique
    private static final EntityDataAccessor<String> SUITE_PROFILE_NAME =
            SynchedEntityData.m_135353_(VerityEntity.class, EntityDataSerializers.f_135030_);
    @Unique
    private static final EntityDataAccessor<String> SUITE_VOICE_ID =
            SynchedEntityData.m_135353_(VerityEntity.class, EntityDataSerializers.f_135030_);
    @Unique
    private static final EntityDataAccessor<Integer> SUITE_PROFILE_HUE =
            SynchedEntityData.m_135353_(VerityEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Runs at the TAIL of defineSynchedData, after the entity's own entries. It pairs each
     * accessor above with an empty string for the three text fields and 0 for the hue.
     */
    @Inject(method = {"defineSynchedData", "m_8097_"}, at = @At("TAIL"), remap = false)
    private void suite$defineData(CallbackInfo ci) {
        VerityEntity entity = (VerityEntity) (Object) this;
        entity.m_20088_().m_135372_(SUITE_PROFILE_ID, "");
        entity.m_20088_().m_135372_(SUITE_PROFILE_NAME, "");
        entity.m_20088_().m_135372_(SUITE_VOICE_ID, "");
        entity.m_20088_().m_135372_(SUITE_PROFILE_HUE, 0);
    }

    @Inject(method = {"addAdditionalSaveData", "m_7380_"}, at = @At("TAIL"), remap = false)
    private void suite$save(CompoundTag tag, CallbackInfo ci) {
        VerityEntity entity = (VerityEntity) (Object) this;
        // Profile values are taken from the synced getters, not from persistent data. They are
        // written under keys that suite$load reads back one for one.
        tag.m_128359_("SuiteProfileId", suiteProfileId());
        tag.m_128359_("VerityName", suiteProfileName());
        tag.m_128359_("VerityFishVoiceId", suiteVoiceId());
        tag.m_128405_("VerityHue", suiteProfileHue());
        CompoundTag persistent = entity.getPersistentData();
        // suite$load mirrors these same four keys in the other direction. In each direction a key
        // is copied only when the source tag passes the m_128441_ check.
        for (String key : new String[]{
                "SuiteProfileJson", "SuiteNonce", "VerityIdentity", "VerityCustomRules"}) {
            if (persistent.m_128441_(key)) tag.m_128359_(key, persistent.m_128461_(key));
        }
        Optional<UUID> owner = entity.getOwnerUUID();
        // The owner is written only when present. An unowned entity therefore saves no SuiteOwner
        // entry, and suite$load then skips setOwnerUUID.
        owner.ifPresent(value -> tag.m_128362_("SuiteOwner", value));
    }

    @Inject(method = {"readAdditionalSaveData", "m_7378_"}, at = @At("TAIL"), remap = false)
    private void suite$load(CompoundTag tag, CallbackInfo ci) {
        if (tag.m_128403_("SuiteOwner")) ((VerityEntity) (Object) this).setOwnerUUID(tag.m_128342_("SuiteOwner"));
        // Going through suiteSetProfile clamps the loaded hue. For example, a saved 400 loads as
        // 360 and a saved -5 loads as 0.
        suiteSetProfile(tag.m_128461_("SuiteProfileId"), tag.m_128461_("VerityName"),
                tag.m_128461_("VerityFishVoiceId"), tag.m_128451_("VerityHue"));
        CompoundTag persistent = ((VerityEntity) (Object) this).getPersistentData();
        for (String key : new String[]{
                "SuiteProfileJson", "SuiteNonce", "VerityIdentity", "VerityCustomRules"}) {
            if (tag.m_128441_(key)) persistent.m_128359_(key, tag.m_128461_(key));
        }
    }

    // On multiplayer servers karma is read per owner instead of from the shared world data.
    @Redirect(method = {"tick", "m_8119_"},
            at = @At(value = "FIELD",
                    target = "Lvarmite/verity/event/WorldSpawnData;verityKarma:F",
                    opcode = Opcodes.GETFIELD),
            remap = false, require = 0)
    private float suite$ownerKarma(WorldSpawnData data) {
        // The shared value is used when the server is not multiplayer or the entity has no owner;
        // in the per-owner case it is passed to SuiteKarma.get together with the owner. A null
        // WorldSpawnData yields 10.0, because there is no object to read the field from.
        VerityEntity entity = (VerityEntity) (Object) this;
        if (data != null && entity.m_9236_() instanceof ServerLevel level
                && ProfileService.isMultiplayerServer(level.m_7654_())) {
            UUID owner = entity.getOwnerUUID().orElse(null);
            if (owner != null) return SuiteKarma.get(level, owner, data.verityKarma);
        }
        return data == null ? 10.0F : data.verityKarma;
    }

    /**
     * This is the write-side counterpart in triggerBoxDrop. An owned entity on a multiplayer
     * server stores the value per owner and leaves the shared field unchanged. Otherwise the
     * shared field is written, and a null data object drops the write.
     */
    @Redirect(method = "triggerBoxDrop",
            at = @At(value = "FIELD",
                    target = "Lvarmite/verity/event/WorldSpawnData;verityKarma:F",
                    opcode = Opcodes.PUTFIELD),
            remap = false, require = 0)
    private void suite$ownerKarmaWrite(WorldSpawnData data, float value) {
        VerityEntity entity = (VerityEntity) (Object) this;
        if (data != null && entity.m_9236_() instanceof ServerLevel level
                && ProfileService.isMultiplayerServer(level.m_7654_())) {
            UUID owner = entity.getOwnerUUID().orElse(null);
            if (owner != null) {
                SuiteKarma.set(level, owner, value);
                return;
            }
        }
        if (data != null) data.verityKarma = value;
    }

    /**
     * The four getters read straight from the entity's synced data, never from persistent data or
     * save tags.
     */
    @Override
    public String suiteProfileId() {
        return ((VerityEntity) (Object) this).m_20088_().m_135370_(SUITE_PROFILE_ID);
    }

    @Override
    public String suiteProfileName() {
        return ((VerityEntity) (Object) this).m_20088_().m_135370_(SUITE_PROFILE_NAME);
    }

    @Override
    public String suiteVoiceId() {
        return ((VerityEntity) (Object) this).m_20088_().m_135370_(SUITE_VOICE_ID);
    }

    @Override
    public int suiteProfileHue() {
        return ((VerityEntity) (Object) this).m_20088_().m_135370_(SUITE_PROFILE_HUE);
    }

    @Override
    public void suiteSetProfile(String id, String name, String voiceId, int hue) {
        VerityEntity entity = (VerityEntity) (Object) this;
        // Null arguments are stored as empty strings, which the getters then return as they are.
        entity.m_20088_().m_135381_(SUITE_PROFILE_ID, id == null ? "" : id);
        entity.m_20088_().m_135381_(SUITE_PROFILE_NAME, name == null ? "" : name);
        entity.m_20088_().m_135381_(SUITE_VOICE_ID, voiceId == null ? "" : voiceId);
        // The hue is clamped to 0 through 360: 200 stays 200, 361 becomes 360 and -1 becomes 0.
        entity.m_20088_().m_135381_(SUITE_PROFILE_HUE, Math.max(0, Math.min(360, hue)));
    }
}
