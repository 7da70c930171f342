/*
 * Client-only hooks that keep the suite client config in sync and route chat through the suite
 * network channel. On load or reload of this mod's client config, legacy settings are synced and
 * the file watch is removed once. Chat starting with @, or any non-command chat in a private
 * integrated session, is cancelled and sent as a TargetedChatPayload, optionally with an image
 * description computed off the client thread. Logging out restores the local profile.
 */
package com.lanrafen.veritysuite.client;

import com.electronwill.nightconfig.core.file.FileWatcher;
import com.velmeren.veritycartesia.tts.SpeechPlayback;
import com.lanrafen.veritysuite.VeritySuiteMod;
import com.lanrafen.veritysuite.config.SuiteConfig;
import com.lanrafen.veritysuite.network.SuiteNetwork;
import com.lanrafen.veritysuite.network.TargetedChatPayload;
import com.lanrafen.verityvision.client.CaptureStore;
import com.lanrafen.verityvision.config.VisionConfig;
import com.lanrafen.verityvision.vision.GeminiVisionService;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

/** Client-side setup, config reload and chat hooks for the suite. */
@Mod.EventBusSubscriber(modid = VeritySuiteMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SuiteClientEvents {
    /**
     * Set only after removeWatch succeeds, so a failed attempt is retried on the next config
     * event.
     */
    private static boolean suiteWatcherDisabled;

    private SuiteClientEvents() {}

    public static void init() {
        FMLJavaModLoadingContext.get().getModEventBus().addListener(SuiteClientEvents::onClientSetup);
    }

    public static boolean ownsChat() { return true; }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(SuiteClientState::registerConfigScreen);
    }

    @SubscribeEvent
    public static void onConfigReload(ModConfigEvent.Reloading event) {
        if (!isSuiteClientConfig(event)) return;
        disableSuiteWatcher();
        // The sync is posted to the client thread because reload events can arrive off it. Any
        // failure, such as no client instance yet, is swallowed.
        try { Minecraft.m_91087_().execute(SuiteClientState::syncLegacySettings); } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onConfigLoad(ModConfigEvent.Loading event) {
        if (!isSuiteClientConfig(event)) return;
        // On load, migration and native sync run before the legacy sync, and that sync runs
        // directly instead of being posted.
        SuiteConfig.migrateLegacy(); SuiteConfig.syncNativeBrainSettings(); disableSuiteWatcher();
        SuiteClientState.syncLegacySettings();
    }

    private static synchronized void disableSuiteWatcher() {
        if (suiteWatcherDisabled) return;
        // Removing the watch stops edits to the client file from triggering further reloads. An
        // exception leaves the flag false.
        try { FileWatcher.defaultInstance()
                .removeWatch(FMLPaths.CONFIGDIR.get().resolve(VeritySuiteMod.MOD_ID + "-client.toml")); suiteWatcherDisabled = true; }
        catch (Throwable ignored) {}
    }

    private static boolean isSuiteClientConfig(ModConfigEvent event) {
        ModConfig config = event.getConfig();
        // Null-safe: events for other mods or other config types are ignored.
        return config != null && VeritySuiteMod.MOD_ID.equals(config.getModId()) && config.getType() == ModConfig.Type.CLIENT;
    }

    @Mod.EventBusSubscriber(modid = VeritySuiteMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class ForgeEvents {
        private ForgeEvents() {}

        @SubscribeEvent public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) { SuiteClientState.restoreLocalProfile(); }

        @SubscribeEvent
        public static void onChat(ClientChatEvent event) {
            // A null message is treated as empty. Empty text and commands (leading slash) fall
            // through to normal handling.
            String message = event.getMessage() == null ? "" : event.getMessage().trim();
            if (message.isEmpty() || message.startsWith("/")) return;
            boolean targeted = message.startsWith("@");
            var minecraft = Minecraft.m_91087_();
            // Holds only when m_91091_ is true, a server is present and its m_6992_ is false, the
            // essential mod is not loaded, and there is no connection or m_105142_ has at most one
            // entry. For example, two entries make it false.
            boolean privateIntegrated = minecraft.m_91091_() && minecraft.m_91092_() != null && !minecraft.m_91092_().m_6992_()
                    && !essentialInstalled() && (minecraft.m_91403_() == null || minecraft.m_91403_().m_105142_().size() <= 1);
            // In any other session, only @-prefixed text is intercepted; plain chat passes through
            // untouched.
            if (!targeted && !privateIntegrated) return;
            event.setCanceled(true);
            sendTurnWithOptionalVision(message);
        }

        private static boolean essentialInstalled() {
            // Any failure in the lookup counts as not installed.
            try { return ModList.get().isLoaded("essential"); }
            catch (Throwable ignored) { return false; }
        }

        private static void sendTurnWithOptionalVision(String message) {
            // Playback is interrupted before any early return, so every intercepted message cuts
            // off speech.
            SpeechPlayback.interruptForIncomingChat();
            // Each of the three guards below falls back to sending the message with an empty
            // description.
            if (!SuiteConfig.VISION_ENABLED.get() || !CaptureStore.hasCapture()) {
                SuiteNetwork.CHANNEL.sendToServer(new TargetedChatPayload(message, "", SuiteConfig.VISION_EPHEMERAL.get()));
                return;
            }
            String key = VisionConfig.activeApiKey();
            if (key == null || key.isBlank()) {
                SuiteNetwork.CHANNEL.sendToServer(new TargetedChatPayload(message, "", SuiteConfig.VISION_EPHEMERAL.get()));
                return;
            }
            // The capture is taken before the async call and is put back with set if analysis does
            // not yield a description.
            byte[] jpeg = CaptureStore.take();
            if (jpeg == null || jpeg.length == 0) {
                SuiteNetwork.CHANNEL.sendToServer(new TargetedChatPayload(message, "", SuiteConfig.VISION_EPHEMERAL.get()));
                return;
            }
            var minecraft = Minecraft.m_91087_();
            // Analysis runs on the common pool so the client thread is not blocked. Checked
            // exceptions are wrapped so the lambda can be used as a supplier.
            CompletableFuture.supplyAsync(() -> {
                try { return GeminiVisionService.analyze(jpeg, message); }
                catch (Exception error) { throw new RuntimeException(error); }
            }).whenComplete((desc, error) -> minecraft.execute(() -> {
                // An error, a null result and a blank result all take the same no-vision path.
                if (error != null || desc == null || desc.isBlank()) {
                    // Keep the capture for a later turn and still deliver the message without vision.
                    CaptureStore.set(jpeg);
                    SuiteNetwork.CHANNEL.sendToServer(new TargetedChatPayload(message, "", SuiteConfig.VISION_EPHEMERAL.get()));
                    return;
                }
                SuiteNetwork.CHANNEL.sendToServer(new TargetedChatPayload(message, desc, SuiteConfig.VISION_EPHEMERAL.get()));
            }));
        }
    }
}
