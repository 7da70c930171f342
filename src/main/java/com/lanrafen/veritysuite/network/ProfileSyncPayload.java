/*
 * Pushes a player's profile state to the client: owner UUID, whether a profile is linked, and the
 * profile as a JSON string, applied through SuiteClientState.applyProfileSync on the client's main
 * thread.
 */
package com.lanrafen.veritysuite.network;

import com.lanrafen.veritysuite.client.SuiteClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ProfileSyncPayload(UUID owner, boolean linked, String profileJson) {
    public static void encode(ProfileSyncPayload value, FriendlyByteBuf buffer) {
        buffer.m_130077_(value.owner());
        buffer.writeBoolean(value.linked());
        // The JSON uses the largest bound in this package, 32767; null JSON is sent as "" and
        // decodes as "", even when linked is false.
        buffer.m_130072_(value.profileJson() == null ? "" : value.profileJson(), 32767);
    }

    public static ProfileSyncPayload decode(FriendlyByteBuf buffer) {
        return new ProfileSyncPayload(buffer.m_130259_(), buffer.readBoolean(), buffer.m_130136_(32767));
    }

    public static void handle(ProfileSyncPayload value, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SuiteClientState.applyProfileSync(value)));
        context.setPacketHandled(true);
    }
}
