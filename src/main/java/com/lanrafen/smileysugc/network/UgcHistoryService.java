/*
 * Clears a player's chat history by delegating to ChatService.clearHistory, and reports 1 when it
 * delegated and 0 when it refused.
 */
package com.lanrafen.smileysugc.network;

import com.lanrafen.veritysuite.server.ChatService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * UGC history clear, delegating to
 * {@link com.lanrafen.veritysuite.server.ChatService}.
 */
public final class UgcHistoryService {
    private UgcHistoryService() {}

    public static int clear(ServerLevel level) {
        return 0;
    }

    public static int clear(ServerPlayer player) {
        // A null player, or one whose m_9236_() is not a ServerLevel, is refused with 0 before
        // ChatService is called.
        if (player == null || !(player.m_9236_() instanceof ServerLevel)) return 0;
        ChatService.clearHistory(player);
        return 1;
    }
}
