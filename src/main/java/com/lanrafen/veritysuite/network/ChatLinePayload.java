/*
 * Carries one public chat line (sender UUID, sender name, text) to the client, where
 * SuiteClientState.displayPublicLine shows it on the main thread; encode and decode must keep the
 * same field order and the same string bounds.
 */
package com.lanrafen.veritysuite.network;

import com.lanrafen.veritysuite.client.SuiteClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ChatLinePayload(UUID sender, String senderName, String text) {
    /**
     * Fields are written as sender, name, text; the 64 and 256 given here must equal the ones
     * decode passes, or the reader drifts out of step.
     */
    public static void encode(ChatLinePayload value, FriendlyByteBuf buffer) {
        buffer.m_130077_(value.sender());
        buffer.m_130072_(value.senderName(), 64);
        buffer.m_130072_(value.text(), 256);
    }

    public static ChatLinePayload decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the UUID is read first, then the name, then
        // the text, mirroring encode.
        return new ChatLinePayload(buffer.m_130259_(), buffer.m_130136_(64), buffer.m_130136_(256));
    }

    public static void handle(ChatLinePayload value, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued rather than run inline so it happens on the game thread, and the client-only
        // branch makes a server that receives this packet do nothing with it.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SuiteClientState.displayPublicLine(value)));
        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }
}
