/*
 * Checks ThrowTts: recognising throw screams, tagging them once, and letting each thrown Verity
 * scream once per flight until landing clears its state.
 */
package com.velmeren.veritycartesia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;

import varmite.verity.entity.verity.VerityEntity;

class ThrowTtsTest {

    @Test
    void aVerityScreamsOncePerFlightUntilItLands() {
        VerityEntity thrown = new VerityEntity(null, new ClientLevel());
        VerityEntity other = new VerityEntity(null, new ClientLevel());

        // An entity's first scream is spoken, and a second one is skipped even when tagged; other
        // text and another entity are not affected.
        assertFalse(ThrowTts.shouldSkipThrowScream(thrown, "Aaaaah!"));
        assertTrue(ThrowTts.shouldSkipThrowScream(thrown, "[screaming] AAAHHH!!"));
        assertFalse(ThrowTts.shouldSkipThrowScream(thrown, "hello"));
        assertFalse(ThrowTts.shouldSkipThrowScream(other, "Aaaaah!"));

        CompoundTag data = new CompoundTag();
        data.m_128405_("VerityVoiceThrownGroundTicks", 4);
        // Landing resets the stored ground-tick count from 4 to 0, and clearing the throw state
        // lets the same entity scream again.
        ThrowTts.noteLanded(data);
        ThrowTts.clearThrowState(thrown);
        assertEquals(0, data.m_128451_("VerityVoiceThrownGroundTicks"));
        assertFalse(ThrowTts.shouldSkipThrowScream(thrown, "Aaaaah!"));
    }

    @Test
    void screamsAreRecognisedAndTaggedOnce() {
        assertTrue(ThrowTts.isThrowScream("Aaah aaah!"));
        assertTrue(ThrowTts.isThrowScream("Ahhh?!"));
        // A short "Ah!", a scream followed by other words, and null are not counted as screams.
        assertFalse(ThrowTts.isThrowScream("Ah!"));
        assertFalse(ThrowTts.isThrowScream("Aaah, that hurt"));
        assertFalse(ThrowTts.isThrowScream(null));

        String tagged = ThrowTts.withScreamingTag("Aaaaah!");
        assertEquals("[screaming] Aaaaah!", tagged);
        // Tagging an already tagged scream leaves it unchanged, and the tagged form still counts
        // as a scream.
        assertEquals(tagged, ThrowTts.withScreamingTag(tagged));
        assertTrue(ThrowTts.isThrowScream(tagged));
    }
}
