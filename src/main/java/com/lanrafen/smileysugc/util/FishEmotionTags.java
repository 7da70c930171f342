package com.lanrafen.smileysugc.util;

/**
 * Bracketed Fish Audio tags for emotion, tone, audio effects and pauses, grouped for use
 * in prompts.
 */
public final class FishEmotionTags {

    private FishEmotionTags() {
    }

    /** 24 basic emotion tags. */
    public static final String BASIC =
            "[happy], [sad], [angry], [excited], [calm], [nervous], [confident], [surprised], "
            + "[satisfied], [delighted], [scared], [worried], [upset], [frustrated], [depressed], "
            + "[empathetic], [embarrassed], [disgusted], [moved], [proud], [relaxed], [grateful], "
            + "[curious], [sarcastic]";

    /** 25 more nuanced emotions. */
    public static final String ADVANCED =
            "[disdainful], [unhappy], [anxious], [hysterical], [indifferent], [uncertain], "
            + "[doubtful], [confused], [disappointed], [regretful], [guilty], [ashamed], "
            + "[jealous], [envious], [hopeful], [optimistic], [pessimistic], [nostalgic], "
            + "[lonely], [bored], [contemptuous], [sympathetic], [compassionate], [determined], "
            + "[resigned]";

    /** Tone modifiers. */
    public static final String TONE =
            "[in a hurry tone], [shouting], [screaming], [whispering], [soft tone], [emphasis]";

    /** Non-speech audio effects. */
    public static final String AUDIO_EFFECTS =
            "[laughing], [chuckling], [sobbing], [crying loudly], [sighing], [groaning], "
            + "[panting], [gasping], [yawning], [snoring], [clear throat]";

    /**
     * Crowd sounds and pauses; [break] and [long-break] are the only hyphenated or pause tags in
     * the set.
     */
    public static final String SPECIAL =
            "[audience laughing], [background laughter], [crowd laughing], [break], [long-break]";

    /** Flat {@code Basic: [...]. Advanced: [...]. Tone: [...]. Audio effects: [...]. Special: [...].}
     *  string for prompt insertion. */
    public static String promptReference() {
        // Groups are joined in a fixed order, each ending in a period, so the output always reads
        // "Basic: ... . Advanced: ... ." through "Special: ...". Changing a group constant changes
        // every prompt built from this string.
        return ("Basic: " + BASIC + ". Advanced: " + ADVANCED + ". Tone: " + TONE
                + ". Audio effects: " + AUDIO_EFFECTS + ". Special: " + SPECIAL + ".");
    }
}
