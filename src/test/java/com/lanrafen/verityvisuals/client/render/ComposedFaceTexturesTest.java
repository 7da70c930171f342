/*
 * Checks ComposedFaceTextures.compose, which lays a face over a base image. The face is scaled to
 * twice its size, centred, and alpha-blended pixel by pixel onto a new image. It is clipped where
 * it overflows, and the base is left as it was.
 */
package com.lanrafen.verityvisuals.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.platform.NativeImage;

class ComposedFaceTexturesTest {
    /**
     * Colours are written with alpha in the top byte and red in the low byte, the order the filled
     * helper's abgr parameter names.
     */
    private static final int BLUE = 0xFFFF0000;
    private static final int RED = 0xFF0000FF;
    private static final int WHITE = 0xFFFFFFFF;

    @Test
    void hostFaceIsDoubledCenteredAndBlendedOverACopyOfTheBase() {
        // An 8×8 base and a 2×2 face doubled to 4×4 give an offset of (8 - 4) / 2 = 2. Face pixel
        // (0, 0) covers (2..3, 2..3), (1, 0) covers x 4..5 and y 2..3, (0, 1) covers x 2..3 and y
        // 4..5, and (1, 1) covers (4..5, 4..5).
        NativeImage base = filled(8, 8, BLUE);
        NativeImage face = new NativeImage(2, 2, true);
        face.m_84988_(0, 0, RED);
        face.m_84988_(1, 0, 0x00FFFFFF);
        face.m_84988_(0, 1, 0x8000FF00);
        face.m_84988_(1, 1, WHITE);

        NativeImage out = ComposedFaceTextures.compose(base, face);

        assertEquals(BLUE, out.m_84985_(1, 1));
        assertEquals(RED, out.m_84985_(2, 2));
        assertEquals(RED, out.m_84985_(3, 3));
        assertEquals(BLUE, out.m_84985_(4, 3), "a transparent pixel leaves the base");
        assertEquals(WHITE, out.m_84985_(5, 5));
        // Half green over opaque blue.
        assertEquals(0xFF7E8000, out.m_84985_(2, 4));
        assertEquals(BLUE, out.m_84985_(6, 6));
        assertEquals(BLUE, base.m_84985_(2, 2), "the base itself is untouched");
    }

    @Test
    void aDoubledFaceLargerThanTheBaseIsClippedAroundItsCenter() {
        // Each pixel's value is its index y × 4 + x. Doubled to 8×8 on a 4×4 base, the face is
        // offset by (4 - 8) / 2 = -2. Output (0, 0) therefore reads face pixel (1, 1) = 5, and
        // output (3, 3) reads face pixel (2, 2) = 10.
        NativeImage face = new NativeImage(4, 4, true);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) face.m_84988_(x, y, 0xFF000000 | (y * 4 + x));
        }

        NativeImage out = ComposedFaceTextures.compose(filled(4, 4, BLUE), face);

        assertEquals(0xFF000000 | 5, out.m_84985_(0, 0));
        assertEquals(0xFF000000 | 10, out.m_84985_(3, 3));
    }

    private static NativeImage filled(int width, int height, int abgr) {
        NativeImage image = new NativeImage(width, height, true);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.m_84988_(x, y, abgr);
        }
        return image;
    }
}
