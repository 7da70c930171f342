/*
 * Routes the conversation call inside AiManager's queryAI lambda from AiAPI.ask to
 * NativeAiBridge.ask, passing the entity, player, message, current day and karma unchanged. The
 * lambda receives the bridge's string in place of the native reply. Since ask is not called here,
 * other hooks on ask take effect only if the bridge itself calls it.
 */
package com.lanrafen.veritysuite.hooks;

import com.lanrafen.veritysuite.server.NativeAiBridge;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import varmite.verity.entity.llm.AiManager;
import varmite.verity.entity.verity.VerityEntity;

@Mixin(value = AiManager.class, remap = false)
public final class SuiteAiManagerMixin {
    private SuiteAiManagerMixin() {
    }

    @Redirect(
            method = "lambda$queryAI$0",
            at = @At(
                    value = "INVOKE",
                    target = "Lvarmite/verity/entity/llm/AiAPI;ask(Lvarmite/verity/entity/verity/VerityEntity;Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;JF)Ljava/lang/String;",
                    remap = false
            ),
            remap = false
    )
    private static String suite$routeStockConversation(
            VerityEntity verity,
            ServerPlayer player,
            String message,
            long currentDay,
            float currentKarma
    ) {
        return NativeAiBridge.ask(verity, player, message, currentDay, currentKarma);
    }
}
