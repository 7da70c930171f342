// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Pixels kept in a plain int array, packed ABGR (red in the low byte). */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored in this stub, as the Java array starts zeroed either way; Minecraft
     * chooses between calloc and malloc for its native memory.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage read = ImageIO.read(stream);
        if (read == null) {
            throw new IOException("Not a readable image");
        }
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = read.getRGB(x, y);
                // Swaps red and blue: ARGB to ABGR.
                image.m_84988_(x, y, argb & 0xFF00FF00 | (argb >>> 16 & 0xFF) | (argb & 0xFF) << 16);
            }
        }
        return image;
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    public int m_84985_(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void m_84988_(int x, int y, int abgr) {
        pixels()[index(x, y)] = abgr;
    }

    public void m_85054_(NativeImage other) {
        if (other.width != width || other.height != height) {
            throw new IllegalArgumentException("Image sizes differ");
        }
        System.arraycopy(other.pixels(), 0, pixels(), 0, pixels.length);
    }

    /** Reads the bound render target's pixels (blank when none is bound); opaque sets every alpha. */
    public void m_85045_(int level, boolean opaque) {
        // Copies from whichever RenderTarget last bound itself and ignores level, where Minecraft
        // reads that mipmap level of the bound GL texture.
        int[] bound = com.mojang.blaze3d.pipeline.RenderTarget.boundPixels();
        if (bound != null) System.arraycopy(bound, 0, pixels(), 0, Math.min(bound.length, pixels.length));
        if (opaque) {
            int[] data = pixels();
            for (int i = 0; i < data.length; i++) {
                data[i] |= 0xFF000000;
            }
        }
    }

    public void m_85122_() {
        int[] data = pixels();
        int[] row = new int[width];
        for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
            System.arraycopy(data, top * width, row, 0, width);
            System.arraycopy(data, bottom * width, data, top * width, width);
            System.arraycopy(row, 0, data, bottom * width, width);
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated");
        }
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        return y * width + x;
    }
}
