/*
 * Redirects two inputs of AiAPI.ask. The literal memory id string is replaced by the id
 * NativeAiBridge.memoryId returns. The maxMessages argument given to the LangChain4j
 * MessageWindowChatMemory builder is replaced by the configured window length while the brain is
 * enabled.
 */
package com.lanrafen.veritysuite.hooks;

import com.lanrafen.veritysuite.config.SuiteConfig;
import com.lanrafen.veritysuite.server.NativeAiBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

import varmite.verity.entity.llm.AiAPI;

@Mixin(value = AiAPI.class, remap = false)
public final class NativeAiApiMixin {
    private NativeAiApiMixin() {
    }

    @ModifyConstant(method = "ask", constant = @Constant(stringValue = "verity-chat-memory"), remap = false)
    private static String suite$ownerMemoryId(String original) {
        // Chat memory built in ask is keyed by whatever id the bridge returns here, not by the
        // fixed literal.
        return NativeAiBridge.memoryId();
    }

    @ModifyArg(
            method = "ask",
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/langchain4j/memory/chat/MessageWindowChatMemory$Builder;maxMessages(Ljava/lang/Integer;)Ldev/langchain4j/memory/chat/MessageWindowChatMemory$Builder;",
                    remap = false
            ),
            index = 0,
            remap = false
    )
    private static Integer suite$memoryWindow(Integer original) {
        // With the brain off, the native window size passes through unchanged.
        return SuiteConfig.brainEnabled() ? SuiteConfig.brainWindowLength() : original;
    }
}
