/*
 * Carries recorded WAV bytes and their transcript lines from client to server, where handle passes
 * them to VoiceCloneHandler.handleSubmit through enqueueWork.
 */
package com.velmeren.veritycartesia.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: recorded WAV + matching transcripts for Fish voice cloning. */
public record VoiceCloneSubmitPayload(byte[] wavBytes, List<String> transcripts) {

    public static void encode(VoiceCloneSubmitPayload payload, FriendlyByteBuf buf) {
        buf.m_130087_(payload.wavBytes);
        // The layout is the byte array, then the line count, then each line with a 512 cap; decode
        // must read in exactly this order.
        buf.m_130130_(payload.transcripts.size());
        for (String line : payload.transcripts) {
            buf.m_130072_(line, 512);
        }
    }

    public static VoiceCloneSubmitPayload decode(FriendlyByteBuf buf) {
        byte[] wav = buf.m_130101_(2_000_000);
        int count = buf.m_130242_();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            lines.add(buf.m_130136_(512));
        }
        return new VoiceCloneSubmitPayload(wav, lines);
    }

    public static void handle(VoiceCloneSubmitPayload payload, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // ctx.getSender() is read inside the queued task, and handleSubmit returns early when it
        // is null.
        ctx.enqueueWork(() -> VoiceCloneHandler.handleSubmit(ctx.getSender(), payload));
        ctx.setPacketHandled(true);
    }
}
