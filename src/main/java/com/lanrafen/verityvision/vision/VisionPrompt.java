package com.lanrafen.verityvision.vision;

import com.lanrafen.verityvision.config.VisionConfig;

/**
 * Builds the vision-augmented prompt that will be handed to Verity JE's
 * native text AI, embedding the vision description under a known marker.
 */
public final class VisionPrompt {

    /** Marker line that precedes the vision description in the prompt. */
    public static final String MARKER = "What you currently see:";

    private VisionPrompt() {}

    /**
     * Builds the full prompt sent to the text AI: the configured intro line,
     * the vision description under the marker, and the player's message.
     *
     * @param cleanedMessage the player's message
     * @param visionDescription the Gemini screenshot description
     */
    public static String buildAugmentedPrompt(String cleanedMessage, String visionDescription) {
        // Layout is intro line, blank line, the marker with the description on the following line,
        // blank line, then the player message; trim drops the trailing newline.
        return """
                %s

                %s
                %s

                Player message: %s
                """.formatted(prompt(), MARKER, visionDescription, cleanedMessage).trim();
    }

    private static String prompt() {
        try {
            String p = VisionConfig.activeVisionPrompt();
            // Guards again against a blank or failing config so the intro line is never empty.
            if (p == null || p.isBlank()) {
                return "The player is showing you their current in-game view.";
            }
            return p;
        } catch (Exception e) {
            return "The player is showing you their current in-game view.";
        }
    }
}
