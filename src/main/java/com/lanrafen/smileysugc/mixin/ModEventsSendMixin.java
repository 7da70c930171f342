/*
 * Rewrites the first String argument of ModEvents.send at method entry, replacing it with
 * EmotionTags.strip's result whenever UGC is enabled.
 */
package com.lanrafen.smileysugc.mixin;

import com.lanrafen.smileysugc.config.SmileysUgcConfig;
import com.lanrafen.smileysugc.util.EmotionTags;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import varmite.verity.event.ModEvents;

/**
 * Strips emotion tags from outgoing Verity chat lines before
 * {@code ModEvents.send} handles them.
 */
@Mixin(value = ModEvents.class, remap = false)
public class ModEventsSendMixin {

    @ModifyVariable(method = "send", at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
    private static String smileysUgc$stripEmotionTagsFromChat(String msg) {
        // Null messages and a disabled config pass through unchanged, so EmotionTags.strip never
        // receives null.
        if (!SmileysUgcConfig.isEnabled() || msg == null) {
            return msg;
        }
        return EmotionTags.strip(msg);
    }
}
