/*
 * Sends the profile id chosen on the client to the server, where ProfileService.submit is called
 * for the sending player on the server thread.
 */
package com.lanrafen.veritysuite.network;

import com.lanrafen.veritysuite.server.ProfileService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ProfileSubmitPayload(String profileId) {
    public static void encode(ProfileSubmitPayload value, FriendlyByteBuf buffer) {
        // A null id is written as "", so the server always receives a string, empty when nothing
        // was chosen.
        buffer.m_130072_(value.profileId() == null ? "" : value.profileId(), 128);
    }

    public static ProfileSubmitPayload decode(FriendlyByteBuf buffer) {
        return new ProfileSubmitPayload(buffer.m_130136_(128));
    }

    public static void handle(ProfileSubmitPayload value, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // getSender is null when the packet did not come from a connected player, such as when
            // it arrives on the client; the submit is then skipped.
            if (player != null) {
                ProfileService.submit(player, value.profileId());
            }
        });
        context.setPacketHandled(true);
    }
}
