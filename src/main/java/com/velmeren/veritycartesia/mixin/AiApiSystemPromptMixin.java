/*
 * Post-processes the string returned by AiAPI.getSystemPrompt, replacing it with whatever
 * VoicePromptApi.appendInstructionsIfActive returns for it; the original prompt building is
 * untouched.
 */
package com.velmeren.veritycartesia.mixin;

import com.velmeren.veritycartesia.api.VoicePromptApi;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import varmite.verity.entity.llm.AiAPI;

@Mixin(value = AiAPI.class, remap = false)
public class AiApiSystemPromptMixin {

    /**
     * cancellable is required because Mixin only allows setReturnValue on a cancellable callback.
     */
    @Inject(method = "getSystemPrompt", at = @At("RETURN"), cancellable = true, remap = false)
    private static void verityVoice$appendFishEmotionInstructions(
            long currentDay, float currentKarma, CallbackInfoReturnable<String> cir) {
        String prompt = cir.getReturnValue();
        cir.setReturnValue(VoicePromptApi.appendInstructionsIfActive(prompt));
    }
}
