/*
 * Drives a streamed Verity reply from incoming chat and client ticks. When the player's own line
 * addresses Verity, any pending reply is cut off and the Verity prefix is scheduled to appear
 * shortly after, once that line is shown. Verity's own lines go to the controller and are
 * cancelled if it takes them. Each tick shows the delayed prefix once it is due, then advances the
 * controller's typing.
 */
package com.velmeren.veritycartesia.client.textstream;

import com.velmeren.veritycartesia.VerityCartesiaMod;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = VerityCartesiaMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TextStreamClientEvents {
    private static final long PREFIX_DELAY_MS = 250L;
    /**
     * Zero means no prefix is pending; any other value is the wall-clock time to show it. For
     * example, a line at 10,000 ms shows the prefix on the first tick at or after 10,250 ms.
     */
    private static long showPrefixAtMs;

    private TextStreamClientEvents() {
    }

    static void cancelPendingPrefix() {
        showPrefixAtMs = 0L;
    }

    /**
     * Highest priority lets a consumed Verity line be cancelled before lower-priority listeners
     * see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onChatReceived(ClientChatReceivedEvent event) {
        if (!TextStreamController.isTextStreamActive()) {
            return;
        }
        if (event instanceof ClientChatReceivedEvent.System system && system.isOverlay()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }

        String plain = TextStreamController.normalizePlain(event.getMessage().getString());
        String playerPrefix = "<" + mc.f_91074_.m_7755_().getString() + "> ";
        if (plain.startsWith(playerPrefix)) {
            String spoken = plain.substring(playerPrefix.length());
            if (TextStreamController.triggersVerity(spoken)) {
                TextStreamController.prepareForPlayerChat();
                showPrefixAtMs = System.currentTimeMillis() + PREFIX_DELAY_MS;
            }
            // The player's own line is never consumed, whether or not it mentions Verity.
            return;
        }

        if (TextStreamController.tryConsumeVerityChat(plain)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        long now = System.currentTimeMillis();
        if (showPrefixAtMs > 0L && now >= showPrefixAtMs) {
            showPrefixAtMs = 0L;
            if (TextStreamController.isTextStreamActive()) {
                TextStreamController.finishWaitingPrefixAfterPlayerChat();
            }
        }
        TextStreamController.tick();
    }
}
