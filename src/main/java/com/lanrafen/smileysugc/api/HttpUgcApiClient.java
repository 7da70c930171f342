/*
 * Talks to the UGC profile server over HTTP to look up profiles, publish them and count
 * activations, through one shared instance that holds a single HttpClient with a 10-second connect
 * timeout. Lookup and activation trim and uppercase the ID, then encode it into the request path.
 * Successful lookups and publishes are written to LocalProfileCache, and a failed lookup falls
 * back to that cached copy. Each of the three operations returns a future instead of blocking.
 */
package com.lanrafen.smileysugc.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrafen.smileysugc.config.SmileysUgcConfig;
import com.lanrafen.smileysugc.profile.VerityProfile;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public final class HttpUgcApiClient implements UgcApiClient {
    private static final HttpUgcApiClient INSTANCE = new HttpUgcApiClient();
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private HttpUgcApiClient() {
    }

    public static HttpUgcApiClient get() {
        return INSTANCE;
    }

    @Override
    public CompletableFuture<VerityProfile> fetchProfile(String id) {
        String normalized = normalizeId(id);
        // A null or whitespace-only ID fails the future at once, and no request is sent.
        if (normalized.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Verity ID is required."));
        }
        // For input ' abc-123 ' the request goes to the base URL followed by
        // /api/profiles/ABC-123.
        URI uri = URI.create(SmileysUgcConfig.apiBaseUrl() + "/api/profiles/" + encodePathSegment(normalized));
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(20))
                .GET()
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Only 200 counts as success here, while publish accepts any 2xx. Any other
                    // code fails with the status and body in the message, and the config screen
                    // later pulls the error text out of that body.
                    if (response.statusCode() != 200) {
                        throw new IllegalStateException("UGC server returned " + response.statusCode() + ": " + response.body());
                    }
                    VerityProfile profile = VerityProfile.fromJson(response.body());
                    // The fresh copy overwrites the cached file, so the offline fallback below
                    // serves the latest version fetched.
                    LocalProfileCache.saveProfile(profile);
                    return profile;
                })
                .exceptionallyCompose(error -> {
                    VerityProfile cached = LocalProfileCache.loadProfile(normalized);
                    if (cached != null) {
                        return CompletableFuture.completedFuture(cached);
                    }
                    return CompletableFuture.failedFuture(error);
                });
    }

    @Override
    public CompletableFuture<VerityProfile> publish(VerityProfile draft, String minecraftUsername) {
        if (draft == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Draft profile is required."));
        }
        // A null username becomes an empty author rather than failing the call.
        VerityProfile payload = draft.withAuthor(minecraftUsername == null ? "" : minecraftUsername.trim());
        JsonObject body = JsonParser.parseString(payload.toJson()).getAsJsonObject();
        // The id and downloads fields are removed before sending, so the id used afterwards is
        // whatever the parsed response holds.
        body.remove("id");
        body.remove("downloads");
        URI uri = URI.create(SmileysUgcConfig.apiBaseUrl() + "/api/profiles");
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Any 2xx, such as 201, is accepted. Unlike fetchProfile there is no cache
                    // fallback, so every failure reaches the caller.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        throw new IllegalStateException("Publish failed (" + response.statusCode() + "): " + response.body());
                    }
                    VerityProfile published = VerityProfile.fromJson(response.body());
                    LocalProfileCache.saveProfile(published);
                    return published;
                });
    }

    @Override
    public CompletableFuture<Void> recordActivation(String id) {
        String normalized = normalizeId(id);
        if (normalized.isEmpty()) {
            // A blank ID completes normally without a request, so callers need not check it first.
            return CompletableFuture.completedFuture(null);
        }
        URI uri = URI.create(SmileysUgcConfig.apiBaseUrl() + "/api/profiles/" + encodePathSegment(normalized) + "/activate");
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        // The body is discarded. An error status of 400 or above is only logged and the future
        // still completes normally, while a transport error fails it.
        return client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .thenAccept(response -> {
                    if (response.statusCode() >= 400) {
                        System.out.println("[Smiley's UGC] Activation count not recorded: HTTP " + response.statusCode());
                    }
                });
    }

    private static String normalizeId(String id) {
        if (id == null) {
            return "";
        }
        // Locale.ROOT keeps the uppercasing independent of the default locale; ' abc-123 ' becomes
        // 'ABC-123'.
        return id.trim().toUpperCase(Locale.ROOT);
    }

    // Keeps user-entered IDs from altering the request path.
    private static String encodePathSegment(String segment) {
        // Form encoding is used, so 'A/B C' becomes 'A%2FB+C': the slash is escaped and the space
        // turns into a plus.
        return URLEncoder.encode(segment, StandardCharsets.UTF_8);
    }
}
