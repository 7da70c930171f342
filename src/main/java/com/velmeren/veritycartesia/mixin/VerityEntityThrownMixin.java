/*
 * Runs at the end of every VerityEntity.m_8119_ call to end a throw once the entity stops moving.
 * Two paths split on m_9236_().m_5776_(). One tracks airborne entities by id in a shared map. The
 * other works off the WasThrown flag and a tick counter in the entity's persistent data. Both
 * paths call ThrowTts.clearThrowState when the throw is judged over.
 */
package com.velmeren.veritycartesia.mixin;

import com.velmeren.veritycartesia.util.ThrowTts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.entity.verity.VerityEntity;

/**
 * Clears WasThrown once the entity has settled on the ground for a few ticks.
 */
@Mixin(value = VerityEntity.class, remap = false)
public class VerityEntityThrownMixin {

    /**
     * Keyed by m_19879_. An id is present only while that entity has been seen airborne and has
     * not yet landed. The map is concurrent because it is static and shared by every instance.
     */
    private static final Map<Integer, Boolean> CLIENT_THROWN =
            new ConcurrentHashMap<>();

    @Inject(method = "m_8119_", at = @At("TAIL"), remap = false)
    private void verityVoice$clearWasThrownWhenLanded(CallbackInfo ci) {
        VerityEntity self = (VerityEntity) (Object) this;

        if (self.m_9236_().m_5776_()) {
            int id = self.m_19879_();
            // The airborne and settled tests use the same 0.08 threshold with opposite
            // comparisons, so each tick falls on exactly one side.
            boolean airborne = !self.m_20096_() || Math.abs(self.m_20184_().f_82480_) >= 0.08D;
            if (airborne) {
                CLIENT_THROWN.put(id, Boolean.TRUE);
            } else if (CLIENT_THROWN.remove(id) != null) {
                ThrowTts.clearThrowState(self);
            }
            return;
        }

        CompoundTag data = self.getPersistentData();
        if (!data.m_128471_("WasThrown")) {
            return;
        }
        boolean settled = self.m_20096_() && Math.abs(self.m_20184_().f_82480_) < 0.08D;
        if (settled) {
            // Counts consecutive settled ticks, and any unsettled tick resets the count to 0.
            // Example: settled on ticks 1 to 4 gives 1, 2, 3, 4, and the fourth clears WasThrown;
            // a bounce on tick 3 restarts the count.
            int groundTicks = data.m_128451_("VerityVoiceThrownGroundTicks") + 1;
            data.m_128405_("VerityVoiceThrownGroundTicks", groundTicks);
            if (groundTicks >= 4) {
                data.m_128379_("WasThrown", false);
                ThrowTts.noteLanded(data);
                ThrowTts.clearThrowState(self);
            }
        } else {
            data.m_128405_("VerityVoiceThrownGroundTicks", 0);
        }
    }
}
