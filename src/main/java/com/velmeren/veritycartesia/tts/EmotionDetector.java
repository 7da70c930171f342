/*
 * Picks one emotion label for a line from two sources: keyword regexes run over the text in a
 * fixed priority order, and a table that maps the entity's variant name to an emotion. detect
 * merges the two, and text wins unless it only came out neutral.
 */
package com.velmeren.veritycartesia.tts;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import varmite.verity.entity.verity.VerityEntity;

public final class EmotionDetector {
    /**
     * Word boundaries stop partial-word hits; "yes" counts only when an exclamation mark follows,
     * as in "yes!".
     */
    private static final Pattern EXCITED_PATTERN = Pattern.compile("\\b(wow|amazing|awesome|yay|hooray|excited|great|fantastic|incredible|yes(?=!))\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONTENT_PATTERN = Pattern.compile("\\b(thank|thanks|glad|happy|pleased|wonderful|love|nice|good job|well done)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SAD_PATTERN = Pattern.compile("\\b(sad|sorry|alone|darkness|miss|hurt|depressed|unhappy|gone|lost|cry|tears)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern ANGRY_PATTERN = Pattern.compile("\\b(angry|hate|mad|furious|die|kill|destroy|stop|don't|do not|rage|outraged)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * "ah+h" matches "ahh" or "ahhh" but not a lone "ah".
     */
    private static final Pattern SCARED_PATTERN = Pattern.compile("\\b(scared|afraid|fear|terrified|panic|help|run|monster|dark|nightmare|ah+h)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern CALM_PATTERN = Pattern.compile("\\b(calm|relax|peace|quiet|gentle|easy|breathe|serene|rest)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Keys are lowercase variant names without a ".png" suffix; unknown variants map to null.
     */
    private static final Map<String, String> VARIANT_EMOTIONS = Map.ofEntries(
            Map.entry("happy", "content"),
            Map.entry("happy_talking", "content"),
            Map.entry("happy_sleep", "calm"),
            Map.entry("neutral", "neutral"),
            Map.entry("neutral_talking", "neutral"),
            Map.entry("evil", "angry"),
            Map.entry("evil_talking", "angry"),
            Map.entry("smiling_evil", "angry"),
            Map.entry("crazy", "scared"),
            Map.entry("crazy_talking", "scared"),
            Map.entry("serious_1", "calm"),
            Map.entry("serious_2", "sad"),
            Map.entry("serious_3", "scared"),
            Map.entry("serious_talking", "calm"),
            Map.entry("hurt", "sad"),
            Map.entry("noface", "angry")
    );

    private EmotionDetector() {}

    /**
     * Example: variant "evil" gives angry, and text "thanks" gives content, so the result is
     * content; text "okay" gives neutral, so angry is returned. Non-blank text always gives a
     * label, so neutral is the final fallback only when the text is blank and the variant is
     * unmapped.
     */
    public static String detect(String text, VerityEntity verity) {
        String fromVariant = detectFromVariant(verity);
        String fromText = detectFromText(text);

        if (fromVariant != null && fromText != null) {
            if (!fromVariant.equals(fromText)) {
                if ("neutral".equals(fromText)) {
                    return fromVariant;
                }
                return fromText;
            }
        }
        
        return fromText != null ? fromText : (fromVariant != null ? fromVariant : "neutral");
    }

    private static String detectFromVariant(VerityEntity verity) {
        if (verity == null) return null;
        String variant = verity.getVariant();
        if (variant == null || variant.isBlank()) return null;
        
        String normalized = variant.toLowerCase(Locale.ROOT);
        // "Evil.png" becomes "evil" and maps to angry.
        if (normalized.endsWith(".png")) {
            normalized = normalized.substring(0, normalized.length() - 4);
        }
        return VARIANT_EMOTIONS.get(normalized);
    }

    private static String detectFromText(String text) {
        if (text == null || text.isBlank()) return null;
        String plain = text.trim();

        if (SCARED_PATTERN.matcher(plain).find() || plain.matches("(?i).*A+H+!*"))
            return "scared";

        if (ANGRY_PATTERN.matcher(plain).find())
            return "angry";
        
        // Text equal to its own uppercase form counts as shouting when it has more than three
        // characters: "GO AWAY" is angry, "NO!" is not, and a letterless "1234" also qualifies.
        if (plain.equals(plain.toUpperCase(Locale.ROOT)) && plain.length() > 3)
            return "angry";

        // Two exclamation marks anywhere, as in "Oh no!!", count as excited when no earlier rule
        // matched.
        if (EXCITED_PATTERN.matcher(plain).find() || (plain.chars().filter(ch -> ch == '!').count() >= 2))
            return "excited";

        if (SAD_PATTERN.matcher(plain).find())
            return "sad";

        if (CONTENT_PATTERN.matcher(plain).find())
            return "content";

        if (CALM_PATTERN.matcher(plain).find())
            return "calm";

        return "neutral";
    }
}
