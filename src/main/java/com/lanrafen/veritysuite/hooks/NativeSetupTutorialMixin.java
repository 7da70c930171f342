/*
 * Silences the system chat messages that ModEvents.onPlayerFirstJoin sends, by redirecting each
 * sendSystemMessage call there to an empty method. Two redirects cover the same call under its
 * named target and its m_213846_ target, and require = 0 lets the one that does not match be
 * skipped.
 */
package com.lanrafen.veritysuite.hooks;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import varmite.verity.event.ModEvents;

@Mixin(value = ModEvents.class, remap = false)
public final class NativeSetupTutorialMixin {
    private NativeSetupTutorialMixin() {
    }

    /**
     * Every call with this signature in onPlayerFirstJoin lands here, so any other system message
     * that method sends is dropped as well.
     */
    @Redirect(
            method = "onPlayerFirstJoin",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;sendSystemMessage(Lnet/minecraft/network/chat/Component;)V"),
            remap = false,
            require = 0
    )
    private static void suite$suppressSetupTutorial(Player player, Component message) {
    }

    @Redirect(
            method = "onPlayerFirstJoin",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;m_213846_(Lnet/minecraft/network/chat/Component;)V"),
            remap = false,
            require = 0
    )
    private static void suite$suppressSetupTutorialSrg(Player player, Component message) {
        // SRG-named target for the same suppressed chat call.
    }
}
