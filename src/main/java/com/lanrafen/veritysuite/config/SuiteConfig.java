/*
 * Defines the Forge config specs for the suite, imports values once from older per-mod TOML files,
 * and mirrors Brain settings into Verity's native config. Brain settings exist twice: a
 * server-owned Brain section that is read first, and a client-local BrainInternal mirror used when
 * the server value can't be read. Every Brain setter writes both copies and then saves.
 * migrateLegacy parses the old files with a small line reader, and marker files in the config
 * directory make each import repeat on later launches until it completes once.
 * syncNativeBrainSettings then reconciles the key, model, thinking flag and provider with
 * VerityConfig, and logs a deferral instead of failing when that config is not loaded yet.
 */
package com.lanrafen.veritysuite.config;

import com.velmeren.veritycartesia.config.TtsProvider;
import com.lanrafen.veritysuite.debug.SuiteDiagnostics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

import varmite.verity.VerityConfig;
import varmite.verity.types.AiProvider;

/**
 * All Verity Suite settings in one place, split into three specs: Client settings
 * (voice, vision, UGC, visuals and a local Brain mirror), Common settings (config
 * version only), and Server settings (the Brain, UGC API and profile policy).
 *
 * Legacy per-mod config files are imported once by {@link #migrateLegacy()}, and the
 * Brain settings are mirrored into Verity's native config by
 * {@link #syncNativeBrainSettings()}.
 */
public final class SuiteConfig {
    /**
     * Static holder only; nothing creates an instance.
     */
    private SuiteConfig() {}

    /**
     * Client spec holding the Voice, Vision, UGC, Visuals and BrainInternal sections, all built in
     * the static block below.
     */
    public static final ForgeConfigSpec CLIENT_SPEC;
    /**
     * Holds a single configVersion entry, and no field here keeps a handle to it.
     */
    public static final ForgeConfigSpec COMMON_SPEC;
    /** Minecraft's server-owned configuration type includes integrated LAN hosts as well as dedicated servers. */
    public static final ForgeConfigSpec SERVER_SPEC;

    // ── Voice ──
    public static final ForgeConfigSpec.BooleanValue VOICE_ENABLED;
    /**
     * Enum choice of TTS provider, defaulting to FISH; migration fills it from the legacy
     * ttsProvider name.
     */
    public static final ForgeConfigSpec.EnumValue<TtsProvider> VOICE_PROVIDER;
    public static final ForgeConfigSpec.ConfigValue<String> FISH_API_KEY;
    public static final ForgeConfigSpec.ConfigValue<String> FISH_VOICE_ID;
    public static final ForgeConfigSpec.DoubleValue FISH_SPEED;
    public static final ForgeConfigSpec.DoubleValue FISH_VOLUME;
    /**
     * The CARTESIA_* group is filled during migration from the legacy voice file's unprefixed
     * apiKey, voiceId, speed and volume keys.
     */
    public static final ForgeConfigSpec.ConfigValue<String> CARTESIA_API_KEY;
    public static final ForgeConfigSpec.ConfigValue<String> CARTESIA_VOICE_ID;
    public static final ForgeConfigSpec.DoubleValue CARTESIA_SPEED;
    public static final ForgeConfigSpec.DoubleValue CARTESIA_VOLUME;
    public static final ForgeConfigSpec.BooleanValue VOICE_CLONING;
    public static final ForgeConfigSpec.BooleanValue TALK_WHILE_HELD;

    // ── Vision ──
    public static final ForgeConfigSpec.BooleanValue VISION_ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> VISION_API_KEY;
    public static final ForgeConfigSpec.ConfigValue<String> VISION_SYSTEM_INSTRUCTIONS;
    public static final ForgeConfigSpec.ConfigValue<String> VISION_PROMPT;
    public static final ForgeConfigSpec.BooleanValue VISION_EPHEMERAL;
    public static final ForgeConfigSpec.BooleanValue VISION_DISABLE_LOOKING_AT;

    // ── UGC ──
    public static final ForgeConfigSpec.BooleanValue UGC_ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> UGC_API_BASE_URL;
    public static final ForgeConfigSpec.ConfigValue<String> UGC_WEBSITE_URL;
    /**
     * Filled by the v3 import from the legacy UGC file; the LOCAL_PROFILE_* fields are filled from
     * the same legacy keys by the separate v4 import.
     */
    public static final ForgeConfigSpec.ConfigValue<String> ACTIVE_PROFILE_ID;
    public static final ForgeConfigSpec.ConfigValue<String> ACTIVE_PROFILE_JSON;

    /** This installation's latest locally selected Verity profile. */
    public static final ForgeConfigSpec.ConfigValue<String> LOCAL_PROFILE_ID;
    public static final ForgeConfigSpec.ConfigValue<String> LOCAL_PROFILE_JSON;

    // ── Visuals ──
    public static final ForgeConfigSpec.BooleanValue VISUALS_ENABLED;
    public static final ForgeConfigSpec.DoubleValue VISUALS_MODEL_SIZE;
    public static final ForgeConfigSpec.DoubleValue VISUALS_TEXTURE_SCALE_X;
    public static final ForgeConfigSpec.DoubleValue VISUALS_TEXTURE_SCALE_Y;
    public static final ForgeConfigSpec.DoubleValue VISUALS_LOOK_SPEED;
    public static final ForgeConfigSpec.DoubleValue VISUALS_STRETCH;
    public static final ForgeConfigSpec.DoubleValue VISUALS_SPRING_STIFFNESS;

    // ── Server-owned UGC and profile settings ──
    public static final ForgeConfigSpec.ConfigValue<String> SERVER_UGC_API_BASE_URL;
    /**
     * Server-owned flag stored as requireProfileOnJoin under Profiles, default true.
     */
    public static final ForgeConfigSpec.BooleanValue SERVER_REQUIRE_PROFILE;

    // ── Server-owned Brain ──
    public static final ForgeConfigSpec.BooleanValue BRAIN_ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> BRAIN_GEMINI_API_KEY;
    public static final ForgeConfigSpec.EnumValue<GeminiModelPreset> BRAIN_MODEL_PRESET;
    public static final ForgeConfigSpec.EnumValue<GeminiThinkingPreset> BRAIN_THINKING_PRESET;
    public static final ForgeConfigSpec.EnumValue<MemoryWindowPreset> BRAIN_MEMORY_PRESET;
    public static final ForgeConfigSpec.ConfigValue<String> BRAIN_SYSTEM_PROMPT;

        // Client-local mirror of the Brain section: read when the server-owned values are
        // unavailable, and copied into an integrated server's spec.
        public static final ForgeConfigSpec.BooleanValue LOCAL_BRAIN_ENABLED;
        public static final ForgeConfigSpec.ConfigValue<String> LOCAL_BRAIN_GEMINI_API_KEY;
        public static final ForgeConfigSpec.EnumValue<GeminiModelPreset> LOCAL_BRAIN_MODEL_PRESET;
        public static final ForgeConfigSpec.EnumValue<GeminiThinkingPreset> LOCAL_BRAIN_THINKING_PRESET;
        public static final ForgeConfigSpec.EnumValue<MemoryWindowPreset> LOCAL_BRAIN_MEMORY_PRESET;
        public static final ForgeConfigSpec.ConfigValue<String> LOCAL_BRAIN_SYSTEM_PROMPT;

    static {
        // There is one builder per spec, and push/pop pairs scope keys into TOML sections, so a
        // name such as enabled can repeat in each section without clashing.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("Voice");
        VOICE_ENABLED = b.define("enabled", true);
        VOICE_PROVIDER = b.defineEnum("provider", TtsProvider.FISH);
        FISH_API_KEY = b.define("fishApiKey", "");
        FISH_VOICE_ID = b.define("fishVoiceId", "711cf3ed00ab441a8f54a45058047b7a");
        // defineInRange takes the default and then the minimum and maximum, so fishSpeed defaults
        // to 1.0 within 0.5 to 2.0.
        FISH_SPEED = b.defineInRange("fishSpeed", 1.0, 0.5, 2.0);
        FISH_VOLUME = b.defineInRange("fishVolume", 1.0, 0.5, 2.0);
        CARTESIA_API_KEY = b.define("cartesiaApiKey", "");
        CARTESIA_VOICE_ID = b.define("cartesiaVoiceId", "afb19d1b-4044-4f34-a962-f4aef640a002");
        // The default of 0.6 equals the lower bound, so this speed can only be raised from its
        // default, up to 1.5.
        CARTESIA_SPEED = b.defineInRange("cartesiaSpeed", 0.6, 0.6, 1.5);
        CARTESIA_VOLUME = b.defineInRange("cartesiaVolume", 1.0, 0.5, 2.0);
        VOICE_CLONING = b.define("allowVoiceCloning", true);
        TALK_WHILE_HELD = b.define("talkWhileHeld", true);
        b.pop();

        b.push("Vision");
        VISION_ENABLED = b.define("enabled", true);
        VISION_API_KEY = b.define("apiKey", "");
        VISION_SYSTEM_INSTRUCTIONS = b.define("systemInstructions",
                "You are Verity. Describe Minecraft screenshots concisely. "
                        + "Only describe what the prompt refers to.");
        VISION_PROMPT = b.define("visionPrompt",
                "The player is showing you their current in-game view.");
        VISION_EPHEMERAL = b.define("ephemeral", true);
        VISION_DISABLE_LOOKING_AT = b.define("disableLookingAt", true);
        b.pop();

        b.push("UGC");
        UGC_ENABLED = b.define("enabled", true);
        UGC_API_BASE_URL = b.define("apiBaseUrl", "https://profiles-portal.example");
        UGC_WEBSITE_URL = b.define("websiteUrl", "https://profiles-portal.example");
        ACTIVE_PROFILE_ID = b.define("activeProfileId", "");
        ACTIVE_PROFILE_JSON = b.define("activeProfileJson", "");
        LOCAL_PROFILE_ID = b.define("localProfileId", "");
        LOCAL_PROFILE_JSON = b.define("localProfileJson", "");
        b.pop();

        b.push("Visuals");
        VISUALS_ENABLED = b.define("enabled", true);
        VISUALS_MODEL_SIZE = b.defineInRange("modelSize", 0.6, 0.1, 3.0);
        VISUALS_TEXTURE_SCALE_X = b.defineInRange("textureScaleX", 0.7, 0.1, 3.0);
        VISUALS_TEXTURE_SCALE_Y = b.defineInRange("textureScaleY", 0.4, 0.1, 3.0);
        VISUALS_LOOK_SPEED = b.defineInRange("lookSpeed", 0.18, 0.05, 0.5);
        VISUALS_STRETCH = b.defineInRange("stretchMultiplier", 1.5, 0.0, 5.0);
        VISUALS_SPRING_STIFFNESS = b.defineInRange("springStiffness", 0.4, 0.01, 2.0);
        b.pop();

        // Client-side mirror of the server Brain section, with identical key names and defaults so
        // the two can be copied into each other field by field.
        b.push("BrainInternal");
                LOCAL_BRAIN_ENABLED = b.define("enabled", true);
                LOCAL_BRAIN_GEMINI_API_KEY = b.define("geminiApiKey", "");
                LOCAL_BRAIN_MODEL_PRESET = b.defineEnum("modelPreset", GeminiModelPreset.FAST);
                LOCAL_BRAIN_THINKING_PRESET = b.defineEnum("thinkingPreset", GeminiThinkingPreset.NONE);
                LOCAL_BRAIN_MEMORY_PRESET = b.defineEnum("memoryPreset", MemoryWindowPreset.MEDIUM);
                // The getters and setBrainSystemPrompt fall back to this same BrainPromptDefaults
                // template whenever a prompt is blank.
                LOCAL_BRAIN_SYSTEM_PROMPT = b.define("systemPrompt", BrainPromptDefaults.nativeTemplate());
        b.pop();
        CLIENT_SPEC = b.build();

        ForgeConfigSpec.Builder c = new ForgeConfigSpec.Builder();
        c.define("configVersion", 3);
        COMMON_SPEC = c.build();

        // Server spec with the Brain, UGC base URL and Profiles sections.
        ForgeConfigSpec.Builder s = new ForgeConfigSpec.Builder();
        s.push("Brain");
        BRAIN_ENABLED = s.define("enabled", true);
        BRAIN_GEMINI_API_KEY = s.define("geminiApiKey", "");
        BRAIN_MODEL_PRESET = s.defineEnum("modelPreset", GeminiModelPreset.FAST);
        BRAIN_THINKING_PRESET = s.defineEnum("thinkingPreset", GeminiThinkingPreset.NONE);
        BRAIN_MEMORY_PRESET = s.defineEnum("memoryPreset", MemoryWindowPreset.MEDIUM);
        BRAIN_SYSTEM_PROMPT = s.define("systemPrompt", BrainPromptDefaults.nativeTemplate());
        s.pop();
        s.push("UGC");
        SERVER_UGC_API_BASE_URL = s.define("apiBaseUrl", "https://profiles-portal.example");
        s.pop();
        s.push("Profiles");
        SERVER_REQUIRE_PROFILE = s.define("requireProfileOnJoin", true);
        s.pop();
        SERVER_SPEC = s.build();
    }

    // ---- legacy file-store migration ----

    public static void migrateLegacy() {
        // The outer catch means any unexpected failure abandons the rest of the v3 import before
        // its marker is written, so the import runs again on the next launch.
        try {
            Path dir = FMLPaths.CONFIGDIR.get();

            // The v4 import runs before the v3 check, so installs that already carry the v3 marker
            // still receive it. It copies the legacy active profile into the local profile fields
            // only while localProfileJson is blank.
            Path localMarker = dir.resolve("smileys_verity_suite.migrated-v4");
            if (!Files.exists(localMarker)) {
                try {
                    Map<String, String> shared = read(dir.resolve("smileys_ugc-common.toml"));
                    String current = LOCAL_PROFILE_JSON.get();
                    if (isBlank(current)) {
                        copyString(shared, "activeProfileId", LOCAL_PROFILE_ID);
                        copyString(shared, "activeProfileJson", LOCAL_PROFILE_JSON);
                    }
                    saveClientSpecQuietly();
                    // The marker is written only after the copy and save succeed, so a throw here
                    // leaves the v4 import pending.
                    Files.writeString(localMarker, "4\n");
                } catch (Throwable ignored) {
                    // Best-effort; retried on a later launch while the marker is missing.
                }
            }

            // v3 import. A missing legacy file reads as an empty map, so every copy from it
            // changes nothing.
            Path marker = dir.resolve("smileys_verity_suite.migrated-v3");
            if (Files.exists(marker)) return;
            Map<String, String> voice = read(dir.resolve("verity_cartesia-common.toml"));
            Map<String, String> vision = read(dir.resolve("verity_vision-client.toml"));
            Map<String, String> visuals = read(dir.resolve("verity_visuals.toml"));
            Map<String, String> ugc = read(dir.resolve("smileys_ugc-common.toml"));
            Map<String, String> brain = read(dir.resolve("verity_brain-common.toml"));
            // The previous suite server file supplies fallbacks for the Brain fields under their
            // former names.
            Map<String, String> previousSuite = read(dir.resolve("smileys_verity_suite-server.toml"));

            // Voice: legacy field names map onto the suite keys.
            copyBoolean(voice, "useCartesia", VOICE_ENABLED);
            // Legacy provider names are matched case-insensitively against TtsProvider constants,
            // and an unknown name leaves VOICE_PROVIDER unchanged.
            copyEnum(voice, "ttsProvider", TtsProvider.class, VOICE_PROVIDER);
            copyString(voice, "fishApiKey", FISH_API_KEY);
            copyString(voice, "fishVoiceId", FISH_VOICE_ID);
            copyDouble(voice, "fishSpeed", FISH_SPEED);
            copyDouble(voice, "fishVolume", FISH_VOLUME);
            // Booleans and doubles overwrite whenever the legacy key exists, but strings like this
            // one fill only blank or still-default targets, so a string the user already
            // customised survives the import.
            copyString(voice, "apiKey", CARTESIA_API_KEY);
            copyString(voice, "voiceId", CARTESIA_VOICE_ID);
            copyDouble(voice, "speed", CARTESIA_SPEED);
            copyDouble(voice, "volume", CARTESIA_VOLUME);
            copyBoolean(voice, "fishAllowVoiceCloning", VOICE_CLONING);
            copyBoolean(voice, "talkWhileInInventory", TALK_WHILE_HELD);

            // Vision.
            copyBoolean(vision, "enabled", VISION_ENABLED);
            copyString(vision, "apiKey", VISION_API_KEY);
            copyString(vision, "systemInstructions", VISION_SYSTEM_INSTRUCTIONS);
            copyString(vision, "visionPrompt", VISION_PROMPT);
            copyBoolean(vision, "ephemeral", VISION_EPHEMERAL);
            copyBoolean(vision, "disableLookingAtForVision", VISION_DISABLE_LOOKING_AT);

            // Visuals.
            copyBoolean(visuals, "enabled", VISUALS_ENABLED);
            copyDouble(visuals, "modelSize", VISUALS_MODEL_SIZE);
            copyDouble(visuals, "textureScaleX", VISUALS_TEXTURE_SCALE_X);
            copyDouble(visuals, "textureScaleY", VISUALS_TEXTURE_SCALE_Y);
            copyDouble(visuals, "lookFollowSpeed", VISUALS_LOOK_SPEED);
            copyDouble(visuals, "stretchMultiplier", VISUALS_STRETCH);
            copyDouble(visuals, "springStiffness", VISUALS_SPRING_STIFFNESS);

            // UGC.
            copyBoolean(ugc, "enabled", UGC_ENABLED);
            copyString(ugc, "apiBaseUrl", UGC_API_BASE_URL);
            copyString(ugc, "ugcWebsiteUrl", UGC_WEBSITE_URL);
            copyString(ugc, "activeProfileId", ACTIVE_PROFILE_ID);
            copyString(ugc, "activeProfileJson", ACTIVE_PROFILE_JSON);
            // The UGC file may also carry fishApiKey. It fills FISH_API_KEY only when the voice
            // import left it blank, so the voice file's key takes precedence.
            String ugcFish = ugc.get("fishApiKey");
            if (isBlank(FISH_API_KEY.get()) && ugcFish != null && !ugcFish.isBlank())
                FISH_API_KEY.set(ugcFish);

            // Brain: legacy brain config first, then former suite-owned field names.
            String key = firstNonBlank(
                    brain.get("apiKey"), previousSuite.get("geminiApiKey"));
            // The key is imported only when no Brain key is set yet. setBrainGeminiApiKey writes
            // both Brain sections and saves.
            if (key != null && isBlank(brainGeminiApiKey())) setBrainGeminiApiKey(key);
            // Unlike the key, any non-blank legacy model overwrites the current preset: a name
            // containing "3.6" selects SMART, and any other name selects FAST.
            String model = firstNonBlank(brain.get("model"), previousSuite.get("model"));
            if (model != null) {
                setBrainModelPreset(model.toLowerCase(Locale.ROOT).contains("3.6")
                        ? GeminiModelPreset.SMART : GeminiModelPreset.FAST);
            }
            String thinking = firstNonBlank(
                    brain.get("thinkingLevel"), previousSuite.get("thinkingLevel"));
            if (thinking != null) {
                // Legacy levels collapse onto three presets: "medium" and "high" become HIGH,
                // "low" becomes LOW, and any other text such as "none" becomes NONE.
                setBrainThinkingPreset(switch (thinking.toUpperCase(Locale.ROOT)) {
                    case "HIGH", "MEDIUM" -> GeminiThinkingPreset.HIGH;
                    case "LOW" -> GeminiThinkingPreset.LOW;
                    default -> GeminiThinkingPreset.NONE;
                });
            }
            // windowLength takes precedence over shortTermHistorySize, and both take precedence
            // over the previous suite file.
            String historyRaw = firstNonBlank(
                    brain.get("windowLength"), brain.get("shortTermHistorySize"),
                    previousSuite.get("windowLength"));
            if (historyRaw != null) {
                try {
                    int value = Integer.parseInt(historyRaw);
                    // Thresholds work like this: 7 gives SHORT, 10 gives MEDIUM and 15 gives LONG.
                    // A non-integer such as "12.5" throws NumberFormatException and leaves the
                    // preset unchanged.
                    setBrainMemoryPreset(value <= 7 ? MemoryWindowPreset.SHORT
                            : value <= 14 ? MemoryWindowPreset.MEDIUM : MemoryWindowPreset.LONG);
                } catch (NumberFormatException ignored) {
                }
            }
            String prompt = firstNonBlank(
                    brain.get("systemPrompt"), previousSuite.get("systemPrompt"));
            if (prompt != null && !prompt.isBlank()) setBrainSystemPrompt(prompt);
            // Each Brain setter above already saved both specs; this final save persists the
            // client fields set through the copy helpers.
            saveClientSpecQuietly();
            // The marker is written last, so a failure anywhere above leaves the v3 import pending
            // for the next launch.
            if (!Files.exists(marker)) Files.writeString(marker, "3\n");
        } catch (Throwable ignored) {
            // Migration is best-effort and must never block config loading.
        }
    }

    /**
     * Minimal TOML reader that skips comment lines and lines without '=', including [section]
     * headers. Keys from every section therefore land in one flat map, and a repeated key keeps
     * its last value. It splits at the first '=', so apiKey = "a=b" becomes apiKey mapped to a=b
     * once the surrounding quotes are stripped; escape sequences are not processed.
     */
    private static Map<String, String> read(Path path) {
        Map<String, String> values = new HashMap<>();
        // A missing path or a directory yields an empty map.
        if (!Files.isRegularFile(path)) return values;
        try {
            for (String raw : Files.readAllLines(path)) {
                String line = raw.trim();
                if (line.startsWith("#") || !line.contains("=")) continue;
                int index = line.indexOf('=');
                String key = line.substring(0, index).trim();
                String value = line.substring(index + 1).trim();
                if (value.startsWith("\"") && value.endsWith("\""))
                    value = value.substring(1, value.length() - 1);
                values.put(key, value);
            }
        } catch (IOException ignored) {
        }
        // An IOException partway through returns the entries read so far.
        return values;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Failures, such as a spec that isn't loaded, are swallowed per field, so one bad entry
     * doesn't stop the others. A blank legacy value never clears a target.
     */
    private static void copyString(Map<String, String> source, String key,
                                   ForgeConfigSpec.ConfigValue<String> target) {
        try {
            String value = source.get(key);
            // A target still at its default counts as unset, so a customised legacy value replaces it.
            if (value != null && !value.isBlank()
                    && (isBlank(target.get()) || target.get().equals(target.getDefault()))) target.set(value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Boolean.parseBoolean reads any text other than "true", in any letter case, as false, so a
     * present but malformed value sets the target to false.
     */
    private static void copyBoolean(Map<String, String> source, String key,
                                    ForgeConfigSpec.BooleanValue target) {
        try {
            if (source.containsKey(key)) target.set(Boolean.parseBoolean(source.get(key)));
        } catch (Throwable ignored) {
        }
    }

    /**
     * A value that isn't a number throws inside the guard and leaves the target untouched.
     */
    private static void copyDouble(Map<String, String> source, String key,
                                   ForgeConfigSpec.DoubleValue target) {
        try {
            if (source.containsKey(key)) target.set(Double.parseDouble(source.get(key)));
        } catch (Throwable ignored) {
        }
    }

    private static void copyInt(Map<String, String> source, String key,
                                ForgeConfigSpec.IntValue target) {
        try {
            if (source.containsKey(key)) target.set(Integer.parseInt(source.get(key)));
        } catch (Throwable ignored) {
        }
    }

    /**
     * The trimmed value is upper-cased before Enum.valueOf, so " fish " matches FISH. A name with
     * no matching constant throws IllegalArgumentException, which is swallowed.
     */
    private static <E extends Enum<E>> void copyEnum(Map<String, String> source, String key,
                                                     Class<E> type,
                                                     ForgeConfigSpec.EnumValue<E> target) {
        try {
            String value = source.get(key);
            if (value != null && !value.isBlank())
                target.set(Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)));
        } catch (Throwable ignored) {
        }
    }

    // ---- native Verity bridge ----

    /**
     * Mirrors the Brain settings (key, model, thinking, provider) into Verity's
     * native config.
     */
    public static void syncNativeBrainSettings() {
        try {
            // With the Brain disabled, the native settings keep whatever the user set there.
            if (!brainEnabled()) {
                SuiteDiagnostics.info("config", "config.sync.disabled",
                        "Brain override disabled; native Verity settings left untouched");
                return;
            }
            SuiteDiagnostics.info("config", "config.sync.start",
                    SuiteDiagnostics.configSummary());

            // The key is reconciled in both directions. A blank suite key with a non-blank native
            // key imports the native key into both suite sections. A non-blank suite key that
            // differs overwrites the native one. Two blank keys change nothing.
            String suiteKey = brainGeminiApiKey();
            String nativeKey = VerityConfig.API_KEY.get();
            if (isBlank(suiteKey) && !isBlank(nativeKey)) {
                setBrainGeminiApiKey(nativeKey);
                suiteKey = nativeKey;
                SuiteDiagnostics.info("config", "config.sync.key_imported",
                        "native key fingerprint="
                                + SuiteDiagnostics.keyState(nativeKey));
            } else if (!isBlank(suiteKey) && !suiteKey.equals(nativeKey)) {
                VerityConfig.API_KEY.set(suiteKey.trim());
                SuiteDiagnostics.info("config", "config.sync.key_applied",
                        "Suite key fingerprint="
                                + SuiteDiagnostics.keyState(suiteKey));
            }

            // The model string comes from the preset's model(), so after a sync the native model
            // always follows the preset. It is written only on a mismatch.
            String desiredModel = brainModel();
            if (!desiredModel.equals(VerityConfig.AI_MODEL.get()))
                VerityConfig.AI_MODEL.set(desiredModel);

            GeminiThinkingPreset thinking = brainThinkingPreset();
            // The native config has only an on/off flag, so LOW and HIGH both enable it and only
            // NONE disables it. A null native value compares as off.
            boolean desiredThinking = thinking != GeminiThinkingPreset.NONE;
            if (Boolean.TRUE.equals(VerityConfig.AI_THINK.get()) != desiredThinking)
                VerityConfig.AI_THINK.set(desiredThinking);

            // Whenever the Brain is enabled, the native provider is pinned to GEMINI.
            if (VerityConfig.AI_PROVIDER.get() != AiProvider.GEMINI)
                VerityConfig.AI_PROVIDER.set(AiProvider.GEMINI);
            SuiteDiagnostics.info("config", "config.sync.complete",
                    SuiteDiagnostics.configSummary());
        } catch (Throwable error) {
            // A native config read before it is loaded is logged as a deferral warning; any other
            // error is logged as a failure.
            if (isConfigNotLoaded(error)) {
                SuiteDiagnostics.warn("config", "config.sync.deferred",
                        "Verity config is not loaded yet; retrying from the config/login hooks");
            } else {
                SuiteDiagnostics.failure("config", "config.sync.failure", error,
                        "Native config synchronization aborted");
            }
        }
    }

    /**
     * Walks the whole cause chain, so a wrapped load-order exception still matches. It compares
     * two message fragments case-insensitively and skips causes that have no message.
     */
    private static boolean isConfigNotLoaded(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message == null) continue;
            String normalized = message.toLowerCase(Locale.ROOT);
            if (normalized.contains("cannot get config value before config is loaded")
                    || normalized.contains("without assigned config object present")) {
                return true;
            }
        }
        return false;
    }


    /**
     * A readable server value wins even when it is false. If neither spec can be read, the Brain
     * counts as enabled.
     */
    public static boolean brainEnabled() {
        Boolean server = serverValue(BRAIN_ENABLED);
        if (server != null) return server;
        try {
            return Boolean.TRUE.equals(LOCAL_BRAIN_ENABLED.get());
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Same lookup order as brainEnabled, falling back to FAST, the spec default, when the value is
     * null or unreadable.
     */
    public static GeminiModelPreset brainModelPreset() {
        GeminiModelPreset server = serverValue(BRAIN_MODEL_PRESET);
        if (server != null) return server;
        try {
            GeminiModelPreset value = LOCAL_BRAIN_MODEL_PRESET.get();
            return value == null ? GeminiModelPreset.FAST : value;
        } catch (Throwable ignored) {
            return GeminiModelPreset.FAST;
        }
    }

    /**
     * Resolves through the preset, so callers receive the model identifier string rather than the
     * enum.
     */
    public static String brainModel() {
        return brainModelPreset().model();
    }

    /**
     * Server first, then the local mirror, falling back to NONE.
     */
    public static GeminiThinkingPreset brainThinkingPreset() {
        GeminiThinkingPreset server = serverValue(BRAIN_THINKING_PRESET);
        if (server != null) return server;
        try {
            GeminiThinkingPreset value = LOCAL_BRAIN_THINKING_PRESET.get();
            return value == null ? GeminiThinkingPreset.NONE : value;
        } catch (Throwable ignored) {
            return GeminiThinkingPreset.NONE;
        }
    }

    /**
     * The window length is not stored; it is derived from the memory preset's messages() count.
     */
    public static int brainWindowLength() {
        return brainMemoryPreset().messages();
    }

    /**
     * Server first, then the local mirror, falling back to MEDIUM.
     */
    public static MemoryWindowPreset brainMemoryPreset() {
        MemoryWindowPreset server = serverValue(BRAIN_MEMORY_PRESET);
        if (server != null) return server;
        try {
            MemoryWindowPreset value = LOCAL_BRAIN_MEMORY_PRESET.get();
            return value == null ? MemoryWindowPreset.MEDIUM : value;
        } catch (Throwable ignored) {
            return MemoryWindowPreset.MEDIUM;
        }
    }

    /**
     * Unlike the enum getters, a blank server prompt falls through to the local one, and a blank
     * local prompt becomes the default template.
     */
    public static String brainSystemPrompt() {
        String server = serverValue(BRAIN_SYSTEM_PROMPT);
        if (server != null && !server.isBlank()) return server;
        try {
            String value = LOCAL_BRAIN_SYSTEM_PROMPT.get();
            return value == null || value.isBlank()
                    ? BrainPromptDefaults.nativeTemplate() : value;
        } catch (Throwable ignored) {
            return BrainPromptDefaults.nativeTemplate();
        }
    }

    /**
     * A blank server key also falls through to the local mirror. The result is trimmed and never
     * null, and it is empty when neither spec can be read.
     */
    public static String brainGeminiApiKey() {
        String server = serverValue(BRAIN_GEMINI_API_KEY);
        if (server != null && !server.isBlank()) return server.trim();
        try {
            String local = LOCAL_BRAIN_GEMINI_API_KEY.get();
            return local == null ? "" : local.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Every Brain setter follows this pattern. It normalises null, then writes the local mirror
     * and the server section, each in its own guard so an unloaded spec doesn't block the other,
     * then saves both specs.
     */
    public static void setBrainGeminiApiKey(String value) {
        String safe = value == null ? "" : value.trim();
        try { LOCAL_BRAIN_GEMINI_API_KEY.set(safe); } catch (Throwable ignored) {}
        try { BRAIN_GEMINI_API_KEY.set(safe); } catch (Throwable ignored) {}
        saveAllSpecsQuietly();
    }

    /**
     * Writes both copies and saves, like the other Brain setters.
     */
    public static void setBrainEnabled(boolean value) {
        try { LOCAL_BRAIN_ENABLED.set(value); } catch (Throwable ignored) {}
        try { BRAIN_ENABLED.set(value); } catch (Throwable ignored) {}
        saveAllSpecsQuietly();
    }

    /**
     * Null becomes FAST before both copies are written.
     */
    public static void setBrainModelPreset(GeminiModelPreset value) {
        GeminiModelPreset safe = value == null ? GeminiModelPreset.FAST : value;
        try { LOCAL_BRAIN_MODEL_PRESET.set(safe); } catch (Throwable ignored) {}
        try { BRAIN_MODEL_PRESET.set(safe); } catch (Throwable ignored) {}
        saveAllSpecsQuietly();
    }

    /**
     * Null becomes NONE before both copies are written.
     */
    public static void setBrainThinkingPreset(GeminiThinkingPreset value) {
        GeminiThinkingPreset safe = value == null ? GeminiThinkingPreset.NONE : value;
        try { LOCAL_BRAIN_THINKING_PRESET.set(safe); } catch (Throwable ignored) {}
        try { BRAIN_THINKING_PRESET.set(safe); } catch (Throwable ignored) {}
        saveAllSpecsQuietly();
    }

    /**
     * Null becomes MEDIUM before both copies are written.
     */
    public static void setBrainMemoryPreset(MemoryWindowPreset value) {
        MemoryWindowPreset safe = value == null ? MemoryWindowPreset.MEDIUM : value;
        try { LOCAL_BRAIN_MEMORY_PRESET.set(safe); } catch (Throwable ignored) {}
        try { BRAIN_MEMORY_PRESET.set(safe); } catch (Throwable ignored) {}
        saveAllSpecsQuietly();
    }

    /**
     * A null or blank prompt is stored as the default template, so neither copy is ever left blank
     * by this setter.
     */
    public static void setBrainSystemPrompt(String value) {
        String safe = value == null || value.isBlank()
                ? BrainPromptDefaults.nativeTemplate() : value;
        try { LOCAL_BRAIN_SYSTEM_PROMPT.set(safe); } catch (Throwable ignored) {}
        try { BRAIN_SYSTEM_PROMPT.set(safe); } catch (Throwable ignored) {}
        saveAllSpecsQuietly();
    }

    /** Copies the installation-local Brain mirror into the server-owned Brain section. */
    public static void syncLocalBrainToIntegratedServer() {
        // Copies the values as they are, without normalising or saving. Each field has its own
        // guard, so a failure on one skips only that field.
        try { BRAIN_ENABLED.set(LOCAL_BRAIN_ENABLED.get()); } catch (Throwable ignored) {}
        try { BRAIN_GEMINI_API_KEY.set(LOCAL_BRAIN_GEMINI_API_KEY.get()); } catch (Throwable ignored) {}
        try { BRAIN_MODEL_PRESET.set(LOCAL_BRAIN_MODEL_PRESET.get()); } catch (Throwable ignored) {}
        try { BRAIN_THINKING_PRESET.set(LOCAL_BRAIN_THINKING_PRESET.get()); } catch (Throwable ignored) {}
        try { BRAIN_MEMORY_PRESET.set(LOCAL_BRAIN_MEMORY_PRESET.get()); } catch (Throwable ignored) {}
        try { BRAIN_SYSTEM_PROMPT.set(LOCAL_BRAIN_SYSTEM_PROMPT.get()); } catch (Throwable ignored) {}
    }

    private static <T> T serverValue(final ForgeConfigSpec.ConfigValue<T> value) {
        try {
            // Server-owned values throw until the server config is loaded; callers then
            // fall back to the client-local mirror.
            return value.get();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Appends the suite Brain prompt once, leaving prompts that already contain it unchanged. */
    public static String appendBrainSystemPrompt(String prompt) {
        // For example, prompt "X" becomes "X", a blank line, the suite heading line, then the
        // trimmed custom prompt. A null prompt gets the heading appended to an empty base.
        String custom = brainSystemPrompt();
        if (custom == null || custom.isBlank()) return prompt;
        String base = prompt == null ? "" : prompt;
        // The heading check makes repeated calls return the prompt unchanged, even if the custom
        // prompt has since been edited.
        if (base.contains("Smiley's Verity Suite Brain prompt")) return base;
        return base + "\n\nSmiley's Verity Suite Brain prompt (user editable):\n"
                + custom.trim();
    }

    /**
     * Substitutes {name} placeholders in the resolved prompt: with values {player=P1}, "Hi
     * {player}" becomes "Hi P1". Unknown placeholders stay as written, and a null value becomes
     * empty. Entries are applied in map iteration order, so a replacement that itself contains a
     * placeholder may or may not be expanded.
     */
    public static String renderBrainPrompt(Map<String, String> values) {
        String out = brainSystemPrompt();
        if (values == null) return out;
        for (Map.Entry<String, String> entry : values.entrySet())
            out = out.replace("{" + entry.getKey() + "}",
                    entry.getValue() == null ? "" : entry.getValue());
        return out;
    }


    /**
     * Saves the server spec, then the client spec, and only then pushes the Brain settings into
     * the native config.
     */
    public static void saveServerSpec() {
        try { SERVER_SPEC.save(); } catch (Throwable ignored) {}
        saveClientSpecQuietly();
        // Push the saved Brain settings into Verity's native config.
        syncNativeBrainSettings();
    }

    public static void saveClientSpec() { saveClientSpecQuietly(); }

    /**
     * Used by every Brain setter. The client spec is saved before the server spec, and each save
     * is guarded independently.
     */
    private static void saveAllSpecsQuietly() {
        saveClientSpecQuietly();
        try { SERVER_SPEC.save(); } catch (Throwable ignored) {}
    }

    private static void saveClientSpecQuietly() {
        try { CLIENT_SPEC.save(); } catch (Throwable ignored) {}
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed: firstNonBlank(null, "  ", "
     * x ") gives "x". When all are blank it returns null, which the migration treats as no legacy
     * value.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) if (value != null && !value.isBlank()) return value.trim();
        return null;
    }
}
