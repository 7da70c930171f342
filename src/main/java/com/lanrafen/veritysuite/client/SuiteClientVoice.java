/*
 * Speaks a chat line on the client through BetterVoiceTtsService.playChat after a chain of early
 * exits: the client player must be set, Suite Voice must be enabled, and the addressed
 * VerityEntity must belong to the given owner. A voice id is resolved and the config state is
 * logged before the hand-off. Playback then needs either an addressed VerityEntity within range
 * or, when there is none, an owner equal to the local player.
 */
package com.lanrafen.veritysuite.client;

import com.velmeren.veritycartesia.config.TtsProvider;
import com.velmeren.veritycartesia.tts.BetterVoiceTtsService;
import com.mojang.logging.LogUtils;
import com.lanrafen.veritysuite.config.SuiteConfig;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

import varmite.verity.entity.verity.VerityEntity;

final class SuiteClientVoice {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Equals 1024; compared directly with the value m_20280_ returns for the target.
     */
    private static final double RANGE_SQUARED = 32.0D * 32.0D;

    private SuiteClientVoice() { }

    static void play(String text, String voiceId, int entityId, UUID owner) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            LOGGER.warn("[Smiley's Verity Suite] Chat TTS skipped: client player is not ready.");
            return;
        }
        if (!SuiteConfig.VOICE_ENABLED.get()) {
            LOGGER.warn("[Smiley's Verity Suite] Chat TTS skipped: Suite Voice is disabled.");
            return;
        }
        // A null or blank voiceId falls back to FISH_VOICE_ID whatever the provider is, so ""
        // becomes the configured Fish voice.
        String configuredVoice = voiceId == null || voiceId.isBlank() ? SuiteConfig.FISH_VOICE_ID.get() : voiceId;
        // Only whether the key and voice are non-blank is logged, never their values; FISH checks
        // FISH_API_KEY and any other provider checks CARTESIA_API_KEY.
        LOGGER.info("[Smiley's Verity Suite] Chat TTS dispatch: provider={}, keyConfigured={}, voiceConfigured={}, entityId={}, textLength={}",
            SuiteConfig.VOICE_PROVIDER.get(),
            configured(SuiteConfig.VOICE_PROVIDER.get() == TtsProvider.FISH ? SuiteConfig.FISH_API_KEY.get() : SuiteConfig.CARTESIA_API_KEY.get()),
            configured(configuredVoice),
            entityId,
            text == null ? 0 : text.length());
        // A negative entityId or a null f_91073_ gives no entity, and a non-VerityEntity result
        // also leaves target null.
        Entity entity = entityId >= 0 && minecraft.f_91073_ != null ? minecraft.f_91073_.m_6815_(entityId) : null;
        VerityEntity target = entity instanceof VerityEntity verity ? verity : null;
        // When the target has no owner UUID, it is compared against null, so any non-null owner
        // counts as a mismatch.
        if (target != null && owner != null && !owner.equals(target.getOwnerUUID().orElse(null))) {
            LOGGER.warn("[Smiley's Verity Suite] Chat TTS skipped: entity owner mismatch, entityId={}, owner={}", entityId, owner);
            return;
        }
        // With a target, only range decides and the owner is not checked; without one, only a
        // local owner lets playback go ahead.
        boolean localOwner = owner != null && owner.equals(minecraft.f_91074_.m_20148_());
        if (target != null) {
            if (minecraft.f_91074_.m_20280_(target) > RANGE_SQUARED) {
                return;
            }
        } else if (!localOwner) {
            return;
        }
        try {
            // The last flag is true only in the no-entity, local-owner case.
            BetterVoiceTtsService.playChat(text, minecraft.f_91074_, target, configuredVoice, localOwner && target == null);
            LOGGER.debug("[Smiley's Verity Suite] Chat TTS handoff completed: entityId={}, textLength={}", entityId, text == null ? 0 : text.length());
        } catch (Throwable error) {
            LOGGER.error("[Smiley's Verity Suite] Chat TTS dispatch failed before provider request", error);
        }
    }

    private static boolean configured(String value) {
        return value != null && !value.isBlank();
    }
}
