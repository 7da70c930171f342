/*
 * Recognizes a bare "Ouch" line and plays one of three bundled WAV clips instead of synthesizing
 * speech. Loading the clip is queued on the Minecraft client executor, and playback then moves to
 * a background task; both steps first check that their generation is still current.
 */
package com.velmeren.veritycartesia.tts;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.player.Player;

import varmite.verity.entity.verity.VerityEntity;

public final class FallAudioService {
    private static final String[] FALL_SOUNDS = new String[] {
            "sounds/fall1.wav",
            "sounds/fall2.wav",
            "sounds/fall3.wav"
    };

    private FallAudioService() {
    }

    /**
     * Example: "[pain] Ouch!!" loses its leading bracketed tag, then its trailing punctuation,
     * leaving "Ouch", which matches; "Ouch, that hurt" does not.
     */
    public static boolean isFallLine(String text) {
        if (text == null) {
            return false;
        }
        String plain = text.trim();
        if (plain.isEmpty()) {
            return false;
        }

        // Only one leading bracketed tag is removed.
        plain = plain.replaceAll("^\\[[^\\]]+]\\s*", "").trim();
        String normalized = plain.replaceAll("[!?.]+$", "").trim();
        return normalized.equalsIgnoreCase("Ouch");
    }

    public static void play(Player player, VerityEntity verity, long generation) {
        Minecraft minecraft = Minecraft.m_91087_();
        Integer verityEntityId = verity != null ? verity.m_19879_() : null;

        minecraft.execute(() -> {
            try {
                if (!SpeechPlayback.isCurrent(generation)) {
                    return;
                }
                // Picks one of the three clips uniformly at random.
                String path = FALL_SOUNDS[ThreadLocalRandom.current().nextInt(FALL_SOUNDS.length)];
                ResourceLocation location = new ResourceLocation("verity_cartesia", path);
                // A missing clip throws here and is logged by the outer catch.
                Resource resource = minecraft.m_91098_().m_213713_(location)
                        .orElseThrow(() -> new IllegalStateException("Missing fall audio resource: " + location));

                byte[] bytes;
                // The whole clip is read into memory so playback does not depend on the resource
                // stream staying open.
                try (InputStream stream = resource.m_215507_()) {
                    bytes = stream.readAllBytes();
                }

                CompletableFuture.runAsync(() -> {
                    // The line may have been replaced between loading and this task starting.
                    if (!SpeechPlayback.isCurrent(generation)) {
                        return;
                    }
                    SpeechPlayback.clearCancelForPlayback(generation);
                    try {
                        if (verity != null) {
                            // Marked as talking before playback; on failure the flag is reset only
                            // while this generation is current.
                            verity.clientIsTalking = true;
                        }
                        WavPlayer.playStream(new ByteArrayInputStream(bytes), player, verity, verityEntityId, generation);
                    } catch (Exception e) {
                        if (verity != null && SpeechPlayback.isCurrent(generation)) {
                            verity.clientIsTalking = false;
                        }
                        System.err.println("[Smiley's Better Voice] Failed to play fall audio.");
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                System.err.println("[Smiley's Better Voice] Failed to load fall audio.");
                e.printStackTrace();
            }
        });
    }
}
