package com.lanrafen.smileysugc.util;

import java.util.regex.Pattern;

/**
 * Strips UGC-embedded emotion / delivery tags from chat text, e.g.
 * {@code [sad] ugh it's too late... [sigh]}.
 *
 * <p>Strategy: drop every {@code [identifier text]} segment unconditionally.
 */
public final class EmotionTags {

    private EmotionTags() {
    }

    /** Matches {@code [word]} or {@code [word multi word]} containing only [a-zA-Z0-9 _-]. */
    private static final Pattern BRACKET_TAG =
            Pattern.compile("\\[[a-zA-Z][a-zA-Z0-9 _\\-]{0,48}\\]");

    /**
     * Remove every UGC emotion tag and collapse the whitespace it leaves behind.
     */
    public static String strip(String text) {
        // Null and empty input come back unchanged; every other result is trimmed.
        if (text == null || text.isEmpty()) return text;
        String stripped = BRACKET_TAG.matcher(text).replaceAll(" ");
        // Replacing a tag with a space can leave runs like "a  b"; runs of spaces or tabs collapse
        // to one space. Example: "hi [sad] there" becomes "hi there".
        stripped = stripped.replaceAll("[ \\t]{2,}", " ");
        // Spaces around line breaks are dropped so a tag at a line edge leaves no stray indent.
        stripped = stripped.replaceAll(" *\\n *", "\n");
        return stripped.trim();
    }
}
