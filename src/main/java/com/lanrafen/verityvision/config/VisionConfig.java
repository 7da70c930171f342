/*
 * Declares the local Forge config values for the vision feature and exposes one accessor per
 * setting that resolves the effective value. Each accessor first reads the matching SuiteConfig
 * value and returns it when present (non-null, and for strings also not blank, then trimmed).
 * Otherwise it reads the local value, and if a read throws, it falls back to a fixed default. The
 * static block builds SPEC once, after every value has been defined on the same builder.
 */
package com.lanrafen.verityvision.config;

import com.lanrafen.veritysuite.config.SuiteConfig;

import net.minecraftforge.common.ForgeConfigSpec;

/** Forge config for Better Vision; suite-wide values take precedence when set. */
public final class VisionConfig {

    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> API_KEY;
    public static final ForgeConfigSpec.ConfigValue<String> SYSTEM_INSTRUCTIONS;
    public static final ForgeConfigSpec.ConfigValue<String> VISION_PROMPT;
    public static final ForgeConfigSpec.BooleanValue EPHEMERAL;
    public static final ForgeConfigSpec.BooleanValue DISABLE_LOOKING_AT;

    /**
     * Also used as the fallback when SYSTEM_INSTRUCTIONS cannot be read.
     */
    public static final String DEFAULT_SYSTEM_INSTRUCTIONS = "You are Verity. You describe Minecraft screenshots, concisely. Only describe what the prompt is referring to.";
    public static final String DEFAULT_VISION_PROMPT = "The player is showing you their current in-game view.";

    static {
        // Each define call adds a key in the order shown, and its comment lines are written into
        // the config file above that key.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        ENABLED = builder
                .comment("Enable Sunny's Better Vision. Press G to save a HUD-less capture; the next chat",
                        "message is sent with that screenshot. Press H to delete the current capture.")
                .define("enabled", true);

        // activeApiKey returns this empty default unchanged when the suite key is null or blank.
        API_KEY = builder
                .comment("Your Google Gemini API key (https://aistudio.google.com/apikey).",
                        "Used only for screenshot analysis; Verity JE's native text AI receives the resulting description.")
                .define("apiKey", "");

        SYSTEM_INSTRUCTIONS = builder
                .comment("System instructions sent to the Gemini vision model (standalone describe mode).")
                .define("systemInstructions", DEFAULT_SYSTEM_INSTRUCTIONS);

        VISION_PROMPT = builder
                .comment("The intro line prepended to the vision description that is fed to Verity's text AI",
                        "(standalone describe mode).")
                .define("visionPrompt", DEFAULT_VISION_PROMPT);

        EPHEMERAL = builder
                .comment("When enabled, vision-augmented prompts are not stored in Verity's chat memory.",
                        "This keeps Verity from confusing old image descriptions with new ones.")
                .define("ephemeral", true);

        DISABLE_LOOKING_AT = builder
                .comment("Disable Verity's built-in 'block the player is looking at' ability for messages",
                        "that include a saved capture. Prevents conflict with the screenshot.")
                .define("disableLookingAtForVision", true);

        SPEC = builder.build();
    }

    private VisionConfig() {}

    public static boolean isEnabled() {
        try {
            // Only a null suite value falls through; an explicit false at suite level disables the
            // feature even when the local flag is true.
            Boolean unified = SuiteConfig.VISION_ENABLED.get();
            if (unified != null) {
                return unified;
            }
        } catch (Throwable ignored) {
            // fall through to local value
        }
        try {
            // Boolean.TRUE.equals turns a null local value into false; only a read that throws
            // yields the default true.
            return Boolean.TRUE.equals(ENABLED.get());
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static String activeApiKey() {
        try {
            String unified = SuiteConfig.VISION_API_KEY.get();
            // Blank suite values count as unset: a suite key of "  abc " returns "abc", while "
            // " falls through to the local value, which is returned without trimming.
            if (unified != null && !unified.isBlank()) {
                return unified.trim();
            }
        } catch (Throwable ignored) {
            // fall through to local value
        }
        try {
            return API_KEY.get();
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String activeSystemInstructions() {
        try {
            String unified = SuiteConfig.VISION_SYSTEM_INSTRUCTIONS.get();
            if (unified != null && !unified.isBlank()) {
                return unified.trim();
            }
        } catch (Throwable ignored) {
            // fall through to local value
        }
        try {
            return SYSTEM_INSTRUCTIONS.get();
        } catch (Throwable ignored) {
            // Unlike activeApiKey, a read that throws here falls back to the declared default
            // rather than to an empty string.
            return DEFAULT_SYSTEM_INSTRUCTIONS;
        }
    }

    public static String activeVisionPrompt() {
        try {
            String unified = SuiteConfig.VISION_PROMPT.get();
            if (unified != null && !unified.isBlank()) {
                return unified.trim();
            }
        } catch (Throwable ignored) {
            // fall through to local value
        }
        try {
            return VISION_PROMPT.get();
        } catch (Throwable ignored) {
            return DEFAULT_VISION_PROMPT;
        }
    }

    /**
     * Resolves the same way as isEnabled, including the hard default of true when both reads fail.
     */
    public static boolean activeEphemeral() {
        try {
            Boolean unified = SuiteConfig.VISION_EPHEMERAL.get();
            if (unified != null) {
                return unified;
            }
        } catch (Throwable ignored) {
            // fall through to local value
        }
        try {
            return Boolean.TRUE.equals(EPHEMERAL.get());
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Uses the same null-only fallthrough as isEnabled; the hard default of true keeps the
     * built-in ability disabled for capture messages when no config can be read.
     */
    public static boolean activeDisableLookingAt() {
        try {
            Boolean unified = SuiteConfig.VISION_DISABLE_LOOKING_AT.get();
            if (unified != null) {
                return unified;
            }
        } catch (Throwable ignored) {
            // fall through to local value
        }
        try {
            return Boolean.TRUE.equals(DISABLE_LOOKING_AT.get());
        } catch (Throwable ignored) {
            return true;
        }
    }
}
