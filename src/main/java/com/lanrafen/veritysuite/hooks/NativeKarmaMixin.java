/*
 * Replaces each read of WorldSpawnData.verityKarma inside AiAPI.ask with the value from
 * NativeAiBridge.currentKarma, which receives the world's stored karma as its input.
 */
package com.lanrafen.veritysuite.hooks;

import com.lanrafen.veritysuite.server.NativeAiBridge;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import varmite.verity.entity.llm.AiAPI;
import varmite.verity.event.WorldSpawnData;

@Mixin(value = AiAPI.class, remap = false)
public final class NativeKarmaMixin {
    private NativeKarmaMixin() {
    }

    @Redirect(
            method = "ask",
            at = @At(
                    value = "FIELD",
                    target = "Lvarmite/verity/event/WorldSpawnData;verityKarma:F",
                    opcode = Opcodes.GETFIELD
            ),
            remap = false,
            require = 0
    )
    private static float suite$ownerKarma(WorldSpawnData data) {
        // A null data object would throw on the plain field read; here it is given 10.0f instead,
        // so data == null yields currentKarma(10.0f).
        return NativeAiBridge.currentKarma(data == null ? 10.0f : data.verityKarma);
    }
}
