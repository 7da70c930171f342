/*
 * On a dedicated server, cancels ConfigEventHandler.onConfigReload at its head whenever a config
 * Reloading event arrives; on any other dist the handler runs as before. require = 0 lets loading
 * go on if the target method is absent.
 */
package com.lanrafen.veritysuite.hooks;

import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.event.ConfigEventHandler;

@Mixin(value = ConfigEventHandler.class, remap = false)
public final class NativeConfigEventHandlerMixin {
    @Inject(
            method = "onConfigReload(Lnet/minecraftforge/fml/event/config/ModConfigEvent$Reloading;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void suite$dedicatedServerGuard(ModConfigEvent.Reloading event, CallbackInfo ci) {
        // The dist is checked on every reload before the handler body, so no part of the native
        // reload logic runs on a dedicated server.
        if (FMLEnvironment.dist.isDedicatedServer()) {
            ci.cancel();
        }
    }
}
