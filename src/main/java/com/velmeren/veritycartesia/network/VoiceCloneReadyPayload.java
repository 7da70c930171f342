/*
 * Carries the player's clone voice id from server to client; an empty id means there is none.
 */
package com.velmeren.veritycartesia.network;

import com.velmeren.veritycartesia.voice.VoiceCloneCapture;
import com.velmeren.veritycartesia.voice.VoiceCloneClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: current private clone voice id (may be empty). */
public record VoiceCloneReadyPayload(String voiceId) {

    public static void encode(VoiceCloneReadyPayload payload, FriendlyByteBuf buf) {
        // Null is sent as empty. The 128 cap here must match the one in decode.
        buf.m_130072_(payload.voiceId == null ? "" : payload.voiceId, 128);
    }

    public static VoiceCloneReadyPayload decode(FriendlyByteBuf buf) {
        return new VoiceCloneReadyPayload(buf.m_130136_(128));
    }

    public static void handle(VoiceCloneReadyPayload payload, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // An id that is blank after trimming resets the client's capture state through
            // resetForNewWorld; any other id is stored with VoiceCloneClientState.setCloneVoiceId.
            // Clearing, disabled cloning and a world without a clone therefore all arrive as the
            // same empty id.
            String voiceId = payload.voiceId == null ? "" : payload.voiceId.trim();
            if (voiceId.isBlank()) {
                VoiceCloneCapture.resetForNewWorld();
            } else {
                VoiceCloneClientState.setCloneVoiceId(voiceId);
            }
        });
        ctx.setPacketHandled(true);
    }
}
