/*
 * Defines a Forge config spec that keeps Cartesia and Fish Audio settings apart, plus a few
 * behaviour switches, and exposes static accessors that resolve each setting. Every accessor first
 * asks SuiteConfig and uses its answer when present. It then falls back to the local value here,
 * and finally to a hard-coded default if reading throws. The active* accessors call provider() on
 * each call, so the key, voice, speed and volume they return always belong to the provider
 * currently selected.
 */
package com.velmeren.veritycartesia.config;

import com.lanrafen.veritysuite.config.SuiteConfig;

import net.minecraftforge.common.ForgeConfigSpec;

/** Forge config for Smiley's Better Voice — stores Cartesia and Fish Audio API settings. */
public final class CartesiaConfig {
    /**
     * These default voice IDs serve as the define defaults below. They are also what activeVoiceId
     * returns when reading the config throws.
     */
    public static final String DEFAULT_CARTESIA_VOICE_ID = "afb19d1b-4044-4f34-a962-f4aef640a002";
    public static final String DEFAULT_FISH_VOICE_ID = "711cf3ed00ab441a8f54a45058047b7a";

    /**
     * Built in the static block from the same builder that defined every value, so all fields
     * below belong to this one spec.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue USE_CARTESIA;
    public static final ForgeConfigSpec.EnumValue<TtsProvider> TTS_PROVIDER;

    /* Cartesia */
    public static final ForgeConfigSpec.ConfigValue<String> API_KEY;
    public static final ForgeConfigSpec.ConfigValue<String> VOICE_ID;
    public static final ForgeConfigSpec.DoubleValue SPEED;
    public static final ForgeConfigSpec.DoubleValue VOLUME;

    /* Fish Audio */
    public static final ForgeConfigSpec.ConfigValue<String> FISH_API_KEY;
    public static final ForgeConfigSpec.ConfigValue<String> FISH_VOICE_ID;
    public static final ForgeConfigSpec.DoubleValue FISH_SPEED;
    public static final ForgeConfigSpec.DoubleValue FISH_VOLUME;
    public static final ForgeConfigSpec.BooleanValue ALLOW_VOICE_CLONING;

    public static final ForgeConfigSpec.BooleanValue TALK_WHILE_IN_INVENTORY;
    public static final ForgeConfigSpec.BooleanValue TEXT_STREAM_ENABLED;

    static {
        // No push or pop is used, so every key sits at the root of the config file.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        USE_CARTESIA = b.comment("Enable Smiley's Better Voice (Cartesia or Fish Audio TTS for Verity).")
                .define("useCartesia", false);
        TTS_PROVIDER = b.comment("Which TTS provider to use: FISH (quality & emotion) or CARTESIA (speed & accuracy). Settings for each are stored separately.")
                .defineEnum("ttsProvider", TtsProvider.FISH);

        API_KEY = b.comment("Cartesia API key (https://play.cartesia.ai/keys).").define("apiKey", "");
        VOICE_ID = b.comment("Cartesia voice ID (https://play.cartesia.ai/voices).").define("voiceId", DEFAULT_CARTESIA_VOICE_ID);
        SPEED = b.comment("Cartesia speech speed (0.6 to 1.5).").defineInRange("speed", 1.0, 0.6, 1.5);
        VOLUME = b.comment("Cartesia speech volume multiplier (0.5 to 2.0).").defineInRange("volume", 1.0, 0.5, 2.0);

        FISH_API_KEY = b.comment("Fish Audio API key (https://fish.audio/app/api-keys/).").define("fishApiKey", "");
        FISH_VOICE_ID = b.comment("Fish Audio voice / reference ID (https://fish.audio/app/discovery/).")
                .define("fishVoiceId", DEFAULT_FISH_VOICE_ID);
        FISH_SPEED = b.comment("Fish Audio speech speed (0.5 to 2.0).").defineInRange("fishSpeed", 1.0, 0.5, 2.0);
        FISH_VOLUME = b.comment("Fish Audio volume multiplier (0.5 to 2.0). Converted to dB for the API.")
                .defineInRange("fishVolume", 1.0, 0.5, 2.0);
        ALLOW_VOICE_CLONING = b.comment("Let Verity capture push-to-talk mic speech (via Verity STT) and build a private Fish voice mimic after 10 seconds of clean audio. Stored per player on the server; cloned models are private — only you can access them.")
                .define("fishAllowVoiceCloning", true);

        TALK_WHILE_IN_INVENTORY = b.comment("Allow chatting with Verity while he is held as an item in your inventory.").define("talkWhileInInventory", true);
        TEXT_STREAM_ENABLED = b.comment("Show <Verity> in chat shortly after you speak, then type his reply letter-by-letter in sync with TTS audio.").define("textStreamEnabled", false);
        SPEC = b.build();
    }

    private CartesiaConfig() {}

    /** Smiley's Verity (Suite) voice module master switch. */
    public static boolean isEnabled() {
        // The suite value wins whenever it is non-null. Any Throwable, such as the suite config
        // class being absent or not yet loaded, drops to the local useCartesia flag, and a failure
        // there means disabled.
        try {
            Boolean suiteVoice = SuiteConfig.VOICE_ENABLED.get();
            if (suiteVoice != null) return suiteVoice;
        } catch (Throwable ignored) {
        }
        try {
            return Boolean.TRUE.equals(USE_CARTESIA.get());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Uses the same two-level lookup as isEnabled. FISH is the last-resort answer, matching the
     * ttsProvider define default.
     */
    public static TtsProvider provider() {
        try {
            TtsProvider suite = SuiteConfig.VOICE_PROVIDER.get();
            if (suite != null) return suite;
        } catch (Throwable ignored) {
        }
        try {
            return TTS_PROVIDER.get();
        } catch (Throwable ignored) {
            return TtsProvider.FISH;
        }
    }

    /**
     * Both checks go through provider(), so changing the provider in the suite config flips these
     * results without touching ttsProvider here.
     */
    public static boolean isFishActive() {
        return isEnabled() && provider() == TtsProvider.FISH;
    }

    public static boolean isCartesiaActive() {
        return isEnabled() && provider() == TtsProvider.CARTESIA;
    }

    /**
     * A suite key counts only if it is non-blank, and it is trimmed; the local key is returned
     * exactly as stored. Example: with provider FISH, a suite fish key of "  k1 " gives "k1",
     * while a suite key of "   " falls through to fishApiKey. If every read throws, the result is
     * "".
     */
    public static String activeApiKey() {
        try {
            String suiteKey = provider() == TtsProvider.FISH
                    ? SuiteConfig.FISH_API_KEY.get()
                    : SuiteConfig.CARTESIA_API_KEY.get();
            if (suiteKey != null && !suiteKey.isBlank()) return suiteKey.trim();
        } catch (Throwable ignored) {
        }
        try {
            return provider() == TtsProvider.FISH ? FISH_API_KEY.get() : API_KEY.get();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Same lookup as activeApiKey, applied to voice IDs. provider() is evaluated again in the last
     * fallback, so the default handed back matches the provider in effect.
     */
    public static String activeVoiceId() {
        try {
            String suiteVoice = provider() == TtsProvider.FISH
                    ? SuiteConfig.FISH_VOICE_ID.get()
                    : SuiteConfig.CARTESIA_VOICE_ID.get();
            if (suiteVoice != null && !suiteVoice.isBlank()) return suiteVoice.trim();
        } catch (Throwable ignored) {
        }
        try {
            return provider() == TtsProvider.FISH ? FISH_VOICE_ID.get() : VOICE_ID.get();
        } catch (Throwable ignored) {
            return provider() == TtsProvider.FISH ? DEFAULT_FISH_VOICE_ID : DEFAULT_CARTESIA_VOICE_ID;
        }
    }

    /**
     * The suite speed wins whenever it is non-null; being a Double, it gets no blank test. The
     * local ranges defined here are not applied to a value taken from the suite.
     */
    public static double activeSpeed() {
        try {
            Double suiteSpeed = provider() == TtsProvider.FISH
                    ? SuiteConfig.FISH_SPEED.get()
                    : SuiteConfig.CARTESIA_SPEED.get();
            if (suiteSpeed != null) return suiteSpeed;
        } catch (Throwable ignored) {
        }
        try {
            return provider() == TtsProvider.FISH ? FISH_SPEED.get() : SPEED.get();
        } catch (Throwable ignored) {
            return 1.0;
        }
    }

    /**
     * Mirrors activeSpeed. 1.0 is the neutral multiplier returned when neither config can be read.
     */
    public static double activeVolume() {
        try {
            Double suiteVolume = provider() == TtsProvider.FISH
                    ? SuiteConfig.FISH_VOLUME.get()
                    : SuiteConfig.CARTESIA_VOLUME.get();
            if (suiteVolume != null) return suiteVolume;
        } catch (Throwable ignored) {
        }
        try {
            return provider() == TtsProvider.FISH ? FISH_VOLUME.get() : VOLUME.get();
        } catch (Throwable ignored) {
            return 1.0;
        }
    }

    /** Text chat streaming (<Verity> typing in sync) is always disabled, regardless of config. */
    public static boolean isTextStreamEnabled() {
        return false;
    }

    /**
     * Unlike isEnabled, an unreadable config resolves to allowed (true) here.
     */
    public static boolean voiceCloningAllowed() {
        try {
            Boolean allow = SuiteConfig.VOICE_CLONING.get();
            if (allow != null) return allow;
        } catch (Throwable ignored) {
        }
        try {
            return Boolean.TRUE.equals(ALLOW_VOICE_CLONING.get());
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Also resolves to true when both reads fail, matching the talkWhileInInventory default.
     */
    public static boolean talkWhileHeld() {
        try {
            Boolean suite = SuiteConfig.TALK_WHILE_HELD.get();
            if (suite != null) return suite;
        } catch (Throwable ignored) {
        }
        try {
            return Boolean.TRUE.equals(TALK_WHILE_IN_INVENTORY.get());
        } catch (Throwable ignored) {
            return true;
        }
    }
}
