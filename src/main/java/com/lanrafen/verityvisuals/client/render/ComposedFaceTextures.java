package com.lanrafen.verityvisuals.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.lanrafen.verityvisuals.VerityVisualsMod;
import com.lanrafen.verityvisuals.render.HelperFaces;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import varmite.verity.environment.items.VerityVariants;

/**
 * Runtime face-texture assembly: the helper "noface" base (helper face 0) with
 * the Verity JE face texture upscaled 2x and centered on top of it.
 *
 * Caches a NativeImage-backed DynamicTexture per composed variant, built and
 * uploaded lazily on first request. Failures are logged and the variant is not
 * retried for one second, returning the noface base in the meantime, so a
 * broken texture doesn't recompose every frame.
 */
public final class ComposedFaceTextures {

    public static final Set<String> COMPOSED_VARIANTS =
            Set.of("happy_sleep", "neutral_talking",
                    "smiling_evil", "hurt");

    private static final Map<String, ResourceLocation> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, DynamicTexture> HELD_TEXTURES = new ConcurrentHashMap<>();
    private static final Map<String, Long> RETRY_AFTER_NANOS = new ConcurrentHashMap<>();
    private static final long RETRY_DELAY_NANOS = 1_000_000_000L;

    private ComposedFaceTextures() {}

    public static boolean isComposedVariant(String jeVariant) {
        return jeVariant != null && COMPOSED_VARIANTS.contains(jeVariant);
    }

    public static ResourceLocation forIndex(int index) {
        String variant = switch (index) {
            case 5  -> "happy_sleep";
            case 10 -> "neutral_talking";
            case 14 -> "smiling_evil";
            case 15 -> "hurt";
            default -> null;
        };
        return variant == null ? null : get(variant);
    }

    /** Return a composed DynamicTexture for {@code jeVariant}, building/uploading lazily. */
    public static ResourceLocation get(String jeVariant) {
        // A null variant becomes the empty key, and case or surrounding spaces don't split the
        // cache, so "Hurt " and "hurt" share one texture and one retry timer.
        String key = jeVariant == null ? "" : jeVariant.toLowerCase(Locale.ROOT).trim();
        ResourceLocation cached = CACHE.get(key);
        if (cached != null) return cached;

        long retryAfter = RETRY_AFTER_NANOS.getOrDefault(key, 0L);
        // Inside the one-second backoff after a failed build, the noface base is served without
        // touching resources, so a broken variant is not rebuilt every frame.
        if (retryAfter > System.nanoTime()) {
            return HelperFaces.byIndex(0);
        }

        ResourceLocation built = buildAndRegister(key);
        if (built != null) {
            RETRY_AFTER_NANOS.remove(key);
            // Two callers can both build the same variant; putIfAbsent keeps the first location
            // registered, and every caller returns that one.
            ResourceLocation prior = CACHE.putIfAbsent(key, built);
            return prior != null ? prior : built;
        }

        // A failed build only schedules a retry one second out; later calls keep returning the
        // noface base until that time passes.
        RETRY_AFTER_NANOS.put(key, System.nanoTime() + RETRY_DELAY_NANOS);
        return HelperFaces.byIndex(0);
    }

    public static void clearCache() {
        CACHE.clear();
        RETRY_AFTER_NANOS.clear();
        // Any exception from close is swallowed, so one bad texture can't stop the others from
        // being released or the maps from being cleared.
        HELD_TEXTURES.values().forEach(d -> {
            try { d.close(); } catch (Throwable ignored) {}
        });
        HELD_TEXTURES.clear();
    }

    private static ResourceLocation buildAndRegister(String jeVariant) {
        Minecraft mc = Minecraft.m_91087_();
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(
                "smileys_verity_suite", "dynamic/composed/" + jeVariant);
        try {
            NativeImage composed;
            // Both source images are closed when the block ends, even if compose throws; compose
            // copies what it needs into a new image.
            try (NativeImage noface = loadImage(HelperFaces.byIndex(0));
                 NativeImage jeFace = loadImage(VerityVariants.entityTexture(jeVariant))) {
                composed = compose(noface, jeFace);
            }

            DynamicTexture dynamic = new DynamicTexture(composed);
            // The DynamicTexture owns `composed` from here on; do NOT close it here.
            mc.m_91097_().m_118495_(rl, dynamic);
            // The texture is uploaded here, then held so clearCache can close it later.
            dynamic.m_117985_();
            HELD_TEXTURES.put(jeVariant, dynamic);
            return rl;
        } catch (IOException | RuntimeException ex) {
            VerityVisualsMod.LOGGER.warn("Failed to compose face texture for '{}'", jeVariant, ex);
            return null;
        }
    }

    /**
     * Produce a composed NativeImage: a copy of the backbone with the JE face
     * scaled up 2x (nearest-neighbor), centered on the backbone and
     * alpha-blended on top.
     */
    static NativeImage compose(NativeImage backboneTemplate, NativeImage jeFace) {
        int bw = backboneTemplate.m_84982_();
        int bh = backboneTemplate.m_85084_();

        NativeImage out = new NativeImage(bw, bh, true);
        out.m_85054_(backboneTemplate);

        // JE face is upscaled 2x and centered on the backbone.
        int scaledW = jeFace.m_84982_() * 2;
        int scaledH = jeFace.m_85084_() * 2;
        // Centering can give negative offsets when the doubled face is larger than the base, and
        // the blit clips those pixels. For example, a 64-wide base with a 32-wide face gives
        // scaledW 64 and destX 0.
        int destX = (bw - scaledW) / 2;
        int destY = (bh - scaledH) / 2;
        blitScaledAlpha(out, jeFace, destX, destY, scaledW, scaledH);
        return out;
    }

    /**
     * Nearest-neighbor stretch {@code src} into a {@code dstW x dstH} rect at
     * ({@code dstX}, {@code dstY}) in {@code dst}, skipping pixels that fall
     * outside {@code dst} and pixels whose source alpha is 0. Respects the
     * source's alpha rather than hard-replacing the destination.
     */
    private static void blitScaledAlpha(NativeImage dst, NativeImage src,
                                        int dstX, int dstY, int dstW, int dstH) {
        int sw = src.m_84982_();
        int sh = src.m_85084_();
        if (sw <= 0 || sh <= 0 || dstW <= 0 || dstH <= 0) return;
        int dstWidth = dst.m_84982_();
        int dstHeight = dst.m_85084_();

        for (int y = 0; y < dstH; y++) {
            int dy = dstY + y;
            if (dy < 0 || dy >= dstHeight) continue;
            // Sampling at the pixel center maps each source pixel to exactly two destination
            // pixels at 2x. For example, with dstH 16 and sh 8, y=3 gives vy 0.21875 and sy 1.
            float vy = (y + 0.5f) / dstH;
            // Clamping stops float rounding at the far edge from reading row sh.
            int sy = Math.min((int) (vy * sh), sh - 1);
            for (int x = 0; x < dstW; x++) {
                int dx = dstX + x;
                if (dx < 0 || dx >= dstWidth) continue;
                float ux = (x + 0.5f) / dstW;
                int sx = Math.min((int) (ux * sw), sw - 1);

                int srcPx = src.m_84985_(sx, sy);
                int sAlpha = (srcPx >>> 24) & 0xFF;
                if (sAlpha == 0) continue;
                // A fully opaque source pixel replaces the destination directly, so the blend and
                // its float rounding are skipped.
                if (sAlpha == 0xFF) {
                    dst.m_84988_(dx, dy, srcPx);
                    continue;
                }
                int dstPx = dst.m_84985_(dx, dy);
                dst.m_84988_(dx, dy, blendOver(dstPx, srcPx));
            }
        }
    }

    /** Standard "over" blend of a source pixel on top of a dest pixel (ABGR packed, as in NativeImage). */
    private static int blendOver(int dstAbgr, int srcAbgr) {
        int srcA = (srcAbgr >>> 24) & 0xFF;
        int dstA = (dstAbgr >>> 24) & 0xFF;
        if (srcA == 0) return dstAbgr;
        float sa = srcA / 255f;
        float da = dstA / 255f;
        // Porter-Duff "over" alpha. For example, sa 0.5 over da 1.0 gives outA 1.0.
        float outA = sa + da * (1f - sa);
        if (outA <= 0f) return 0;

        int sBlue  = (srcAbgr >> 16) & 0xFF;
        int sGreen = (srcAbgr >> 8)  & 0xFF;
        int sRed   = srcAbgr & 0xFF;
        int dBlue  = (dstAbgr >> 16) & 0xFF;
        int dGreen = (dstAbgr >> 8)  & 0xFF;
        int dRed   = dstAbgr & 0xFF;

        // Each channel is weighted by its alpha and divided by outA, so the result is straight
        // (non-premultiplied) color, as NativeImage stores it.
        int outBlue  = (int) ((sBlue  * sa + dBlue  * da * (1f - sa)) / outA);
        int outGreen = (int) ((sGreen * sa + dGreen * da * (1f - sa)) / outA);
        int outRed   = (int) ((sRed   * sa + dRed   * da * (1f - sa)) / outA);
        int outAByte = (int) (outA * 255f);
        return (outAByte << 24) | (outBlue << 16) | (outGreen << 8) | outRed;
    }

    private static NativeImage loadImage(ResourceLocation location) throws IOException {
        Minecraft mc = Minecraft.m_91087_();
        // A missing resource becomes an IOException, so buildAndRegister handles it like a read
        // failure.
        Resource resource = mc.m_91098_().m_213713_(location)
                .orElseThrow(() -> new IOException("Missing texture: " + location));
        try (InputStream input = resource.m_215507_()) {
            return NativeImage.m_85058_(input);
        }
    }
}
