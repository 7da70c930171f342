/*
 * Creates a private Fish Audio TTS model by uploading one WAV sample and its transcripts, and
 * returns the new model id. createPrivateVoiceModel builds a multipart/form-data body by hand in
 * memory: writeField adds the text fields and writeFile adds the audio, all under one random
 * boundary. It then closes the body and posts it with a bearer key. A 2xx answer is parsed for its
 * "_id", and any other status is thrown as an IOException.
 */
package com.velmeren.veritycartesia.voice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

/** Creates private Fish Audio voice models from a player's recorded speech. */
public final class FishModelService {
    private static final String API_URL = "https://api.fish.audio/model";

    /**
     * Only static methods are used, so no instance is made.
     */
    private FishModelService() {}

    /**
     * Uploads the sample with its transcripts and returns the new model's id. A non-2xx answer
     * throws with the status followed by the raw body, which VoiceErrorMessages parses from its
     * first brace.
     */
    public static String createPrivateVoiceModel(String apiKey, UUID player, byte[] wav, List<String> transcripts)
            throws IOException, InterruptedException {
        // A fresh boundary per request, made of the prefix plus 32 hex digits from a UUID with its
        // hyphens removed, keeps the delimiter from appearing inside the audio or the field
        // values.
        String boundary = "----VerityVoice" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeField(body, boundary, "visibility", "private");
        writeField(body, boundary, "type", "tts");
        // The title holds the player's UUID in its standard string form.
        writeField(body, boundary, "title", "Verity voice " + player);
        writeField(body, boundary, "train_mode", "fast");
        writeFile(body, boundary, "voices", "voice.wav", "audio/wav", wav);
        // One text per voice sample, so the transcripts of the one sample are joined.
        if (transcripts != null && !transcripts.isEmpty()) {
            // Transcripts are joined with single spaces, so ["hello", "there"] is sent as "hello
            // there"; the field is left out when the list is null or empty.
            writeField(body, boundary, "texts", String.join(" ", transcripts));
        }
        // The trailing "--" after the boundary marks the end of the multipart body and must come
        // after every part.
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        // The 120-second limit covers uploading the sample and waiting for the model to be
        // created.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_URL))
                .timeout(Duration.ofSeconds(120))
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build();
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        // Integer division accepts 200 to 299: a 201 passes, while a 400 gives 4 and throws.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Fish Audio HTTP " + response.statusCode() + ": " + response.body());
        }
        JsonObject answer = JsonParser.parseString(response.body()).getAsJsonObject();
        // The answer must hold an "_id"; without it, get returns null and the call fails with a
        // NullPointerException.
        return answer.get("_id").getAsString();
    }

    /**
     * Each field is written as a boundary line, a Content-Disposition header, a blank line, the
     * UTF-8 value and a CRLF.
     */
    private static void writeField(ByteArrayOutputStream out, String boundary, String name, String value) {
        out.writeBytes(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Like writeField, but adds a filename and a Content-Type header, then writes the raw bytes
     * unencoded and a CRLF before the next boundary.
     */
    private static void writeFile(ByteArrayOutputStream out, String boundary, String name, String fileName,
                                  String contentType, byte[] data) {
        out.writeBytes(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(data);
        out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
