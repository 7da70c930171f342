/*
 * Replaces the karma tools of Tools with per-player values from SuiteKarma. It also routes entity
 * reads and item drops to the entity that NativeAiBridge reports as active for the tool's player.
 * Each karma hook sets a return value at HEAD, so the original body never runs. Reads of the
 * static VerityState.verityEntity fall back to that global when the player has no active entity.
 * The store in teleport_to_player is discarded, so the global keeps its value. Every injection has
 * require = 0, so a target absent from Tools is skipped rather than failing the load.
 */
package com.lanrafen.veritysuite.hooks;

import com.lanrafen.veritysuite.server.NativeAiBridge;
import com.lanrafen.veritysuite.server.SuiteKarma;
import com.lanrafen.veritysuite.server.SuiteToolActions;

import net.minecraft.server.level.ServerPlayer;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import varmite.verity.entity.VerityState;
import varmite.verity.entity.llm.LLMUtility;
import varmite.verity.entity.llm.actions.Tools;
import varmite.verity.entity.verity.VerityEntity;

@Mixin(value = Tools.class, remap = false)
public abstract class SuiteToolsMixin {
    /**
     * Reads the player field of the Tools instance this mixin is applied to. Every hook below uses
     * that player both for SuiteKarma and for the active-entity lookup.
     */
    @Unique
    private ServerPlayer suite$player() {
        return ((Tools) (Object) this).player;
    }

    @Inject(method = "get_kerma", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void suite$getKarma(CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(SuiteKarma.get(suite$player()));
    }

    @Inject(method = "change_karma", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void suite$changeKarma(int value, CallbackInfoReturnable<String> cir) {
        // The int argument goes to SuiteKarma.set unchanged. The fixed string replaces whatever
        // the original method would have reported.
        SuiteKarma.set(suite$player(), value);
        cir.setReturnValue("Updated karma");
    }

    @Inject(method = "increase_karma", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void suite$increaseKarma(CallbackInfoReturnable<String> cir) {
        // increase_karma and decrease_karma differ only in the sign of the 1.0 step passed to
        // SuiteKarma.add.
        SuiteKarma.add(suite$player(), 1.0F);
        cir.setReturnValue("Updated karma");
    }

    @Inject(method = "decrease_karma", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void suite$decreaseKarma(CallbackInfoReturnable<String> cir) {
        SuiteKarma.add(suite$player(), -1.0F);
        cir.setReturnValue("Updated karma");
    }

    @Redirect(method = "drop_item",
            at = @At(value = "INVOKE",
                    target = "Lvarmite/verity/entity/llm/LLMUtility;drop_item(Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;I)Ljava/lang/String;"),
            remap = false, require = 0)
    private String suite$dropAtOwner(ServerPlayer player, String itemId, int count) {
        // With no active entity, the original LLMUtility.drop_item call is made unchanged.
        // Otherwise SuiteToolActions.dropItem gets the same arguments plus the active entity.
        VerityEntity active = NativeAiBridge.activeEntityFor(player);
        if (active == null) return LLMUtility.drop_item(player, itemId, count);
        return SuiteToolActions.dropItem(player, itemId, count, active);
    }

    // Reads of the global entity resolve to the calling player's own entity when there is one.
    @Redirect(method = {"change_expression", "get_distance", "play_sound",
            "play_favorite_song", "teleport_to_player"},
            at = @At(value = "FIELD",
                    target = "Lvarmite/verity/entity/VerityState;verityEntity:Lvarmite/verity/entity/verity/VerityEntity;",
                    opcode = Opcodes.GETSTATIC),
            remap = false, require = 0)
    private VerityEntity suite$ownerEntity() {
        // The static read itself is replaced, so when no active entity exists the current global
        // value is returned, whatever it holds.
        ServerPlayer player = suite$player();
        VerityEntity active = NativeAiBridge.activeEntityFor(player);
        return active != null ? active : VerityState.verityEntity;
    }

    // Teleporting must not replace the global entity.
    @Redirect(method = "teleport_to_player",
            at = @At(value = "FIELD",
                    target = "Lvarmite/verity/entity/VerityState;verityEntity:Lvarmite/verity/entity/verity/VerityEntity;",
                    opcode = Opcodes.PUTSTATIC),
            remap = false, require = 0)
    private void suite$ignoreGlobalEntityWrite(VerityEntity ignored) {
    }
}
