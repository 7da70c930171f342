/*
 * Decides whether and how a line of speech is voiced, then hands it to a synthesis provider on a
 * background task. A call is dropped when the config is disabled, the text is blank, a throw
 * scream is suppressed, or the same entity is already voicing the same line. Bare "Ouch" lines
 * play a bundled clip instead. Every other line starts a new SpeechPlayback generation and takes a
 * TtsRequestGate permit, waiting up to two seconds for one. The worker checks the generation again
 * before it calls the provider, and it releases the permit in a finally block whatever the
 * provider does.
 */
package com.velmeren.veritycartesia.tts;

import com.velmeren.veritycartesia.config.CartesiaConfig;
import com.velmeren.veritycartesia.config.TtsProvider;
import com.velmeren.veritycartesia.util.ThrowTts;
import com.velmeren.veritycartesia.util.TtsSpeechText;
import com.mojang.logging.LogUtils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

import varmite.verity.entity.verity.VerityEntity;

public final class BetterVoiceTtsService {
    private static final Logger LOGGER = LogUtils.getLogger();

    private BetterVoiceTtsService() {}

    public static void applyProfileVoice(VerityEntity verity) {
    }

    public static void play(String text, Player player, VerityEntity verity) {
        playInternal(text, player, verity, false);
    }

    /**
     * A null override reaches the four-argument overload, so this path always plays
     * forced-audible, while play() passes false.
     */
    public static void playChat(String text, Player player, VerityEntity verity) {
        playChat(text, player, verity, null);
    }

    /** Chat playback with an optional voice override. */
    public static void playChat(String text, Player player, VerityEntity verity, String voiceOverride) {
        // Without an explicit flag, chat playback is forced audible.
        playChat(text, player, verity, voiceOverride, true);
    }

    /**
     * forceAudible chooses between beginNew(true) and plain beginNew() further down; voiceOverride
     * is used only when the provider is FISH.
     */
    public static void playChat(String text, Player player, VerityEntity verity, String voiceOverride, boolean forceAudible) {
        playInternal(text, player, verity, forceAudible, voiceOverride);
    }

    private static void playInternal(String text, Player player, VerityEntity verity, boolean forceAudible) {
        playInternal(text, player, verity, forceAudible, null);
    }

    private static void playInternal(String text, Player player, VerityEntity verity, boolean forceAudible, String voiceOverride) {
        LOGGER.info("[Smiley's Better Voice] TTS entry: enabled={}, provider={}, entityId={}, textLength={}",
                CartesiaConfig.isEnabled(),
                CartesiaConfig.provider(),
                verity == null ? -1 : verity.m_19879_(),
                text == null ? 0 : text.length());

        if (!CartesiaConfig.isEnabled()) {
            LOGGER.info("[Smiley's Better Voice] TTS skipped: provider disabled");
            return;
        }
        applyProfileVoice(verity);
        if (text == null || text.isBlank()) {
            LOGGER.info("[Smiley's Better Voice] TTS skipped: empty text");
            return;
        }
        if (ThrowTts.shouldSkipThrowScream(verity, text)) {
            LOGGER.info("[Smiley's Better Voice] TTS skipped: throw scream is suppressed");
            return;
        }
        // spokenText, with any scream tag added, drives duplicate detection and the active-line
        // record; ttsText, after forSpeech, is what providers receive.
        String spokenText = ThrowTts.isThrowScream(text) ? ThrowTts.withScreamingTag(text) : text;
        String ttsText = TtsSpeechText.forSpeech(spokenText);
        Integer verityEntityId = verity != null ? verity.m_19879_() : null;

        // A repeat is dropped only if it matches the recorded active line for this entity and that
        // line is still active or a live session is open.
        boolean sameLinePlaying = SpeechPlayback.isSameActiveLine(verityEntityId, spokenText)
                && (SpeechPlayback.isLineActive() || SpeechPlayback.hasLiveSession());
        if (sameLinePlaying) {
            LOGGER.info("[Smiley's Better Voice] TTS skipped: same active line entityId={} textLength={}", verityEntityId == null ? -1 : verityEntityId, spokenText.length());
            return;
        }

        // Runs after the duplicate check, so a repeated "Ouch" that is still playing is caught
        // there first.
        if (FallAudioService.isFallLine(spokenText)) {
            // Fall clips never interrupt anything: they are skipped while playback is busy, any
            // line is active, or the entity is already talking.
            if (SpeechPlayback.isBusy() || SpeechPlayback.hasActiveLine() || verity != null && verity.clientIsTalking) {
                LOGGER.info("[Smiley's Better Voice] Fall audio skipped while another line is active");
                return;
            }

            // Fall clips take an overlay generation instead of beginNew, and they bypass the
            // request gate.
            long fallGeneration = SpeechPlayback.beginOverlay();
            SpeechPlayback.setActiveLine(verityEntityId, text);
            FallAudioService.play(player, verity, fallGeneration);
            return;
        }

        // The generation and active line are recorded before waiting on the gate, so a repeat of
        // this line arriving during the wait can match isSameActiveLine.
        long generation = forceAudible ? SpeechPlayback.beginNew(true) : SpeechPlayback.beginNew();
        SpeechPlayback.setActiveLine(verityEntityId, spokenText);
        boolean acquired = TtsRequestGate.tryAcquire();
        if (!acquired) {
            try {
                // Blocks the calling thread for up to two seconds when no permit is free at once.
                acquired = TtsRequestGate.tryAcquire(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for callers further up and clears both the active
                // line and the busy state for this generation.
                Thread.currentThread().interrupt();
                SpeechPlayback.clearActiveLine(generation);
                SpeechPlayback.clearBusy(generation);
                return;
            }
        }
        if (!acquired) {
            LOGGER.warn("[Smiley's Better Voice] TTS skipped: request gate busy (permits={})", TtsRequestGate.MAX_CONCURRENT);
            SpeechPlayback.clearActiveLine(generation);
            return;
        }

        TtsProvider provider = CartesiaConfig.provider();
        LOGGER.info("[Smiley's Better Voice] TTS request queued: provider={}, keyConfigured={}, voiceConfigured={}, entityId={}, textLength={}, generation={}",
                provider,
                configured(CartesiaConfig.activeApiKey()),
                configured(CartesiaConfig.activeVoiceId()),
                verityEntityId == null ? -1 : verityEntityId,
                ttsText.length(),
                generation);
        // runAsync without an executor runs on the common ForkJoinPool, and the permit stays held
        // for as long as the provider call runs.
        CompletableFuture.runAsync(() -> {
            try {
                // Another call may have begun a newer generation while this task was queued;
                // returning here still releases the permit in finally.
                if (!SpeechPlayback.isCurrent(generation)) {
                    LOGGER.info("[Smiley's Better Voice] TTS request abandoned before provider start: generation={}", generation);
                    return;
                }
                // Any provider other than FISH falls through to Cartesia, which takes no voice
                // override.
                if (provider == TtsProvider.FISH) {
                    FishTtsService.synthesizeAndPlay(ttsText, player, verity, verityEntityId, generation, voiceOverride);
                } else {
                    CartesiaTtsService.synthesizeAndPlay(ttsText, player, verity, verityEntityId, generation);
                }
            } finally {
                TtsRequestGate.release();
            }
        }).whenComplete((v, ex) -> {
            if (ex != null) {
                LOGGER.error("[Smiley's Better Voice] TTS worker failed: provider={}, generation={}", provider, generation, ex);
            }
        });
    }

    /**
     * Only the presence of the key and voice is logged, never their values.
     */
    private static boolean configured(String value) {
        return value != null && !value.isBlank();
    }
}
