/*
 * Ties Verity speech playback to the client lifecycle. Every client tick advances the amplitude
 * tracker and tells it whether a line is playing. Logging out, or unloading the level the client
 * is in, shuts down speech playback. It then makes two calls to the sound manager in the NEUTRAL
 * source: one with the introduction sound, then one with null.
 */
package com.velmeren.veritycartesia.client;

import com.velmeren.veritycartesia.VerityCartesiaMod;
import com.velmeren.veritycartesia.tts.SpeechAmplitudeTracker;
import com.velmeren.veritycartesia.tts.SpeechPlayback;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import varmite.verity.environment.sounds.ModSounds;

@Mod.EventBusSubscriber(modid = VerityCartesiaMod.MOD_ID, value = Dist.CLIENT)
public final class VoiceClientEvents {

    private VoiceClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the tracker advances once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The same fixed step is passed on every tick, so the tracker's timing follows the tick
        // count rather than wall time.
        SpeechAmplitudeTracker.get().tickPlayback(0.05, SpeechPlayback.isLineActive());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        stopVerityAudio();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!event.getLevel().m_5776_()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Only an unload of the client's current level stops audio; other levels unloading leave
        // playback running.
        if (mc.f_91073_ != event.getLevel()) {
            return;
        }
        stopVerityAudio();
    }

    private static void stopVerityAudio() {
        // Playback is shut down before the sound manager check, so it still happens when no sound
        // manager is available.
        SpeechPlayback.shutdownPlayback();

        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91106_() == null) {
            return;
        }
        mc.m_91106_().m_120386_(ModSounds.INTRODUCTION.get().m_11660_(), SoundSource.NEUTRAL);
        mc.m_91106_().m_120386_(null, SoundSource.NEUTRAL);
    }
}
