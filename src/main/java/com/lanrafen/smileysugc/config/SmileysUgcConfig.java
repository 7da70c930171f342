/*
 * Declares a Forge config spec with an enable switch, an API key, two URLs and the active
 * profile's ID and serialized JSON. It also exposes accessors that prefer the matching SuiteConfig
 * values. Each accessor reads SuiteConfig inside a try block and falls back to this spec's own
 * value when that read throws. Some accessors also fall back when the read yields null or blank.
 * Each chain ends at a built-in default, so callers get an answer even when neither config can be
 * read.
 */
package com.lanrafen.smileysugc.config;

import com.lanrafen.veritysuite.config.SuiteConfig;

import net.minecraftforge.common.ForgeConfigSpec;

public final class SmileysUgcConfig {
    public static final String DEFAULT_FISH_VOICE_ID = "711cf3ed00ab441a8f54a45058047b7a";
    public static final String DEFAULT_API_BASE_URL = "https://profiles.example";
    public static final String DEFAULT_WEBSITE_URL = "https://profiles.example";
    public static final String CURSEFORGE_URL = "https://www.curseforge.com/minecraft/mc-mods/smileys-ugc";

    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> FISH_API_KEY;
    public static final ForgeConfigSpec.ConfigValue<String> API_BASE_URL;
    public static final ForgeConfigSpec.ConfigValue<String> UGC_WEBSITE_URL;
    public static final ForgeConfigSpec.ConfigValue<String> ACTIVE_PROFILE_ID;
    public static final ForgeConfigSpec.ConfigValue<String> ACTIVE_PROFILE_JSON;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        ENABLED = builder
                .comment("When false, Smiley's UGC leaves Verity JE prompt and TTS untouched.")
                .define("enabled", true);
        FISH_API_KEY = builder
                .comment("Fish Audio API key (https://fish.audio/app/api-keys/).")
                .define("fishApiKey", "");
        API_BASE_URL = builder
                .comment("Base URL for the UGC profile API.")
                .define("apiBaseUrl", DEFAULT_API_BASE_URL);
        UGC_WEBSITE_URL = builder
                .comment("UGC website opened from the Search tab.")
                .define("ugcWebsiteUrl", DEFAULT_WEBSITE_URL);
        ACTIVE_PROFILE_ID = builder
                .comment("Currently active Verity profile ID, e.g. VFA-629.")
                .define("activeProfileId", "");
        ACTIVE_PROFILE_JSON = builder
                .comment("Serialized active VerityProfile JSON.")
                .define("activeProfileJson", "");
        // SPEC is built only after every define call above, so all seven values belong to it; a
        // define added after this line would not be part of the spec.
        SPEC = builder.build();
    }

    private SmileysUgcConfig() {}

    public static boolean isEnabled() {
        // Prefer the suite config; fall back to this spec's value if
        // SuiteConfig can't be read.
        try {
            Boolean v = SuiteConfig.UGC_ENABLED.get();
            // A null from SuiteConfig falls through to this spec's value, the same as a thrown
            // error.
            if (v != null) return v;
        } catch (Throwable ignored) {
            // fall through to this spec
        }
        try {
            return Boolean.TRUE.equals(ENABLED.get());
        } catch (Throwable t) {
            // If neither config can be read, UGC counts as enabled, matching the spec default of
            // true.
            return true;
        }
    }

    /**
     * True if Fish TTS is configured. Checks both
     * {@link SuiteConfig#FISH_API_KEY} and this spec's
     * {@link #FISH_API_KEY} so a key set in either place
     * passes the check.
     */
    public static boolean hasFishKey() {
        String unified = null;
        try { unified = SuiteConfig.FISH_API_KEY.get(); } catch (Throwable ignored) {}
        // A blank suite key counts as unset, so a key stored only in this spec still passes; for
        // example, a suite value of "  " with a local value of "abc" gives true.
        if (unified == null || unified.isBlank()) {
            String legacy = null;
            try { legacy = FISH_API_KEY.get(); } catch (Throwable ignored) {}
            return legacy != null && !legacy.isBlank();
        }
        return true;
    }

    public static String apiBaseUrl() {
        String url;
        try {
            // Unlike isEnabled, a null or blank suite value does not fall back to this spec's
            // API_BASE_URL; the check below sends it straight to DEFAULT_API_BASE_URL.
            url = SuiteConfig.UGC_API_BASE_URL.get();
        } catch (Throwable t) {
            try {
                url = API_BASE_URL.get();
            } catch (Throwable ignored) {
                url = DEFAULT_API_BASE_URL;
            }
        }
        if (url == null || url.isBlank()) {
            url = DEFAULT_API_BASE_URL;
        }
        // Exactly one trailing slash is removed: "host/api/" becomes "host/api", while
        // "host/api//" keeps one slash. Surrounding whitespace is not trimmed here.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String websiteUrl() {
        String url;
        try {
            url = SuiteConfig.UGC_WEBSITE_URL.get();
        } catch (Throwable t) {
            try {
                url = UGC_WEBSITE_URL.get();
            } catch (Throwable ignored) {
                url = DEFAULT_WEBSITE_URL;
            }
        }
        // Unlike apiBaseUrl, this trims surrounding whitespace and keeps any trailing slash; a
        // null or blank value still yields DEFAULT_WEBSITE_URL.
        return (url == null || url.isBlank()) ? DEFAULT_WEBSITE_URL : url.trim();
    }
}
