/*
 * Speaks a fixed greeting for the local player through BetterVoiceTtsService when TTS is enabled.
 */
package com.velmeren.veritycartesia.tts;

import com.velmeren.veritycartesia.config.CartesiaConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import varmite.verity.entity.verity.VerityEntity;

public final class IntroSpeechService {
    public static final String INTRO_TEXT = "Hello, I'm Verity! Your personal helper friend. Ask me anything; I know everything.";

    private IntroSpeechService() {
    }

    /**
     * Returns true once the line is handed off, even if BetterVoiceTtsService later skips it;
     * returns false when disabled or when there is no local player.
     */
    public static boolean playIfEnabled(VerityEntity verity) {
        if (!CartesiaConfig.isEnabled()) {
            return false;
        }

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return false;
        }

        BetterVoiceTtsService.play(INTRO_TEXT, player, verity);
        return true;
    }
}
