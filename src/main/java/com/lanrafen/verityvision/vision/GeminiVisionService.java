/*
 * Sends one JPEG and the player's message to the Gemini generateContent endpoint and returns the
 * model's text answer. analyze first checks for a key and a non-empty image, then takes a slot
 * from GeminiVisionRateLimiter. It then posts the body that buildRequestBody assembles, which
 * holds an optional system instruction and one user turn with the inlined image followed by the
 * message. On a 200 answer, answerText joins the non-thought text parts of the first candidate,
 * and analyze trims the result and caps its length. No state is kept between calls beyond what the
 * config and the limiter hold.
 */
package com.lanrafen.verityvision.vision;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrafen.verityvision.config.VisionConfig;
import com.lanrafen.veritysuite.config.GeminiModelPreset;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;

import org.slf4j.Logger;

/** Sends a capture and the player's message to Gemini and returns its description of the image. */
public final class GeminiVisionService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The model name and ":generateContent" are appended per request, giving the full endpoint
     * path.
     */
    private static final String API_BASE = "https://generativelanguage.googleapis.com/v1beta/models/";
    /** The most the chat payload carries for a vision description. */
    private static final int MAX_DESCRIPTION_CHARS = 8192;

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private GeminiVisionService() {}

    /**
     * Blocks for the whole request. Returns null without a key, an image, a free rate-limit slot
     * or a successful answer; network failures are thrown.
     */
    public static String analyze(byte[] jpeg, String message) throws IOException, InterruptedException {
        // The key is read on every call, so a changed config takes effect on the next request.
        String apiKey = VisionConfig.activeApiKey();
        // These checks run before tryAcquire, so a call without a key or image never reaches the
        // rate limiter.
        if (apiKey == null || apiKey.isBlank() || jpeg == null || jpeg.length == 0) {
            return null;
        }
        // When the limiter refuses, no HTTP request is made and the caller gets null, the same as
        // for any other unusable outcome.
        if (!GeminiVisionRateLimiter.tryAcquire()) {
            LOGGER.warn("[Verity Vision] Gemini request skipped: {} requests per minute reached",
                    GeminiVisionRateLimiter.MAX_REQUESTS_PER_MINUTE);
            return null;
        }

        // The model always comes from the FAST preset, and the body sets no thinking level.
        String model = GeminiModelPreset.FAST.model();
        // The key is trimmed so stray whitespace from the config does not end up in the header;
        // the whole request may take 60 seconds, while connecting may take 30.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_BASE + model + ":generateContent"))
                .timeout(Duration.ofSeconds(60))
                .header("x-goog-api-key", apiKey.trim())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(buildRequestBody(jpeg, message).toString()))
                .build();
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
        // This blocks the calling thread until the answer arrives, and IOException or
        // InterruptedException reach the caller unchanged.
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        // Only exactly 200 is accepted; any other status, including other 2xx codes, is logged
        // with its body and yields null.
        if (response.statusCode() != 200) {
            LOGGER.warn("[Verity Vision] Gemini HTTP {}: {}", response.statusCode(), response.body());
            return null;
        }
        // A body that is not a JSON object makes Gson throw an unchecked exception, which is not
        // caught here.
        String text = answerText(JsonParser.parseString(response.body()).getAsJsonObject()).trim();
        // An answer made only of whitespace or only of thought parts ends here as null rather than
        // an empty description.
        if (text.isEmpty()) {
            return null;
        }
        // The cap counts chars: a 9000-char answer keeps its first 8192, and one of 8192 or fewer
        // is returned whole.
        return text.length() > MAX_DESCRIPTION_CHARS ? text.substring(0, MAX_DESCRIPTION_CHARS) : text;
    }

    private static JsonObject buildRequestBody(byte[] jpeg, String message) {
        JsonObject root = new JsonObject();
        String instructions = VisionConfig.activeSystemInstructions();
        // A blank or null instruction leaves out the systemInstruction key entirely instead of
        // sending an empty part.
        if (instructions != null && !instructions.isBlank()) {
            JsonObject system = new JsonObject();
            system.add("parts", textParts(instructions));
            root.add("systemInstruction", system);
        }

        // The JPEG bytes go inline as base64 with a fixed image/jpeg type, so the caller must pass
        // JPEG data.
        JsonObject inlineData = new JsonObject();
        inlineData.addProperty("mimeType", "image/jpeg");
        inlineData.addProperty("data", Base64.getEncoder().encodeToString(jpeg));
        JsonObject imagePart = new JsonObject();
        imagePart.add("inlineData", inlineData);

        JsonObject textPart = new JsonObject();
        // A null message still produces a text part, with an empty string, so the parts array
        // always has two entries.
        textPart.addProperty("text", message == null ? "" : message);
        JsonArray parts = new JsonArray();
        // The image part is added before the text part, so the model receives the picture first.
        parts.add(imagePart);
        parts.add(textPart);
        JsonObject content = new JsonObject();
        // A single user turn is sent, with no earlier conversation.
        content.addProperty("role", "user");
        content.add("parts", parts);
        JsonArray contents = new JsonArray();
        contents.add(content);
        root.add("contents", contents);
        return root;
    }

    /**
     * Wraps one string as a parts array holding one text object, the shape systemInstruction
     * expects.
     */
    private static JsonArray textParts(String text) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        JsonArray parts = new JsonArray();
        parts.add(part);
        return parts;
    }

    /** Joins the text parts of the first candidate, leaving out thought parts. */
    private static String answerText(JsonObject answer) {
        StringBuilder text = new StringBuilder();
        // Gson returns null for a missing key here, so an answer without candidates gives an empty
        // string instead of an exception.
        JsonArray candidates = answer.getAsJsonArray("candidates");
        if (candidates == null || candidates.isEmpty()) {
            return "";
        }
        // Only the first candidate is read, and any others are ignored.
        JsonObject content = candidates.get(0).getAsJsonObject().getAsJsonObject("content");
        if (content == null || content.getAsJsonArray("parts") == null) {
            return "";
        }
        for (JsonElement element : content.getAsJsonArray("parts")) {
            JsonObject part = element.getAsJsonObject();
            // A part without a thought flag counts as answer text.
            boolean thought = part.has("thought") && part.get("thought").getAsBoolean();
            // Parts that carry no text field are skipped.
            if (!thought && part.has("text")) {
                text.append(part.get("text").getAsString());
            }
        }
        // Parts are joined with no separator between them.
        return text.toString();
    }
}
