/*
 * Holds fixed tuning constants: speech spring damping and volume factors, a silence delay in
 * milliseconds, a ground offset, and five groups of translate, rotate and scale values. Each group
 * shares one name prefix.
 */
package com.lanrafen.verityvisuals.config;

/**
 * Fixed default values for Smiley's Better Visuals.
 */
public final class VisualsDefaults {
    /**
     * Shared motion and speech constants; only the pitch limit and offsets carry a unit in their
     * values' use elsewhere.
     */
    public static final double MAX_PITCH_ANGLE = 45.0D;
    public static final double SPRING_DAMPING = 0.6D;
    public static final double VOLUME_CONSERVATION = 0.5D;
    public static final double TALKING_AMPLITUDE = 0.55D;
    /**
     * The silence delay is an int count of milliseconds, unlike the double constants around it.
     */
    public static final int SPEECH_SILENCE_FACE_MS = 300;
    public static final double GROUND_OFFSET_Y = 0.125D;

    /**
     * Each prefix group below lists translate X/Y/Z, rotate X/Y/Z and scale in that order, and
     * every group's scale is 1.0.
     */
    public static final double FP_TRANSLATE_X = -0.1D;
    public static final double FP_TRANSLATE_Y = 0.0D;
    public static final double FP_TRANSLATE_Z = 0.0D;
    public static final double FP_ROTATE_X = 20.0D;
    public static final double FP_ROTATE_Y = -118.0D;
    public static final double FP_ROTATE_Z = 5.0D;
    public static final double FP_SCALE = 1.0D;

    public static final double FPL_TRANSLATE_X = 0.0D;
    public static final double FPL_TRANSLATE_Y = 0.0D;
    public static final double FPL_TRANSLATE_Z = 0.1D;
    public static final double FPL_ROTATE_X = -5.0D;
    public static final double FPL_ROTATE_Y = -156.0D;
    public static final double FPL_ROTATE_Z = -15.0D;
    public static final double FPL_SCALE = 1.0D;

    public static final double TP_TRANSLATE_X = -0.1D;
    public static final double TP_TRANSLATE_Y = -0.1D;
    public static final double TP_TRANSLATE_Z = -0.1D;
    public static final double TP_ROTATE_X = -8.0D;
    public static final double TP_ROTATE_Y = -90.0D;
    public static final double TP_ROTATE_Z = 0.0D;
    public static final double TP_SCALE = 1.0D;

    /**
     * This group matches the TP group except that translate X is +0.1 instead of -0.1.
     */
    public static final double TPL_TRANSLATE_X = 0.1D;
    public static final double TPL_TRANSLATE_Y = -0.1D;
    public static final double TPL_TRANSLATE_Z = -0.1D;
    public static final double TPL_ROTATE_X = -8.0D;
    public static final double TPL_ROTATE_Y = -90.0D;
    public static final double TPL_ROTATE_Z = 0.0D;
    public static final double TPL_SCALE = 1.0D;

    /**
     * This group is the only one with a positive Z translate of 0.5 and a Y rotation of 180.
     */
    public static final double GUI_TRANSLATE_X = 0.0D;
    public static final double GUI_TRANSLATE_Y = -0.25D;
    public static final double GUI_TRANSLATE_Z = 0.5D;
    public static final double GUI_ROTATE_X = 0.0D;
    public static final double GUI_ROTATE_Y = 180.0D;
    public static final double GUI_ROTATE_Z = 0.0D;
    public static final double GUI_SCALE = 1.0D;

    private VisualsDefaults() {}
}
