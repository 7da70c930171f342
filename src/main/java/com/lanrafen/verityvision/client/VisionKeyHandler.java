/*
 * Turns presses of the CAPTURE and DELETE_CAPTURE bindings into actions at the end of each client
 * tick. A press counts once, on the tick its key goes from up to down, found by comparing against
 * two static flags saved from the previous tick. Capture requests a JPEG future from
 * ScreenshotCapture and, back on the client thread, stores the bytes in CaptureStore and plays the
 * shutter sound; delete clears CaptureStore.
 */
package com.lanrafen.verityvision.client;

import com.lanrafen.verityvision.VerityVisionMod;
import com.lanrafen.verityvision.config.VisionConfig;
import com.lanrafen.verityvision.sound.ModSounds;
import com.lanrafen.verityvision.vision.ScreenshotCapture;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles the vision capture keys while in-game.
 *
 * <p>G saves a HUD-less screenshot from the current view locally (held until
 * the next chat message that consumes it) and plays a shutter sound. H deletes
 * the current capture. Key states are polled during the end-of-client-tick
 * event. Key presses are ignored when a screen (chat, menu, etc.) is open, and
 * when Better Vision is disabled.</p>
 */
@Mod.EventBusSubscriber(modid = VerityVisionMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class VisionKeyHandler {

    /**
     * Key states from the previous tick. They are forced to false whenever the handler exits
     * early, so a key still held when handling resumes counts as a fresh press.
     */
    private static boolean captureWasDown;
    private static boolean deleteWasDown;

    private VisionKeyHandler() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each key can trigger at most once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (!VisionConfig.isEnabled()) {
            captureWasDown = false;
            deleteWasDown = false;
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Both early-exit cases still drain queued clicks, so presses made here cannot surface
        // later; f_91074_ must be non-null because every status message below goes through it.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
            captureWasDown = false;
            deleteWasDown = false;
            drainClicks();
            return;
        }

        boolean captureDown = VisionKeyMappings.CAPTURE.m_90857_();
        boolean deleteDown = VisionKeyMappings.DELETE_CAPTURE.m_90857_();

        // Rising-edge test: holding G for many ticks triggers one capture, not one per tick.
        if (captureDown && !captureWasDown) {
            capture(minecraft);
        }
        if (deleteDown && !deleteWasDown) {
            deleteCapture(minecraft);
        }

        captureWasDown = captureDown;
        deleteWasDown = deleteDown;
        drainClicks();
    }

    /** Drains any pending click queue entries so they do not fire later. */
    private static void drainClicks() {
        while (VisionKeyMappings.CAPTURE.m_90859_()) {
            // discard
        }
        while (VisionKeyMappings.DELETE_CAPTURE.m_90859_()) {
            // discard
        }
    }

    private static void capture(Minecraft minecraft) {
        // Checked here only to show a message; captureHudlessJpeg also rejects a second capture
        // with a failed future.
        if (ScreenshotCapture.isBusy()) {
            minecraft.f_91074_.m_5661_(Component.m_237113_("Capture already in progress."), true);
            return;
        }

        CompletableFuture<byte[]> capture = ScreenshotCapture.captureHudlessJpeg(minecraft);
        // The result is applied through execute as a queued client task rather than inside the
        // completion callback; f_91074_ is checked again because it can change between the request
        // and the completion.
        capture.whenComplete((image, error) -> minecraft.execute(() -> {
            if (minecraft.f_91074_ == null) {
                return;
            }
            if (error != null) {
                Throwable cause = error.getCause() != null ? error.getCause() : error;
                minecraft.f_91074_.m_5661_(
                        Component.m_237113_("Capture failed: " + cause.getMessage()), true);
                cause.printStackTrace();
                return;
            }
            // An empty array would make CaptureStore.hasCapture false, so it is rejected instead
            // of stored.
            if (image == null || image.length == 0) {
                minecraft.f_91074_.m_5661_(Component.m_237113_("Capture failed."), true);
                return;
            }
            CaptureStore.set(image);
            playShutter(minecraft);
            minecraft.f_91074_.m_5661_(Component.m_237113_("Capture saved."), true);
        }));
    }

    private static void playShutter(Minecraft minecraft) {
        minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SHUTTER.get(), 1.0F, 1.0F));
    }

    private static void deleteCapture(Minecraft minecraft) {
        // hasCapture is false for both a null capture and a zero-length capture.
        if (!CaptureStore.hasCapture()) {
            minecraft.f_91074_.m_5661_(Component.m_237113_("No capture to delete."), true);
            return;
        }
        CaptureStore.clear();
        minecraft.f_91074_.m_5661_(Component.m_237113_("Capture deleted."), true);
    }
}
