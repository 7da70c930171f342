/*
 * Defines a Forge config spec for the sphere look, face texture zoom, look-follow speed and speech
 * spring, and exposes float getters for them. Each getter prefers the shared Suite config value,
 * then this spec's own value, then a hardcoded default that matches the spec's default.
 */
package com.lanrafen.verityvisuals.config;

import com.lanrafen.veritysuite.config.SuiteConfig;

import net.minecraftforge.common.ForgeConfigSpec;

public final class VisualsConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.DoubleValue MODEL_SIZE;
    public static final ForgeConfigSpec.DoubleValue TEXTURE_SCALE_X;
    public static final ForgeConfigSpec.DoubleValue TEXTURE_SCALE_Y;
    public static final ForgeConfigSpec.DoubleValue LOOK_FOLLOW_SPEED;
    public static final ForgeConfigSpec.DoubleValue STRETCH_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue SPRING_STIFFNESS;

    static {
        // The ranges given here bound what the spec accepts for each key, and the second number in
        // each call is the default.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        ENABLED = builder.comment("Enable Smiley's Better Visuals.").define("enabled", true);
        MODEL_SIZE = builder.comment("Sphere size multiplier.").defineInRange("modelSize", 0.6, 0.1, 3.0);
        TEXTURE_SCALE_X = builder.comment("Face texture zoom X.").defineInRange("textureScaleX", 0.7, 0.1, 3.0);
        TEXTURE_SCALE_Y = builder.comment("Face texture zoom Y.").defineInRange("textureScaleY", 0.4, 0.1, 3.0);
        LOOK_FOLLOW_SPEED = builder.comment("Look follow speed when Verity turns toward a player (0.05–0.5).").defineInRange("lookFollowSpeed", 0.18, 0.05, 0.5);
        STRETCH_MULTIPLIER = builder.comment("Speech stretch strength.").defineInRange("stretchMultiplier", 1.5, 0.0, 5.0);
        SPRING_STIFFNESS = builder.comment("Speech spring stiffness.").defineInRange("springStiffness", 0.4, 0.01, 2.0);
        SPEC = builder.build();
    }

    /**
     * The Suite toggle decides whenever it can be read, so a null there gives false rather than a
     * fallback. The local ENABLED key is consulted only if reading the Suite value throws, and if
     * both throw the result is true.
     */
    public static boolean active() {
        try { return Boolean.TRUE.equals(SuiteConfig.VISUALS_ENABLED.get()); }
        catch (Throwable ignored) { try { return Boolean.TRUE.equals(ENABLED.get()); } catch (Throwable ignoredAgain) { return true; } }
    }
    /**
     * The literal fallbacks repeat the defaults defined above, so a failed read behaves like an
     * unset key.
     */
    public static float modelSize() { return suiteDouble(SuiteConfig.VISUALS_MODEL_SIZE, MODEL_SIZE, 0.6D); }
    public static float textureScaleX() { return suiteDouble(SuiteConfig.VISUALS_TEXTURE_SCALE_X, TEXTURE_SCALE_X, 0.7D); }
    public static float textureScaleY() { return suiteDouble(SuiteConfig.VISUALS_TEXTURE_SCALE_Y, TEXTURE_SCALE_Y, 0.4D); }
    public static float lookFollowSpeed() { return suiteDouble(SuiteConfig.VISUALS_LOOK_SPEED, LOOK_FOLLOW_SPEED, 0.18D); }
    public static float stretchMultiplier() { return suiteDouble(SuiteConfig.VISUALS_STRETCH, STRETCH_MULTIPLIER, 1.5D); }
    public static float springStiffness() { return suiteDouble(SuiteConfig.VISUALS_SPRING_STIFFNESS, SPRING_STIFFNESS, 0.4D); }

    /**
     * A source is skipped when reading it throws or when it yields null, NaN or an infinite value.
     * For example, if the Suite value throws and the local value is 0.6, the result is 0.6f. The
     * double is narrowed to float only when it is returned.
     */
    private static float suiteDouble(ForgeConfigSpec.DoubleValue suiteValue, ForgeConfigSpec.DoubleValue legacyValue, double fallback) {
        try {
            Double value = suiteValue.get();
            if (value != null && Double.isFinite(value)) return value.floatValue();
        } catch (Throwable ignored) {}
        try {
            Double value = legacyValue.get();
            if (value != null && Double.isFinite(value)) return value.floatValue();
        } catch (Throwable ignored) {}
        return (float) fallback;
    }

    private VisualsConfig() {}
}
