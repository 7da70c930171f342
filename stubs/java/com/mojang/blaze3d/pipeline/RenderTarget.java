// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package com.mojang.blaze3d.pipeline;

import java.util.Arrays;

/** A frame's colour buffer in memory: pixels packed ABGR, bottom row first as GL keeps them. */
public class RenderTarget {
    private static final int SKY = 0xFFEBCE87;
    private static final int GROUND = 0xFF3A9B5D;
    private static final int HOTBAR = 0xFF8B8B8B;
    private static RenderTarget boundForRead;

    public int f_83915_;
    public int f_83916_;
    private final int[] pixels;

    public RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
        this.pixels = new int[width * height];
    }

    /** Binds the colour buffer as the texture that a NativeImage download reads. */
    public void m_83956_() {
        // Minecraft binds the colour texture in GL; this stub only records the target that
        // NativeImage copies.
        boundForRead = this;
    }

    public void m_83963_() {
        boundForRead = null;
    }

    public static int[] boundPixels() {
        return boundForRead == null ? null : boundForRead.pixels;
    }

    /**
     * Draws the stand-in's view of the world, sky over ground, and unless the GUI is hidden the
     * hotbar (182x22 at a GUI scale of 2) at the bottom centre.
     */
    public void drawFrame(boolean hideGui) {
        int horizon = f_83916_ / 2;
        Arrays.fill(pixels, 0, horizon * f_83915_, GROUND);
        Arrays.fill(pixels, horizon * f_83915_, pixels.length, SKY);
        if (!hideGui) {
            for (int y = 0; y < 44; y++) Arrays.fill(pixels, y * f_83915_ + f_83915_ / 2 - 182, y * f_83915_ + f_83915_ / 2 + 182, HOTBAR);
        }
    }
}
