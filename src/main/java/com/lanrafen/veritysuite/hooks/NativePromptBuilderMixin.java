/*
 * Replaces the XML prompt load in AiAPI.getSystemPrompt. With the brain off, it calls
 * PromptBuilder.loadAndFillXml with the original arguments. Otherwise it copies the placeholder
 * values, overlays NAME and CUSTOM_PERSONALITY from the profile in the NativeAiBridge context, and
 * renders the suite's own prompt through SuiteConfig.renderBrainPrompt; on this path the resource
 * is only logged.
 */
package com.lanrafen.veritysuite.hooks;

import com.lanrafen.smileysugc.profile.VerityProfile;
import com.lanrafen.veritysuite.config.SuiteConfig;
import com.lanrafen.veritysuite.debug.SuiteDiagnostics;
import com.lanrafen.veritysuite.server.NativeAiBridge;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import varmite.verity.entity.llm.AiAPI;
import varmite.verity.entity.llm.builder.PromptBuilder;

@Mixin(value = AiAPI.class, remap = false)
public final class NativePromptBuilderMixin {
    private NativePromptBuilderMixin() {
    }

    @Redirect(
            method = "getSystemPrompt",
            at = @At(
                    value = "INVOKE",
                    target = "Lvarmite/verity/entity/llm/builder/PromptBuilder;loadAndFillXml(Ljava/lang/Class;Ljava/lang/String;Ljava/util/Map;)Ljava/lang/String;"
            ),
            remap = false
    )
    private static String suite$editableNativePrompt(Class<?> anchor, String resource, Map<String, String> values) {
        String requestId = SuiteDiagnostics.currentRequestId();
        if (!SuiteConfig.brainEnabled()) {
            SuiteDiagnostics.info(requestId, "prompt.native", "Brain disabled; native XML delegated, resource=" + resource);
            return PromptBuilder.loadAndFillXml(anchor, resource, values);
        }
        // Puts go only into this copy, so the caller's map is left as it was; a null map becomes
        // an empty one.
        Map<String, String> ownerValues = values == null ? new HashMap<>() : new HashMap<>(values);
        NativeAiBridge.Context context = NativeAiBridge.context();
        // Without a context or a profile, the native values are rendered as given.
        VerityProfile profile = context == null ? null : context.profile();
        if (profile != null) {
            // These puts overwrite native values under the same keys, and a HashMap will store a
            // null if the profile returns one.
            ownerValues.put("NAME", profile.customName());
            ownerValues.put("CUSTOM_PERSONALITY", profile.identity());
            // For example, identity "calm" and rules "no swearing" give CUSTOM_PERSONALITY
            // "calm\nno swearing"; null or blank rules leave the identity alone.
            if (profile.customRules() != null && !profile.customRules().isBlank()) {
                ownerValues.put(
                        "CUSTOM_PERSONALITY",
                        profile.identity() + "\n" + profile.customRules()
                );
            }
        }
        String rendered = SuiteConfig.renderBrainPrompt(ownerValues);
        SuiteDiagnostics.info(
                requestId,
                "prompt.suite",
                "resource=" + resource + ", anchor=" + (anchor == null ? "<null>" : anchor.getName())
                        + ", values=" + ownerValues.size()
                        + ", " + SuiteDiagnostics.textSummary(rendered, 96)
        );
        return rendered;
    }
}
