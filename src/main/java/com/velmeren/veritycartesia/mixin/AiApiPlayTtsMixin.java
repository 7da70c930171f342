/*
 * Replaces AiAPI.playTTS with BetterVoiceTtsService playback whenever CartesiaConfig.isEnabled()
 * is true, and otherwise leaves the original method to run. The injection sits at the head of the
 * method and cancels the call after handing over the text, player and entity, so the original
 * playback does not run in that case.
 */
package com.velmeren.veritycartesia.mixin;

import com.velmeren.veritycartesia.config.CartesiaConfig;
import com.velmeren.veritycartesia.tts.BetterVoiceTtsService;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.entity.llm.AiAPI;
import varmite.verity.entity.verity.VerityEntity;

@Mixin(value = AiAPI.class, remap = false)
public class AiApiPlayTtsMixin {

    @Inject(method = "playTTS", at = @At("HEAD"), cancellable = true, remap = false)
    private static void verityVoice$redirectToBetterVoice(
            String text, Player player, VerityEntity verity, CallbackInfo ci) {
        // Leaves the call alone if an earlier injector at the same point has already cancelled it.
        if (ci.isCancelled()) {
            return;
        }
        if (!CartesiaConfig.isEnabled()) {
            return;
        }
        BetterVoiceTtsService.applyProfileVoice(verity);
        BetterVoiceTtsService.play(text, player, verity);
        ci.cancel();
    }
}
