/*
 * Delivers a reply tied to an owner and an entity id to the client: display name, text, a
 * public-line flag and a voice id. encode and decode walk the six fields in the same order, and
 * handle passes the record to SuiteClientState.displayResponse on the client's main thread.
 */
package com.lanrafen.veritysuite.network;

import com.lanrafen.veritysuite.client.SuiteClientState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ChatResponsePayload(UUID owner, int entityId, String displayName, String text, boolean publicLine,
                                  String voiceId) {
    public static void encode(ChatResponsePayload value, FriendlyByteBuf buffer) {
        buffer.m_130077_(value.owner());
        buffer.m_130130_(value.entityId());
        buffer.m_130072_(value.displayName(), 64);
        buffer.m_130072_(value.text(), 4096);
        buffer.writeBoolean(value.publicLine());
        // A null voiceId goes out as an empty string, so the receiver sees "" rather than null
        // when no voice is set.
        buffer.m_130072_(value.voiceId() == null ? "" : value.voiceId(), 128);
    }

    public static ChatResponsePayload decode(FriendlyByteBuf buffer) {
        // Read order (owner, entity id, name, text, flag, voice) must stay in step with encode;
        // moving the boolean would shift every later read.
        return new ChatResponsePayload(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130136_(64), buffer.m_130136_(4096),
                buffer.readBoolean(), buffer.m_130136_(128));
    }

    public static void handle(ChatResponsePayload value, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SuiteClientState.displayResponse(value)));
        context.setPacketHandled(true);
    }
}
