package com.lanrafen.smileysugc.mixin;

import com.lanrafen.smileysugc.config.SmileysUgcConfig;
import com.lanrafen.smileysugc.tts.FishTtsService;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.entity.llm.AiAPI;
import varmite.verity.entity.verity.VerityEntity;

/**
 * Smiley's UGC TTS override: when UGC is enabled, hooks the HEAD of
 * Verity's {@code AiAPI.playTTS}, plays through Fish Audio instead and
 * cancels the original playback.
 */
@Mixin(value = AiAPI.class, remap = false, priority = 800)
public class AiApiPlayTtsMixin {
    /**
     * Priority 800 applies this before default-priority mixins; a playback already cancelled by
     * another injector is left alone.
     */
    @Inject(method = "playTTS", at = @At("HEAD"), cancellable = true, remap = false)
    private static void smileysUgc$redirectToFish(String text, Player player, VerityEntity verity, CallbackInfo ci) {
        if (ci.isCancelled()) return;
        if (!SmileysUgcConfig.isEnabled()) return;
        // When enabled, Verity's own TTS never runs, even if Fish playback cannot proceed, e.g.
        // with no key set.
        FishTtsService.play(text, player, verity);
        ci.cancel();
    }
}
