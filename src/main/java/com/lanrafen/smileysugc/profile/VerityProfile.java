/*
 * Defines one Verity identity as an immutable record and converts it to and from a JSON string.
 * New profiles come from defaultProfile, from draft with user form input, or from fromJson, and
 * the with* methods copy every field but one. draft and fromJson both pass their inputs through
 * the private trim-and-fallback helpers, so blank text becomes a default and hue stays within 0 to
 * 360. The canonical constructor and withId, withAuthor and withDownloads store their values
 * unchecked.
 */
package com.lanrafen.smileysugc.profile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrafen.smileysugc.config.SmileysUgcConfig;

/**
 * Immutable, portable description of one Verity identity, serializable to JSON.
 */
public record VerityProfile(
        String id,           // null for profiles not yet published
        String customName,
        int hue,             // clamped 0..360
        String fishVoiceId,
        String identity,
        String customRules,
        String author,
        long downloads
) {
    /**
     * Fallback persona text used when an identity is missing or blank, both in drafts and in
     * parsed JSON.
     */
    public static final String DEFAULT_IDENTITY =
            "A Minecraft helper. Know everything. Answer anything.";

    /**
     * One shared Gson instance, used here only to render the JsonObject built in toJson.
     */
    private static final Gson GSON = new GsonBuilder().create();

    public static VerityProfile defaultProfile() {
        // Baseline profile used wherever a null or blank source must still yield a profile: empty
        // id, hue 0, the configured default voice, no rules or author, and zero downloads.
        return new VerityProfile(
                "",
                "Verity",
                0,
                SmileysUgcConfig.DEFAULT_FISH_VOICE_ID,
                DEFAULT_IDENTITY,
                "",
                "",
                0L);
    }

    /** Build a not-yet-published profile from form state. Output is sanitized. */
    public static VerityProfile draft(String customName, int hue, String fishVoiceId, String identity, String customRules) {
        // id is always null and author and downloads start empty, so a draft reads as unpublished;
        // rules are only trimmed, so blank rules stay an empty string instead of taking a
        // fallback.
        return new VerityProfile(
                null,
                sanitizeName(customName),
                clampHue(hue),
                sanitizeVoiceId(fishVoiceId),
                sanitizeText(identity, DEFAULT_IDENTITY),
                customRules == null ? "" : customRules.trim(),
                "",
                0L);
    }

    public VerityProfile withId(String newId) {
        return new VerityProfile(newId, customName, hue, fishVoiceId, identity, customRules, author, downloads);
    }

    public VerityProfile withFishVoiceId(String newVoiceId) {
        // A null or blank voice keeps the current one, so callers can pass unchecked input; for
        // example withFishVoiceId("  ") returns an equal copy, while " abc " stores "abc".
        return new VerityProfile(id, customName, hue, newVoiceId == null || newVoiceId.isBlank() ? fishVoiceId : newVoiceId.trim(), identity, customRules, author, downloads);
    }

    public VerityProfile withAuthor(String newAuthor) {
        return new VerityProfile(id, customName, hue, fishVoiceId, identity, customRules, newAuthor, downloads);
    }

    public VerityProfile withDownloads(long count) {
        return new VerityProfile(id, customName, hue, fishVoiceId, identity, customRules, author, count);
    }

    /** Falls back to the default Fish voice id so a profile can never speak with a blank/null one. */
    public String fishVoiceIdOrDefault() {
        return fishVoiceId == null || fishVoiceId.isBlank() ? SmileysUgcConfig.DEFAULT_FISH_VOICE_ID : fishVoiceId.trim();
    }

    public String toJson() {
        JsonObject obj = new JsonObject();
        // A null id is left out of the JSON; fromJson reads a missing key back as null and also
        // turns a blank id into null.
        if (id != null) {
            obj.addProperty("id", id);
        }
        obj.addProperty("customName", customName);
        obj.addProperty("hue", hue);
        obj.addProperty("fishVoiceId", fishVoiceId);
        obj.addProperty("identity", identity);
        obj.addProperty("customRules", customRules);
        // author is omitted when null, but on reading a missing or blank author becomes an empty
        // string, so a null author does not survive a round trip.
        if (author != null) {
            obj.addProperty("author", author);
        }
        obj.addProperty("downloads", downloads);
        return GSON.toJson(obj);
    }

    /**
     * Throws on malformed JSON, on a root that is not an object, or on a hue or downloads value
     * that cannot be read as a number, so callers must catch. Missing keys mostly take
     * defaultProfile's values, except id, which becomes null; for example {"hue":400} yields hue
     * 360, the name Verity and the default voice.
     */
    public static VerityProfile fromJson(String json) {
        if (json == null || json.isBlank()) {
            return defaultProfile();
        }
        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
        return new VerityProfile(
                stringOrNull(obj, "id"),
                stringOr(obj, "customName", "Verity"),
                obj.has("hue") ? clampHue(obj.get("hue").getAsInt()) : 0,
                stringOr(obj, "fishVoiceId", SmileysUgcConfig.DEFAULT_FISH_VOICE_ID),
                stringOr(obj, "identity", DEFAULT_IDENTITY),
                stringOr(obj, "customRules", ""),
                stringOr(obj, "author", ""),
                obj.has("downloads") ? obj.get("downloads").getAsLong() : 0L);
    }

    private static String stringOr(JsonObject obj, String key, String fallback) {
        // Absent keys and JSON null both give the fallback; getAsString on an object or array
        // value throws.
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            return fallback;
        }
        String value = obj.get(key).getAsString();
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Same as stringOr but with null as the fallback, which is how an unpublished profile's id is
     * represented.
     */
    private static String stringOrNull(JsonObject obj, String key) {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            return null;
        }
        String value = obj.get(key).getAsString();
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static String sanitizeName(String name) {
        if (name == null || name.isBlank()) {
            return "Verity";
        }
        return name.trim();
    }

    private static String sanitizeVoiceId(String voiceId) {
        if (voiceId == null || voiceId.isBlank()) {
            return SmileysUgcConfig.DEFAULT_FISH_VOICE_ID;
        }
        return voiceId.trim();
    }

    private static String sanitizeText(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.trim();
    }

    /**
     * Pins hue to 0..360: -20 gives 0, 400 gives 360, and 200 stays 200.
     */
    private static int clampHue(int hue) {
        if (hue < 0) {
            return 0;
        }
        if (hue > 360) {
            return 360;
        }
        return hue;
    }
}
