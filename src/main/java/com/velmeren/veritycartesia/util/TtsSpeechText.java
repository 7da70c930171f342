package com.velmeren.veritycartesia.util;

/** Text normalization for TTS providers. */
public final class TtsSpeechText {
    private TtsSpeechText() {}

    /**
     * Replaces "=" with the spoken word "equals".
     */
    public static String forSpeech(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Spaces around "equals" keep "x=5" from turning into "xequals5"; doubled spaces are left
        // as is.
        return text.replace("=", " equals ");
    }
}
