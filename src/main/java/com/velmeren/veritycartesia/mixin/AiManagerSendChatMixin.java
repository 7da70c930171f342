/*
 * Intercepts the static Component.m_237113_(String) call inside one lambda of AiManager.queryAI,
 * so the reply text goes through stripIfNeeded before it becomes a chat component.
 */
package com.velmeren.veritycartesia.mixin;

import com.velmeren.veritycartesia.compat.SmileysUgcCompat;
import com.velmeren.veritycartesia.config.CartesiaConfig;
import com.velmeren.veritycartesia.util.EmotionTags;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import varmite.verity.entity.llm.AiManager;

/**
 * Displays clean AI replies in chat (strips emotion tags).
 */
@Mixin(value = AiManager.class, remap = false)
public class AiManagerSendChatMixin {

    /**
     * The target is matched by its full descriptor, and the handler must take the same String
     * argument and return the same MutableComponent type as the call it replaces.
     */
    @Redirect(
            method = "lambda$queryAI$4",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/network/chat/Component;m_237113_(Ljava/lang/String;)Lnet/minecraft/network/chat/MutableComponent;"),
            remap = false)
    private static MutableComponent verityVoice$stripTagsOnChat(String text) {
        return Component.m_237113_(stripIfNeeded(text));
    }

    /**
     * Null text is passed through as null. Tags are stripped when either
     * CartesiaConfig.isEnabled() or SmileysUgcCompat.isUgcEnabled() is true; with both off, the
     * text is shown exactly as produced.
     */
    private static String stripIfNeeded(String text) {
        if (text == null) {
            return null;
        }
        if (CartesiaConfig.isEnabled() || SmileysUgcCompat.isUgcEnabled()) {
            return EmotionTags.strip(text);
        }
        return text;
    }
}
