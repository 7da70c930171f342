/*
 * Resets the client's voice clone capture whenever the player logs out of a world. It runs on the
 * Forge bus and only on the client.
 */
package com.velmeren.veritycartesia.client;

import com.velmeren.veritycartesia.VerityCartesiaMod;
import com.velmeren.veritycartesia.voice.VoiceCloneCapture;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = VerityCartesiaMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VoiceCloneClientEvents {

    private VoiceCloneClientEvents() {
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        VoiceCloneCapture.resetForNewWorld();
    }
}
