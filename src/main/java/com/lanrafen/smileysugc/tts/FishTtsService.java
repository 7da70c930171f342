/*
 * Turns a line of text into speech through the Fish Audio text-to-speech HTTP API and hands the
 * returned PCM bytes to WavPlayer for spatial playback. play runs the cheap checks on the calling
 * thread, takes a new generation from SpeechPlayback and moves the network work to a background
 * task. synthesizeAndPlay rechecks that generation before the request and after the response
 * arrives, and WavPlayer checks it again during playback, so a newer utterance silently wins.
 * Errors reach the player as chat messages queued on the client thread, or go to stderr when there
 * is no player.
 */
package com.lanrafen.smileysugc.tts;

import com.google.gson.JsonObject;
import com.lanrafen.smileysugc.config.SmileysUgcConfig;
import com.lanrafen.smileysugc.profile.ActiveProfileManager;
import com.lanrafen.veritysuite.config.SuiteConfig;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import varmite.verity.entity.verity.VerityEntity;

/** Synthesizes PCM speech with Fish Audio, plays it spatially, and drives the Verity's talking pose. */
public final class FishTtsService {
    private static final String API_URL = "https://api.fish.audio/v1/tts";
    private static final String MODEL = "s2.1-pro-free";
    /**
     * WavPlayer writes the response bytes straight to a line in FISH_PCM_FORMAT, so this requested
     * rate must stay equal to that format's 44,100 Hz or playback runs at the wrong speed.
     */
    private static final int SAMPLE_RATE = 44_100;

    private FishTtsService() {
    }

    public static void play(String text, Player player, VerityEntity verity) {
        if (!SmileysUgcConfig.isEnabled()) {
            return;
        }
        if (text == null || text.isBlank()) {
            return;
        }
        if (!SmileysUgcConfig.hasFishKey()) {
            notify(player, "Smiley's UGC needs a Fish API key in Settings.");
            return;
        }
        // Capture the Verity's id before going async.
        final Integer verityEntityId = verity != null ? verity.m_19879_() : null;
        // New speech replaces, not overlaps: invalidate the previous request/audio before starting.
        long generation = SpeechPlayback.beginNew();
        // runAsync uses the common ForkJoinPool, so the blocking HTTP call never runs on the
        // caller's thread.
        CompletableFuture.runAsync(() -> synthesizeAndPlay(text, player, verity, verityEntityId, generation));
    }

    private static void synthesizeAndPlay(String text, Player player, VerityEntity verity, Integer verityEntityId,
            long generation) {
        try {
            // A play call made after this one but before this task started makes this request
            // pointless, so it stops before any network traffic.
            if (!SpeechPlayback.isCurrent(generation)) {
                return;
            }
            // The voice is read when the task runs, not when play was called, so a profile
            // switched in between already applies.
            String voiceId = ActiveProfileManager.get().fishVoiceIdOrDefault();
            JsonObject body = buildRequestBody(text, voiceId);

            // Waiting for the response is capped at 60 seconds and connection setup at 30;
            // exceeding either throws into the catch below.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(API_URL))
                    .timeout(Duration.ofSeconds(60))
                    .header("Authorization", "Bearer " + fishApiKey())
                    .header("Content-Type", "application/json")
                    .header("model", MODEL)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();

            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(30))
                    .build();

            // ofInputStream returns once headers arrive, so the audio body can be streamed into
            // the line while the rest is still downloading.
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                String errorBody = new String(response.body().readAllBytes());
                // The error body is read whole but cut down by truncate before it is shown in
                // chat.
                notify(player, "Fish TTS error (" + response.statusCode() + "): " + truncate(errorBody));
                return;
            }

            // The request may have waited several seconds; if another utterance began meanwhile,
            // the unread body is closed and nothing plays.
            if (!SpeechPlayback.isCurrent(generation)) {
                response.body().close();
                return;
            }
            // Clear the cancel flag only while this is still the newest utterance, then play.
            SpeechPlayback.clearCancelForPlayback(generation);
            // Blocks this background thread until the stream ends, is cancelled or fails; a
            // failure lands in the catch below.
            WavPlayer.playPcmStream(response.body(), WavPlayer.FISH_PCM_FORMAT, player, verity, verityEntityId,
                    generation);
        } catch (Exception e) {
            // The talking pose is cleared only for the current generation, so a failure here
            // cannot clear the pose a newer utterance has set.
            if (verity != null && SpeechPlayback.isCurrent(generation)) {
                verity.clientIsTalking = false;
            }
            notify(player, "Fish TTS failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fish Audio TTS request body. The reference_id is the active profile's voice.
     */
    private static JsonObject buildRequestBody(String text, String voiceId) {
        // Only text and reference_id vary per call; the remaining fields ask for raw PCM at
        // SAMPLE_RATE with low latency and normalized output.
        JsonObject root = new JsonObject();
        root.addProperty("text", text);
        root.addProperty("reference_id", voiceId);
        root.addProperty("format", "pcm");
        root.addProperty("sample_rate", SAMPLE_RATE);
        root.addProperty("latency", "low");
        root.addProperty("normalize", true);

        JsonObject prosody = new JsonObject();
        prosody.addProperty("speed", 1.0);
        prosody.addProperty("volume", 0.0);
        prosody.addProperty("normalize_loudness", true);
        root.add("prosody", prosody);

        return root;
    }

    private static String fishApiKey() {
        // VeritySuite's key wins whenever it is set; this mod's own key is the fallback.
        try {
            String suite = SuiteConfig.FISH_API_KEY.get();
            if (suite != null && !suite.isBlank()) {
                return suite.trim();
            }
        } catch (Throwable ignored) {
        }
        // Only the suite key is trimmed; this mod's key is returned as stored, or an empty string
        // if its config cannot be read.
        try {
            return SmileysUgcConfig.FISH_API_KEY.get();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void notify(Player player, String message) {
        if (player == null) {
            System.err.println("[Smiley's UGC] " + message);
            return;
        }
        // Queued through the client's execute so the chat update runs on the client thread rather
        // than on the background task's thread.
        Minecraft.m_91087_().execute(() -> player.m_5661_(Component.m_237113_("[Smiley's UGC] " + message), false));
    }

    private static String truncate(String value) {
        if (value == null) {
            return "";
        }
        // A 500-character error body becomes its first 180 characters plus "..."; shorter bodies
        // pass unchanged.
        return value.length() <= 180 ? value : value.substring(0, 180) + "...";
    }
}
