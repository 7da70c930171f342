/*
 * Turns TTS failures into red chat guidance for one player: missing settings, HTTP errors from
 * either provider, network exceptions and failed voice clones. Every public path ends in notify,
 * which returns silently when the player is null or the text is null or blank. fromHttp classifies
 * an error from its status code and keywords in the response body. formatCloneError reduces a
 * clone exception to one short readable line.
 */
package com.velmeren.veritycartesia.error;

import com.velmeren.veritycartesia.config.TtsProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Friendly in-game guidance when a TTS API key fails, runs out of credits, or is missing. */
public final class VoiceErrorMessages {
    private VoiceErrorMessages() {}

    /**
     * Sends the same red component twice, once with false and once with true as the second
     * argument to m_5661_.
     */
    public static void notify(Player player, String text) {
        if (player == null || text == null || text.isBlank()) return;
        player.m_5661_(Component.m_237113_(text).m_130940_(ChatFormatting.RED), false);
        player.m_5661_(Component.m_237113_(text).m_130940_(ChatFormatting.RED), true);
    }

    public static void missingApiKey(Player player, TtsProvider provider) {
        if (provider == TtsProvider.FISH) {
            notify(player, "Smiley's Better Voice (Fish): no API key set. Mods → Smiley's Better Voice → paste a key from https://fish.audio/app/api-keys/ — or create a new free account if you need one.");
        } else {
            notify(player, "Smiley's Better Voice (Cartesia): no API key set. Mods → Smiley's Better Voice → paste a key from https://play.cartesia.ai/keys — or make a new Cartesia account for a fresh key.");
        }
    }

    public static void missingVoiceId(Player player, TtsProvider provider) {
        if (provider == TtsProvider.FISH) {
            notify(player, "Smiley's Better Voice (Fish): Voice ID is empty. Pick a voice at https://fish.audio/app/discovery/ and paste its reference ID into the config.");
        } else {
            notify(player, "Smiley's Better Voice (Cartesia): Voice ID is empty. Copy a Voice ID from https://play.cartesia.ai/voices into the config.");
        }
    }

    /**
     * Branches are tested in order and the first match wins. So a 403 whose body mentions "quota"
     * is reported as a rejected key, and a 429 whose body mentions "credit" gets the billing
     * message. Keyword tests run on the lowercased body, with a null body treated as empty, and
     * match anywhere in it, so "rpm" inside any longer word also triggers the rate-limit branch.
     */
    public static void fromHttp(Player player, TtsProvider provider, int code, String body) {
        String lower = body == null ? "" : body.toLowerCase();
        if (code == 401 || code == 403 || lower.contains("invalid api") || lower.contains("unauthorized")) {
            if (provider == TtsProvider.FISH) {
                notify(player, "Fish Audio rejected your API key (unauthorized). Double-check the key at https://fish.audio/app/api-keys/, or create a new Fish account and paste the new key to keep talking.");
            } else {
                notify(player, "Cartesia rejected your API key (unauthorized). Double-check the key at https://play.cartesia.ai/keys, or make a new Cartesia account for a fresh key.");
            }
            return;
        }
        if (code == 402 || lower.contains("payment") || lower.contains("credit") || lower.contains("quota")
                || lower.contains("balance") || lower.contains("insufficient")) {
            notify(player, "Fish Audio hit a credit / billing limit. Fastest fix: create another Fish account, generate a new API key at https://fish.audio/app/api-keys/, and paste it in the config so you can keep playing.");
            return;
        }
        if (code == 429 || lower.contains("rate limit") || lower.contains("too many") || lower.contains("rpd") || lower.contains("rpm")) {
            if (provider == TtsProvider.FISH) {
                notify(player, "Fish Audio rate limit reached. Wait a bit, or create a new Fish account + API key at https://fish.audio/app/api-keys/ and switch to it in the config to avoid downtime.");
            } else {
                notify(player, "Cartesia rate limit (429) reached. Wait for the limit to reset, or create a new Cartesia account + API key at https://play.cartesia.ai and paste it to keep Verity talking.");
            }
            return;
        }
        if (code == 404 || (lower.contains("voice") && (lower.contains("not found") || lower.contains("unknown")))) {
            notify(player, provider.displayName() + " Voice ID looks invalid. Copy a fresh voice/reference ID from the provider's voice library into Smiley's Better Voice config.");
            return;
        }
        // Any code of 500 or above that missed the earlier code and keyword tests lands here.
        if (code >= 500) {
            notify(player, provider.displayName() + " is having server issues (" + code + "). Try again in a minute — this usually isn't your key.");
            return;
        }
        // Only this catch-all branch also writes the raw body to standard error, which is the
        // console detail the message points to.
        notify(player, provider.displayName() + " TTS failed (HTTP " + code + "). Check the console for details; if it keeps happening, try a new API key from a fresh account.");
        System.err.println("[Smiley's Better Voice] " + provider + " HTTP " + code + ": " + body);
    }

    public static void network(Player player, TtsProvider provider, Throwable error) {
        // A null error or a null message yields "unknown network error". provider must be
        // non-null, since its displayName is always read.
        String msg = error != null && error.getMessage() != null ? error.getMessage() : "unknown network error";
        notify(player, provider.displayName() + " connection failed (" + msg + "). Check your internet connection, then try again.");
    }

    public static void voiceCloneFailed(Player player, Throwable error) {
        notify(player, "Smiley's Better Voice: voice clone failed — " + formatCloneError(error));
    }

    /** Turn Fish's raw HTTP error text into one readable line. */
    private static String formatCloneError(Throwable error) {
        // A null error gives "unknown error", and a blank message falls back to the exception's
        // simple class name.
        if (error == null) return "unknown error";
        String msg = error.getMessage();
        if (msg == null || msg.isBlank()) return error.getClass().getSimpleName();
        // Newlines become spaces first, so the chat text stays on one line and JSON that spanned
        // lines can still be parsed.
        msg = msg.replace('\n', ' ').replace('\r', ' ').trim();
        // Everything from the first '{' to the end is parsed as a JSON object, taking "message",
        // then "detail", then "error". Example: 400: {"detail":"audio too short"} becomes "audio
        // too short". If the tail is not a lone object, or the chosen field cannot be read as a
        // string, the exception is swallowed and the flattened text is kept. The same happens when
        // none of the three keys is present.
        int brace = msg.indexOf('{');
        if (brace >= 0) {
            try {
                JsonObject o = JsonParser
                        .parseString(msg.substring(brace)).getAsJsonObject();
                if (o.has("message")) {
                    msg = o.get("message").getAsString();
                } else if (o.has("detail")) {
                    msg = o.get("detail").getAsString();
                } else if (o.has("error")) {
                    msg = o.get("error").getAsString();
                }
            } catch (Exception ignored) {
                // Keep the flattened message text.
            }
        }
        // Caps the result at 240 characters. A 300-character message keeps its first 237
        // characters and gains "...", totalling exactly 240.
        if (msg.length() > 240) msg = msg.substring(0, 237) + "...";
        return msg;
    }
}
