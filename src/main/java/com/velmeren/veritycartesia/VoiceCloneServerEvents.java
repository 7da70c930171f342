/*
 * Calls the voice clone handler's sync for each player who logs in. It is subscribed on the Forge
 * game event bus under the mod's identifier.
 */
package com.velmeren.veritycartesia;

import com.velmeren.veritycartesia.network.VoiceCloneHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = VerityCartesiaMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VoiceCloneServerEvents {

    private VoiceCloneServerEvents() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern match skips any login whose entity is not a ServerPlayer, so the sync only
        // ever receives a server player.
        if (event.getEntity() instanceof ServerPlayer player) {
            VoiceCloneHandler.syncToPlayer(player);
        }
    }
}
