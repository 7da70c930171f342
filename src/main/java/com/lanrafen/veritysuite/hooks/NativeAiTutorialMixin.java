/*
 * Cancels the synthetic lambda$ask$6 of AiAPI.ask at its head, so none of its body runs; require =
 * 0 lets loading continue if no lambda by that name exists.
 */
package com.lanrafen.veritysuite.hooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.entity.llm.AiAPI;

@Mixin(value = AiAPI.class, remap = false)
public final class NativeAiTutorialMixin {
    private NativeAiTutorialMixin() {
    }

    @Inject(method = "lambda$ask$6", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void suite$cancelAiTutorialLambda(CallbackInfo ci) {
        ci.cancel();
    }
}
