/*
 * Voices a line through a FishLiveSession, run directly on the calling worker thread. It needs a
 * non-blank API key and resolves the voice from a caller override, then a suite profile voice,
 * then the configured voice, which is occasionally swapped for a cloned one. Text without emotion
 * tags gets a detected emotion prefixed. The generation is checked before the session opens, and
 * failures clear the active line and report to the player.
 */
package com.velmeren.veritycartesia.tts;

import com.velmeren.veritycartesia.config.CartesiaConfig;
import com.velmeren.veritycartesia.config.TtsProvider;
import com.velmeren.veritycartesia.error.VoiceErrorMessages;
import com.velmeren.veritycartesia.tts.fish.FishLiveSession;
import com.velmeren.veritycartesia.util.EmotionTags;
import com.velmeren.veritycartesia.util.ThrowTts;
import com.velmeren.veritycartesia.voice.VoiceCloneClientState;
import com.mojang.logging.LogUtils;
import com.lanrafen.veritysuite.api.SuiteVerityAccess;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

import varmite.verity.entity.verity.VerityEntity;

/**
 * Synthesizes Fish Audio TTS through a live WebSocket session.
 */
public final class FishTtsService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Chance to use the cloned voice instead of the configured one. */
    private static final double CLONE_USE_CHANCE = 0.05;

    private FishTtsService() {}

    /** Synthesizes without a voice override. */
    public static void synthesizeAndPlay(String text, Player player, VerityEntity verity, Integer verityEntityId,
                                         long generation) {
        synthesizeAndPlay(text, player, verity, verityEntityId, generation, null);
    }

    public static void synthesizeAndPlay(String text, Player player, VerityEntity verity, Integer verityEntityId,
                                         long generation, String voiceOverride) {
        // The key comes from the same active-key accessor the Cartesia path uses.
        String apiKey = CartesiaConfig.activeApiKey();
        if (apiKey == null || apiKey.isBlank()) {
            LOGGER.warn("[Smiley's Better Voice] Fish TTS skipped: API key is empty (entityId={}, generation={})",
                    verityEntityId == null ? -1 : verityEntityId, generation);
            SpeechPlayback.clearActiveLine(generation);
            VoiceErrorMessages.missingApiKey(player, TtsProvider.FISH);
            return;
        }

        String voiceId = resolveVoiceId(player, text, verity, voiceOverride);
        if (voiceId == null || voiceId.isBlank()) {
            LOGGER.warn("[Smiley's Better Voice] Fish TTS skipped: voice ID is empty (entityId={}, generation={})",
                    verityEntityId == null ? -1 : verityEntityId, generation);
            SpeechPlayback.clearActiveLine(generation);
            VoiceErrorMessages.missingVoiceId(player, TtsProvider.FISH);
            return;
        }

        String spokenText = text;
        // Unlike the Cartesia path, tags are kept in the text; a detected emotion is added only
        // when the text has no tags yet.
        if (!EmotionTags.hasTags(spokenText)) {
            spokenText = EmotionTags.prefixCartesiaEmotion(spokenText, EmotionDetector.detect(spokenText, verity));
        }
        // Checked after voice resolution and before the session opens; a superseded line releases
        // only its busy state.
        if (!SpeechPlayback.isCurrent(generation)) {
            LOGGER.debug("[Smiley's Better Voice] Fish TTS abandoned before WebSocket start: generation={}", generation);
            SpeechPlayback.clearBusy(generation);
            return;
        }
        try {
            LOGGER.info("[Smiley's Better Voice] Fish TTS WebSocket starting: entityId={}, textLength={}, voiceConfigured={}, generation={}",
                    verityEntityId == null ? -1 : verityEntityId, spokenText.length(), configured(voiceId), generation);
            // run() is called directly, so the caller's gate permit stays held until it returns.
            new FishLiveSession(spokenText, apiKey, voiceId, player, verity, verityEntityId, generation).run();
        } catch (Exception e) {
            if (verity != null && SpeechPlayback.isCurrent(generation)) {
                verity.clientIsTalking = false;
            }
            SpeechPlayback.clearActiveLine(generation);
            VoiceErrorMessages.network(player, TtsProvider.FISH, e);
            LOGGER.error("[Smiley's Better Voice] Fish TTS worker failed", e);
        }
    }

    private static boolean configured(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Example: an override of "  abc " yields "abc". A suite voice needs both a non-blank profile
     * ID and a non-blank voice ID. Throw screams always use the primary voice. The clone is
     * considered only with a player, cloning allowed and a stored clone ID. The primary may itself
     * be blank, which the caller reports as a missing voice ID.
     */
    private static String resolveVoiceId(Player player, String text, VerityEntity verity, String voiceOverride) {
        if (voiceOverride != null && !voiceOverride.isBlank()) {
            return voiceOverride.trim();
        }
        if (verity != null && verity instanceof SuiteVerityAccess suite) {
            if (suite.suiteProfileId() != null && !suite.suiteProfileId().isBlank()
                    && suite.suiteVoiceId() != null && !suite.suiteVoiceId().isBlank()) {
                return suite.suiteVoiceId().trim();
            }
        }
        String primary = CartesiaConfig.activeVoiceId();
        if (ThrowTts.isThrowScream(text)) {
            return primary;
        }
        if (player == null || !CartesiaConfig.voiceCloningAllowed()) {
            return primary;
        }
        Optional<String> clone = VoiceCloneClientState.cloneVoiceId();
        if (clone.isEmpty()) {
            return primary;
        }
        if (ThreadLocalRandom.current().nextDouble() >= CLONE_USE_CHANCE) {
            return primary;
        }
        return clone.get();
    }
}
