/*
 * Appends a fixed block of Fish Audio emotion-tag guidance to a system prompt, but only while the
 * config reports Fish as active. The text is built once at class load, with the tag reference from
 * FishEmotionTags filled into its placeholder. It is added at most once per prompt.
 */
package com.velmeren.veritycartesia.api;

import com.velmeren.veritycartesia.config.CartesiaConfig;
import com.velmeren.veritycartesia.util.FishEmotionTags;

/** Prompt helpers for Verity integrations when Fish Audio is active. */
public final class VoicePromptApi {

    /**
     * The two leading blank lines set the guidance apart from the prompt it follows. The %s is
     * filled a single time, so later changes to the tag reference are not picked up.
     */
    private static final String FISH_EMOTION_INSTRUCTIONS = """


            Smiley's Better Voice (Fish Audio) is active. Prefix spoken dialogue with Fish \
            emotion tags in square brackets so TTS can emote. Put tags only at the beginning of the spoken message \
            field, never around JSON/tool names or arguments. \
            Examples: "[happy] Hello there!", "[sad][sighing] I miss you.", and "[angry][shouting] Stop right there!". \
            Use at most one primary emotion near the start of each sentence; you may combine up to three tags when it fits (e.g. [angry][shouting]). \
            %s Intensity modifiers like [very excited] or [slightly sad] also work. The player should see and hear the same words after tags are removed. Do not put emotion tags in tool arguments or other non-spoken text."""
            .formatted(FishEmotionTags.promptReference());

    private VoicePromptApi() {
    }

    /**
     * Appends Fish emotion-tag guidance to a system prompt when Fish is the active provider.
     */
    public static String appendInstructionsIfActive(String prompt) {
        // A null prompt comes back as null.
        if (!CartesiaConfig.isFishActive() || prompt == null) {
            return prompt;
        }
        // Checking for the heading text keeps repeated calls from appending the block twice; a
        // prompt that already contains it is returned unchanged.
        if (prompt.contains("Smiley's Better Voice (Fish Audio)")) {
            return prompt;
        }
        return prompt + FISH_EMOTION_INSTRUCTIONS;
    }
}
