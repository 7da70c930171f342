/*
 * Sets up the suite when the mod is constructed. It registers client, common and server config
 * specs, registers sound events on the mod bus, migrates legacy settings, syncs native brain
 * settings, and registers the config screen on the client only. Network channels and the active
 * profile are set up later, in common setup. When the host mod with id verity is loaded,
 * SuiteNativeConfigEvents is subscribed to that mod's own event bus.
 */
package com.lanrafen.veritysuite;

import com.lanrafen.smileysugc.config.SmileysUgcConfig;
import com.lanrafen.smileysugc.network.UgcNetwork;
import com.lanrafen.smileysugc.profile.ActiveProfileManager;
import com.lanrafen.smileysugc.profile.ProfileApplicator;
import com.lanrafen.veritysuite.client.SuiteClientState;
import com.lanrafen.veritysuite.config.SuiteConfig;
import com.lanrafen.veritysuite.config.SuiteNativeConfigEvents;
import com.lanrafen.veritysuite.network.SuiteNetwork;
import com.lanrafen.verityvision.sound.ModSounds;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;

/** Umbrella Verity Suite mod: unified config, client setup and network. */
@Mod(VeritySuiteMod.MOD_ID)
public final class VeritySuiteMod {
    /**
     * Also prefixes the three config file names, e.g. smileys_verity_suite-client.toml for the
     * client spec.
     */
    public static final String MOD_ID = "smileys_verity_suite";

    public VeritySuiteMod() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SuiteConfig.CLIENT_SPEC, MOD_ID + "-client.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SuiteConfig.COMMON_SPEC, MOD_ID + "-common.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SuiteConfig.SERVER_SPEC, MOD_ID + "-server.toml");
        ModSounds.SOUND_EVENTS.register(FMLJavaModLoadingContext.get().getModEventBus());
        // Migration and native sync run in this order, after all three specs are registered and
        // before any setup event fires.
        SuiteConfig.migrateLegacy();
        SuiteConfig.syncNativeBrainSettings();
        // The supplier is only invoked on the client distribution, so a dedicated server never
        // loads SuiteClientState.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> SuiteClientState::registerConfigScreen);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onCommonSetup);
        // The host's config events go to its own mod bus only, so the native sync listens there.
        ModList.get().getModContainerById("verity")
                .ifPresent(host -> ((FMLModContainer) host).getEventBus().register(SuiteNativeConfigEvents.class));
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers network registration and profile loading to the main thread after
        // parallel setup, instead of the loading worker thread.
        event.enqueueWork(() -> {
            SuiteNetwork.register();
            UgcNetwork.register();
            // The profile is loaded before it is applied. When SmileysUgcConfig is disabled, the
            // apply step is skipped but the profile stays loaded.
            ActiveProfileManager.loadFromConfig();
            if (SmileysUgcConfig.isEnabled()) ProfileApplicator.apply(ActiveProfileManager.get());
        });
    }
}
