package com.velmeren.veritycartesia.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;

import varmite.verity.entity.verity.VerityEntity;

/** Recognises the scream of a thrown Verity and lets it be spoken once per flight. */
public final class ThrowTts {
    private static final String SCREAMING_TAG = "[screaming]";
    /** A drawn-out "Aaah" or "Ahhh", in any case, possibly repeated, with trailing punctuation. */
    private static final Pattern SCREAM = Pattern.compile(
            "(?i)(a{2,}h*|a+h{2,})([\\s-]+(a{2,}h*|a+h{2,}))*[!?.~]*");
    /** Entity ids that already screamed in their current flight. */
    private static final Set<Integer> SCREAMED = ConcurrentHashMap.newKeySet();

    private ThrowTts() {}

    /** Also true for a scream already carrying the screaming tag. */
    public static boolean isThrowScream(String text) {
        if (text == null) {
            return false;
        }
        String plain = text.trim();
        // The tag check ignores case, so "[SCREAMING] aaah" is recognised too.
        if (plain.regionMatches(true, 0, SCREAMING_TAG, 0, SCREAMING_TAG.length())) {
            plain = plain.substring(SCREAMING_TAG.length()).trim();
        }
        return SCREAM.matcher(plain).matches();
    }

    public static String withScreamingTag(String text) {
        // Case-sensitive, unlike isThrowScream: only the exact tag followed by a space is left as
        // it is.
        if (text.startsWith(SCREAMING_TAG + " ")) {
            return text;
        }
        return SCREAMING_TAG + " " + text;
    }

    /** The first scream of a flight is spoken and recorded; later ones are skipped until landing. */
    public static boolean shouldSkipThrowScream(VerityEntity verity, String text) {
        if (verity == null || !isThrowScream(text)) {
            return false;
        }
        // Set.add checks and records in one atomic step, so two threads cannot both speak the
        // first scream.
        return !SCREAMED.add(verity.m_19879_());
    }

    public static void clearThrowState(VerityEntity verity) {
        SCREAMED.remove(verity.m_19879_());
    }

    /** Restarts the settle count, so the next flight needs its own settled ticks before it lands. */
    public static void noteLanded(CompoundTag data) {
        data.m_128405_("VerityVoiceThrownGroundTicks", 0);
    }
}
