package com.velmeren.veritycartesia.util;

import java.util.Locale;
import java.util.regex.Pattern;

/** Handles [bracket] emotion tags in spoken text. */
public final class EmotionTags {
    /**
     * A tag is a letter followed by up to 48 letters, digits, spaces, underscores or hyphens, so
     * "[in a hurry tone]" matches but "[1st]" or "[]" does not.
     */
    private static final Pattern BRACKET_TAG = Pattern.compile("\\[[a-zA-Z][a-zA-Z0-9 _\\-]{0,48}\\]");

    private EmotionTags() {}

    public static boolean hasTags(String text) {
        return text != null && BRACKET_TAG.matcher(text).find();
    }

    /** Remove all [bracket] markup and collapse the leftover whitespace. */
    public static String strip(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Tags become a space rather than nothing so words on either side of a tag stay apart.
        String cleaned = BRACKET_TAG.matcher(text).replaceAll(" ");
        cleaned = cleaned.replaceAll("[ \\t]{2,}", " ");
        // Removes spaces hugging line breaks left behind by tags at line ends or starts.
        cleaned = cleaned.replaceAll(" *\\n *", "\n");
        return cleaned.trim();
    }

    /**
     * Prefix the text with a Fish tag mapped from the given Cartesia emotion.
     * Text that already carries tags is returned trimmed as is.
     *
     * @param cartesiaEmotion optional Cartesia emotion; null, blank or "neutral" adds no tag.
     */
    public static String prefixCartesiaEmotion(String text, String cartesiaEmotion) {
        String cleaned = strip(text);
        if (cleaned == null || cleaned.isBlank()) {
            return cleaned;
        }
        // Checks the original text, not the stripped one; tagged input keeps its own tags and gets
        // no emotion prefix.
        if (hasTags(text)) {
            return text.trim();
        }
        String tag = toFishTag(cartesiaEmotion);
        return tag == null ? cleaned : "[" + tag + "] " + cleaned;
    }

    private static String toFishTag(String cartesiaEmotion) {
        if (cartesiaEmotion == null || cartesiaEmotion.isBlank()) {
            return null;
        }
        return switch (cartesiaEmotion.toLowerCase(Locale.ROOT)) {
            case "content" -> "happy";
            case "calm" -> "calm";
            case "excited" -> "excited";
            case "sad" -> "sad";
            case "angry" -> "angry";
            case "scared" -> "scared";
            case "neutral" -> null;
            // Unknown emotions pass through lowercased as the tag name, so "Curious" becomes
            // "[curious]".
            default -> cartesiaEmotion.toLowerCase(Locale.ROOT);
        };
    }
}
