/*
 * Carries a chat message typed on the client, an optional vision description and an ephemeral flag
 * to the server, where the sending player's message goes to ChatService through one of two paths
 * chosen by a leading "@".
 */
package com.lanrafen.veritysuite.network;

import com.lanrafen.veritysuite.server.ChatService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TargetedChatPayload(String rawMessage, String visionDescription, boolean ephemeral) {
    public static void encode(TargetedChatPayload value, FriendlyByteBuf buffer) {
        buffer.m_130072_(value.rawMessage() == null ? "" : value.rawMessage(), 256);
        // The description gets a far larger bound (8192) than the message (256); both nulls are
        // sent as "".
        buffer.m_130072_(value.visionDescription() == null ? "" : value.visionDescription(), 8192);
        buffer.writeBoolean(value.ephemeral());
    }

    public static TargetedChatPayload decode(FriendlyByteBuf buffer) {
        String rawMessage = buffer.m_130136_(256);
        String visionDescription = buffer.m_130136_(8192);
        // Reading both strings into locals first fixes the order plainly, with the boolean read
        // last as encode wrote it.
        return new TargetedChatPayload(rawMessage, visionDescription, buffer.readBoolean());
    }

    public static void handle(TargetedChatPayload value, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // Whitespace is trimmed only for the test: "  @guide hi" goes to
                // ChatService.handle, while "hi @guide" or "" go to handlePlain; the record passed
                // on keeps the untrimmed text.
                if (value.rawMessage() != null && value.rawMessage().trim().startsWith("@")) {
                    ChatService.handle(player, value);
                } else {
                    ChatService.handlePlain(player, value);
                }
            }
        });
        context.setPacketHandled(true);
    }
}
