/*
 * Carries a failure reason from server to client, and on receipt schedules
 * VoiceCloneCapture.allowRetry through enqueueWork.
 */
package com.velmeren.veritycartesia.network;

import com.velmeren.veritycartesia.voice.VoiceCloneCapture;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: clone job failed; allows a retry. */
public record VoiceCloneFailedPayload(String reason) {

    public static void encode(VoiceCloneFailedPayload payload, FriendlyByteBuf buf) {
        // Null becomes empty, and longer text is cut to 512 characters so the written string stays
        // within the 512 cap that decode also uses; for example, a 600-character reason sends its
        // first 512.
        String reason = payload.reason == null ? "" : payload.reason;
        buf.m_130072_(reason.length() > 512 ? reason.substring(0, 512) : reason, 512);
    }

    public static VoiceCloneFailedPayload decode(FriendlyByteBuf buf) {
        return new VoiceCloneFailedPayload(buf.m_130136_(512));
    }

    public static void handle(VoiceCloneFailedPayload payload, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The reason itself is not used here; receiving the packet only re-enables a retry.
        ctx.enqueueWork(VoiceCloneCapture::allowRetry);
        ctx.setPacketHandled(true);
    }
}
