package com.lanrafen.veritysuite.config;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Listens on the host mod's bus, where VeritySuiteMod registers it, because the host's config
 * loading and reloading events are fired on that bus only.
 */
@Mod.EventBusSubscriber(modid = "smileys_verity_suite", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SuiteNativeConfigEvents {
    private SuiteNativeConfigEvents() { }

    @SubscribeEvent
    public static void onConfigLoaded(ModConfigEvent.Loading event) {
        if (isNative(event)) {
            SuiteConfig.syncNativeBrainSettings();
        }
    }

    @SubscribeEvent
    public static void onConfigReloaded(ModConfigEvent.Reloading event) {
        if (isNative(event)) {
            SuiteConfig.syncNativeBrainSettings();
        }
    }

    /**
     * Reacts only to the "verity" mod's config, so this suite's own config events are ignored.
     */
    private static boolean isNative(ModConfigEvent event) {
        ModConfig config = event.getConfig();
        return config != null && "verity".equals(config.getModId());
    }
}
