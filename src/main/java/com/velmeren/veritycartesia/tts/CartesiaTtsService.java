/*
 * Sends one line to the Cartesia bytes endpoint as JSON and streams the WAV response into
 * WavPlayer. It first requires a non-blank API key and voice ID, then strips emotion tags from the
 * text and sends a detected emotion as a generation setting. The generation is checked before the
 * request and again after the response, so a line replaced by a newer one is never played. Missing
 * settings, non-200 responses and exceptions clear this generation's active line and report to the
 * player through VoiceErrorMessages.
 */
package com.velmeren.veritycartesia.tts;

import com.velmeren.veritycartesia.config.CartesiaConfig;
import com.velmeren.veritycartesia.config.TtsProvider;
import com.velmeren.veritycartesia.error.VoiceErrorMessages;
import com.velmeren.veritycartesia.util.EmotionTags;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import net.minecraft.world.entity.player.Player;

import varmite.verity.entity.verity.VerityEntity;

public final class CartesiaTtsService {
    private static final String API_URL = "https://api.cartesia.ai/tts/bytes";
    private static final String API_VERSION = "2026-03-01";
    private static final String MODEL_ID = "sonic-3.5";

    private CartesiaTtsService() {}

    /**
     * Runs on the worker thread from BetterVoiceTtsService and blocks on the HTTP call.
     */
    public static void synthesizeAndPlay(String text, Player player, VerityEntity verity, Integer verityEntityId, long generation) {
        String apiKey = CartesiaConfig.activeApiKey();
        if (apiKey == null || apiKey.isBlank()) {
            SpeechPlayback.clearActiveLine(generation);
            VoiceErrorMessages.missingApiKey(player, TtsProvider.CARTESIA);
            return;
        }

        String voiceId = CartesiaConfig.activeVoiceId();
        if (voiceId == null || voiceId.isBlank()) {
            SpeechPlayback.clearActiveLine(generation);
            VoiceErrorMessages.missingVoiceId(player, TtsProvider.CARTESIA);
            return;
        }

        // Tags are removed so they neither reach the transcript nor sway keyword detection; the
        // chosen emotion travels in generation_config instead.
        String strippedText = EmotionTags.strip(text);
        String emotion = EmotionDetector.detect(strippedText, verity);
        
        try {
            // Checked before any network work; a superseded line releases only its busy state.
            if (!SpeechPlayback.isCurrent(generation)) {
                SpeechPlayback.clearBusy(generation);
                return;
            }

            JsonObject body = buildRequestBody(strippedText, emotion, voiceId);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(API_URL))
                    .timeout(Duration.ofSeconds(60))
                    .header("Cartesia-Version", API_VERSION)
                    .header("X-API-Key", apiKey)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();

            // A new client is built for each request, with a 30-second connect timeout inside the
            // request's 60-second overall timeout.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(30))
                    .build();
            // The body is taken as a stream so audio can be handed to the player without buffering
            // it whole first.
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());

            if (response.statusCode() != 200) {
                // Decoded with the platform default charset and passed on for the error message.
                String errorBody = new String(response.body().readAllBytes());
                SpeechPlayback.clearActiveLine(generation);
                VoiceErrorMessages.fromHttp(player, TtsProvider.CARTESIA, response.statusCode(), errorBody);
                return;
            }

            // The HTTP wait can be long, so the generation is checked again; closing the body
            // frees the connection when the audio is dropped.
            if (!SpeechPlayback.isCurrent(generation)) {
                response.body().close();
                SpeechPlayback.clearBusy(generation);
                return;
            }
            SpeechPlayback.clearCancelForPlayback(generation);
            WavPlayer.playStream(response.body(), player, verity, verityEntityId, generation);
        } catch (Exception e) {
                // The talking flag is reset only while this generation is still current, so a
                // newer line's state is left alone.
                if (verity != null && SpeechPlayback.isCurrent(generation)) {
                    verity.clientIsTalking = false;
                }
                SpeechPlayback.clearActiveLine(generation);
                VoiceErrorMessages.network(player, TtsProvider.CARTESIA, e);
            e.printStackTrace();
        }
    }

    /**
     * Produces, for example,
     * {"model_id":"sonic-3.5","transcript":"Hi","voice":{"mode":"id","id":voiceId},"output_format":{"container":"wav","encoding":"pcm_s16le","sample_rate":44100},"generation_config":{"speed":…,"volume":…,"emotion":"content"}};
     * null text becomes an empty transcript.
     */
    private static JsonObject buildRequestBody(String text, String emotion, String voiceId) {
        JsonObject root = new JsonObject();
        root.addProperty("model_id", MODEL_ID);
        root.addProperty("transcript", text == null ? "" : text);

        JsonObject voice = new JsonObject();
        voice.addProperty("mode", "id");
        voice.addProperty("id", voiceId);
        root.add("voice", voice);

        JsonObject outputFormat = new JsonObject();
        outputFormat.addProperty("container", "wav");
        outputFormat.addProperty("encoding", "pcm_s16le");
        outputFormat.addProperty("sample_rate", 44100);
        root.add("output_format", outputFormat);

        JsonObject generationConfig = new JsonObject();
        generationConfig.addProperty("speed", CartesiaConfig.activeSpeed());
        generationConfig.addProperty("volume", CartesiaConfig.activeVolume());
        generationConfig.addProperty("emotion", emotion);
        root.add("generation_config", generationConfig);
        return root;
    }
}
