/*
 * Validates a client's voice-clone submission, builds a private Fish voice model off the calling
 * thread, and records the resulting id per player in PlayerVoiceCloneData for the level. Results
 * go back to the client as VoiceCloneReadyPayload on success or VoiceCloneFailedPayload on error.
 * syncToPlayer and clearCloneForPlayer reuse the ready payload to push the current id, with an
 * empty id meaning none.
 */
package com.velmeren.veritycartesia.network;

import com.velmeren.veritycartesia.config.CartesiaConfig;
import com.velmeren.veritycartesia.error.VoiceErrorMessages;
import com.velmeren.veritycartesia.voice.FishModelService;
import com.velmeren.veritycartesia.voice.PlayerVoiceCloneData;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Server-side handling for voice clone submissions from the client. */
public final class VoiceCloneHandler {

    private VoiceCloneHandler() {}

    /**
     * Returns silently, with no reply to the client, for a null player, inactive Fish, disallowed
     * cloning, an existing clone, or audio shorter than 32000 bytes. A missing API key is the only
     * early exit that messages the player.
     */
    public static void handleSubmit(ServerPlayer player, VoiceCloneSubmitPayload payload) {
        if (player == null) {
            return;
        }
        if (!CartesiaConfig.isFishActive() || !CartesiaConfig.voiceCloningAllowed()) {
            return;
        }

        ServerLevel level = player.m_284548_();
        PlayerVoiceCloneData data = PlayerVoiceCloneData.get(level);
        if (data.hasClone(player.m_20148_())) {
            return;
        }

        String apiKey = CartesiaConfig.activeApiKey();
        if (apiKey == null || apiKey.isBlank()) {
            player.m_213846_(Component.m_237113_(
                    "Smiley's Better Voice: set a Fish API key before voice cloning."));
            return;
        }

        if (payload.wavBytes() == null || payload.wavBytes().length < 32000) {
            return;
        }

        // Model creation runs on the CompletableFuture common pool so the caller is not blocked;
        // world writes and packet sends are handed back through level.m_7654_().execute.
        CompletableFuture.runAsync(() -> {
            try {
                String modelId = FishModelService.createPrivateVoiceModel(
                        apiKey, player.m_20148_(), payload.wavBytes(), payload.transcripts());
                level.m_7654_().execute(() -> {
                    if (!player.m_6084_()) {
                        return;
                    }
                    PlayerVoiceCloneData worldData = PlayerVoiceCloneData.get(level);
                    // Checked again because another submission may have stored a clone while this
                    // one was in flight; the first stored id wins.
                    if (worldData.hasClone(player.m_20148_())) {
                        return;
                    }
                    worldData.setCloneVoiceId(player.m_20148_(), modelId);
                    VoiceCloneNetwork.sendToPlayer(player, new VoiceCloneReadyPayload(modelId));
                });
            } catch (Exception e) {
                // On any exception the player gets an error message plus a failed payload, which
                // the client uses to allow a retry. The reason is sent as empty when the exception
                // has no message.
                level.m_7654_().execute(() -> {
                    VoiceErrorMessages.voiceCloneFailed(player, e);
                    VoiceCloneNetwork.sendToPlayer(
                            player,
                            new VoiceCloneFailedPayload(e.getMessage() == null ? "" : e.getMessage()));
                });
                System.err.println("[Smiley's Better Voice] Voice clone failed for "
                        + player.m_36316_().getName());
                e.printStackTrace();
            }
        });
    }

    public static void syncToPlayer(ServerPlayer player) {
        if (!CartesiaConfig.isFishActive() || !CartesiaConfig.voiceCloningAllowed()) {
            // With Fish or cloning off, an empty id is sent, which the client treats as no clone.
            VoiceCloneNetwork.sendToPlayer(player, new VoiceCloneReadyPayload(""));
            return;
        }
        PlayerVoiceCloneData data = PlayerVoiceCloneData.get(player.m_284548_());
        String voiceId = data.getCloneVoiceId(player.m_20148_()).orElse("");
        VoiceCloneNetwork.sendToPlayer(player, new VoiceCloneReadyPayload(voiceId));
    }

    /** Clears the saved clone for a player and tells the client; returns whether one existed. */
    public static boolean clearCloneForPlayer(ServerPlayer player) {
        PlayerVoiceCloneData data = PlayerVoiceCloneData.get(player.m_284548_());
        boolean hadClone = data.hasClone(player.m_20148_());
        // Passing null clears the entry. The client is sent an empty id whether or not a clone
        // existed.
        data.setCloneVoiceId(player.m_20148_(), null);
        VoiceCloneNetwork.sendToPlayer(player, new VoiceCloneReadyPayload(""));
        return hadClone;
    }
}
