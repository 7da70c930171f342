/*
 * Asks the client to open a profile prompt with a suggested id and a reason, passing the record to
 * SuiteClientState.openProfilePrompt on the client's main thread.
 */
package com.lanrafen.veritysuite.network;

import com.lanrafen.veritysuite.client.SuiteClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ProfilePromptPayload(String suggestedId, String reason) {
    public static void encode(ProfilePromptPayload value, FriendlyByteBuf buffer) {
        // Null fields are sent as empty strings, so a prompt with no suggestion arrives with
        // suggestedId "" and never null.
        buffer.m_130072_(value.suggestedId() == null ? "" : value.suggestedId(), 128);
        buffer.m_130072_(value.reason() == null ? "" : value.reason(), 512);
    }

    public static ProfilePromptPayload decode(FriendlyByteBuf buffer) {
        return new ProfilePromptPayload(buffer.m_130136_(128), buffer.m_130136_(512));
    }

    public static void handle(ProfilePromptPayload value, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued so client state is changed from the main thread instead of the network thread; on
        // a server nothing runs.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SuiteClientState.openProfilePrompt(value)));
        context.setPacketHandled(true);
    }
}
