/*
 * Runs after AiAPI.getSystemPrompt returns and rewrites its result using the per-turn context from
 * NativeAiBridge. When UGC is enabled and a profile is present, it builds an extra block from the
 * profile's name, identity and optional rules. It adds a screenshot hint when the context carries
 * a non-blank visual description and disableLookingAt is set. The block is then merged into the
 * original prompt, and each rewritten result passes through
 * VoicePromptApi.appendInstructionsIfActive.
 */
package com.lanrafen.smileysugc.mixin;

import com.lanrafen.smileysugc.config.SmileysUgcConfig;
import com.lanrafen.smileysugc.profile.VerityProfile;
import com.lanrafen.veritysuite.server.NativeAiBridge;
import com.velmeren.veritycartesia.api.VoicePromptApi;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import varmite.verity.entity.llm.AiAPI;

/**
 * Appends the active UGC profile's identity and rules (and, on screenshot
 * turns, a visual-description hint) to Verity's system prompt.
 */
@Mixin(value = AiAPI.class, remap = false, priority = 800)
public class AiApiSystemPromptMixin {
    @Inject(method = "getSystemPrompt", at = @At("RETURN"), cancellable = true, remap = false)
    private static void smileysUgc$replaceSystemPrompt(long currentDay, float currentKarma, CallbackInfoReturnable<String> cir) {
        // Without a bridge context, the original prompt is returned untouched and VoicePromptApi
        // is not applied either.
        if (NativeAiBridge.context() == null) {
            return;
        }

        String base = cir.getReturnValue();
        VerityProfile profile = NativeAiBridge.context().profile();
        StringBuilder profilePrompt = new StringBuilder();
        if (SmileysUgcConfig.isEnabled() && profile != null) {
            profilePrompt.append("You are ")
                    .append(profile.customName())
                    .append(", the active UGC Verity profile.\n")
                    .append("Profile identity: ")
                    .append(profile.identity())
                    .append('\n');

            if (profile.customRules() != null && !profile.customRules().isBlank()) {
                profilePrompt.append("Profile rules: ")
                        .append(profile.customRules().trim())
                        .append('\n');
            }
        }

        // The screenshot hint does not depend on the enabled flag or on a profile, so it can be
        // the only content of the block.
        if (NativeAiBridge.context().visualDescription() != null && !NativeAiBridge.context().visualDescription().isBlank()
                && NativeAiBridge.context().disableLookingAt()) {
            profilePrompt.append("This is a screenshot turn. Use the supplied visual description as the source of truth and do not call Verity's block-looking helper for this turn.\n");
        }

        // With nothing to add, the return value stays exactly as AiAPI produced it, with no
        // closing line and no VoicePromptApi pass.
        if (profilePrompt.length() == 0) {
            return;
        }

        profilePrompt.append("Keep replies concise and speak only as the Verity.\n");
        String profileText = profilePrompt.toString().trim();

        if (base == null || base.isBlank()) {
            cir.setReturnValue(VoicePromptApi.appendInstructionsIfActive(profileText));
        } else if (base.contains(profileText)) {
            cir.setReturnValue(VoicePromptApi.appendInstructionsIfActive(base));
        } else {
            cir.setReturnValue(VoicePromptApi.appendInstructionsIfActive(base + "\n\n## UGC profile instructions\n" + profileText));
        }
    }
}
