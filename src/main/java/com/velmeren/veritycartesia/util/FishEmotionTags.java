/*
 * Holds five fixed groups of bracketed Fish Audio markers and joins them into one labelled
 * reference string. Every marker starts with a letter and uses only letters, spaces and hyphens,
 * so each one fits the bracket pattern in EmotionTags and EmotionTags.strip would remove it.
 */
package com.velmeren.veritycartesia.util;

/**
 * Fish Audio emotion markers, grouped by category.
 */
public final class FishEmotionTags {
    /**
     * Each group is one list of markers separated by a comma and a space, with no trailing
     * separator, so promptReference can add its punctuation directly.
     */
    public static final String BASIC =
            "[happy], [sad], [angry], [excited], [calm], [nervous], [confident], [surprised], "
            + "[satisfied], [delighted], [scared], [worried], [upset], [frustrated], "
            + "[depressed], [empathetic], [embarrassed], [disgusted], [moved], [proud], "
            + "[relaxed], [grateful], [curious], [sarcastic]";

    public static final String ADVANCED =
            "[disdainful], [unhappy], [anxious], [hysterical], [indifferent], "
            + "[uncertain], [doubtful], [confused], [disappointed], [regretful], "
            + "[guilty], [ashamed], [jealous], [envious], [hopeful], [optimistic], "
            + "[pessimistic], [nostalgic], [lonely], [bored], [contemptuous], "
            + "[sympathetic], [compassionate], [determined], [resigned]";

    public static final String TONE =
            "[in a hurry tone], [shouting], [screaming], [whispering], "
            + "[soft tone], [emphasis]";

    public static final String AUDIO_EFFECTS =
            "[laughing], [chuckling], [sobbing], [crying loudly], [sighing], "
            + "[groaning], [panting], [gasping], [yawning], [snoring], [clear throat]";

    public static final String SPECIAL =
            "[audience laughing], [background laughter], [crowd laughing], "
            + "[break], [long-break]";

    private FishEmotionTags() {}

    /**
     * Labels the groups in a fixed order and ends each with a period, giving "Basic: [happy], ...
     * [sarcastic]. Advanced: [disdainful], ..." through "Special: ... [long-break].".
     */
    public static String promptReference() {
        return "Basic: " + BASIC
                + ". Advanced: " + ADVANCED
                + ". Tone: " + TONE
                + ". Audio effects: " + AUDIO_EFFECTS
                + ". Special: " + SPECIAL + ".";
    }
}
