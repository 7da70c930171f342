/*
 * Intercepts every ModMessages.sendToPlayer call in the listed ModEvents handlers and their
 * lambdas. When ProfileService reports a multiplayer server, the outgoing message is replaced by a
 * KarmaSyncS2CPacket built from the player's SuiteKarma value; otherwise the original message is
 * sent unchanged.
 */
package com.lanrafen.veritysuite.hooks;

import com.lanrafen.veritysuite.server.ProfileService;
import com.lanrafen.veritysuite.server.SuiteKarma;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import varmite.verity.event.ModEvents;
import varmite.verity.network.KarmaSyncS2CPacket;
import varmite.verity.network.ModMessages;

@Mixin(value = ModEvents.class, remap = false)
public final class NativeKarmaSyncMixin {
    private NativeKarmaSyncMixin() {
    }

    @Redirect(
            method = {
                    "onPlayerJoinWorld",
                    "onPlayerLogin",
                    "lambda$onPlayerLogin$2",
                    "updateAndSyncKarma",
                    "setAndSyncKarma",
                    "onVerityTakeDamage",
                    "lambda$onVerityTakeDamage$4"
            },
            at = @At(
                    value = "INVOKE",
                    target = "Lvarmite/verity/network/ModMessages;sendToPlayer(Ljava/lang/Object;Lnet/minecraft/server/level/ServerPlayer;)V"
            ),
            remap = false,
            require = 0
    )
    private static void suite$syncOwnerKarma(Object message, ServerPlayer player) {
        // The redirect matches sendToPlayer by signature, so any message these methods send is
        // swapped in this branch, whatever its type.
        if (player != null && ProfileService.isMultiplayerServer(player.f_8924_)) {
            // If SuiteKarma.get returns a fractional value, the (int) cast truncates toward zero,
            // so 7.9 is sent as 7 and -2.5 as -2.
            ModMessages.sendToPlayer(new KarmaSyncS2CPacket((int) SuiteKarma.get(player)), player);
            return;
        }
        // A null player also falls through to here and is passed on exactly as received.
        ModMessages.sendToPlayer(message, player);
    }
}
