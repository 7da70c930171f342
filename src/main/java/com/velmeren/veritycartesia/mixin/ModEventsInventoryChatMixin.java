/*
 * Lets ModEvents.onPlayerChat proceed as if the Verity had spawned when
 * CartesiaConfig.talkWhileHeld() is on and SpatialAudio.playerHasVerityItem reports that the
 * chatting player holds one. Three injections cooperate in order. The head injector computes the
 * decision and stores it in a thread-local. The redirect replaces each read of
 * VerityState.hasSpawned inside the method with the real flag ORed with that stored value. The
 * return injector then clears the thread-local.
 */
package com.velmeren.veritycartesia.mixin;

import com.velmeren.veritycartesia.config.CartesiaConfig;
import com.velmeren.veritycartesia.tts.SpatialAudio;

import net.minecraftforge.event.ServerChatEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.entity.VerityState;
import varmite.verity.event.ModEvents;

/**
 * Optionally allows chat to reach the Verity before it has been spawned when the player
 * is holding a Verity item.
 */
@Mixin(value = ModEvents.class, remap = false)
public class ModEventsInventoryChatMixin {

    /**
     * This is per-thread so that the value set at the head of one onPlayerChat call is the one the
     * redirect reads during that same call; it defaults to false.
     */
    private static final ThreadLocal<Boolean> ALLOW_WHILE_HELD = ThreadLocal.withInitial(() -> false);

    @Inject(method = "onPlayerChat", at = @At("HEAD"), remap = false)
    private static void verityVoice$markHeldChat(ServerChatEvent event, CallbackInfo ci) {
        boolean allow = CartesiaConfig.talkWhileHeld()
                && SpatialAudio.playerHasVerityItem(event.getPlayer());
        ALLOW_WHILE_HELD.set(allow);
    }

    @Redirect(
            method = "onPlayerChat",
            at = @At(value = "FIELD", target = "Lvarmite/verity/entity/VerityState;hasSpawned:Z", opcode = org.objectweb.asm.Opcodes.GETSTATIC),
            remap = false)
    private static boolean verityVoice$allowChatWhenHeldOrSpawned() {
        // Example: with hasSpawned false, talk-while-held on and the item held, this gives true;
        // with the option off it stays false.
        return VerityState.hasSpawned || Boolean.TRUE.equals(ALLOW_WHILE_HELD.get());
    }

    @Inject(method = "onPlayerChat", at = @At("RETURN"), remap = false)
    private static void verityVoice$clearHeldChat(ServerChatEvent event, CallbackInfo ci) {
        // remove() drops the entry, so no value lingers on the thread between chat events.
        ALLOW_WHILE_HELD.remove();
    }
}
