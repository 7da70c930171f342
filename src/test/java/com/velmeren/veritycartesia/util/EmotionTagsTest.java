/*
 * Checks EmotionTags' two text rules: stripping bracketed tags, and turning a Cartesia emotion
 * into a leading tag.
 */
package com.velmeren.veritycartesia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EmotionTagsTest {

    @Test
    void stripDropsTagsAndTheWhitespaceTheyLeave() {
        assertEquals("ugh it's too late...\nfine", EmotionTags.strip("[sad] ugh it's too late... [sigh]\n [in a hurry tone] fine"));
        // "[1st]" is not a tag: it starts with a digit.
        assertEquals("the [1st] one", EmotionTags.strip("the [1st] one"));
    }

    @Test
    void cartesiaEmotionBecomesAFishTagUnlessTheTextIsTagged() {
        // The text is trimmed and "content" becomes [happy]; the emotion's case is ignored, and
        // "neutral" adds no tag.
        assertEquals("[happy] hello", EmotionTags.prefixCartesiaEmotion(" hello ", "content"));
        assertEquals("[curious] hello", EmotionTags.prefixCartesiaEmotion("hello", "Curious"));
        assertEquals("hello", EmotionTags.prefixCartesiaEmotion("hello", "neutral"));
        // A tag already leading the text wins over the emotion.
        assertEquals("[angry] no", EmotionTags.prefixCartesiaEmotion(" [angry] no ", "calm"));
    }
}
