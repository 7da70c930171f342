/*
 * On each login event whose entity is a ServerPlayer, reads ActiveProfileManager.get() and, if a
 * profile is set, sends it to that one player over UgcNetwork. Nothing is sent when no profile is
 * active or before the channel is registered.
 */
package com.lanrafen.smileysugc.network;

import com.lanrafen.smileysugc.profile.ActiveProfileManager;
import com.lanrafen.smileysugc.profile.VerityProfile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Sends the active profile to each player when they log in.
 */
public final class UgcNetworkEvents {
    private UgcNetworkEvents() {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        VerityProfile profile = ActiveProfileManager.get();
        if (profile == null) return;
        UgcNetwork.sendProfileToPlayer(player, profile);
    }
}
