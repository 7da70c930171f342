/*
 * Produces recolored copies of textures. resolve looks up a base id and hue in CACHE. On a miss,
 * build reads the source pixels and sets every saturated pixel's hue to the requested value,
 * keeping saturation, brightness and alpha. It then registers the result as a DynamicTexture under
 * a generated id. TEXTURES keeps those textures so clear can close them, and a failed build leaves
 * callers with the original texture.
 */
package com.lanrafen.verityvisuals.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.lanrafen.verityvisuals.VerityVisualsMod;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/** Client-side HSB hue shift of textures, cached per texture and hue. */
public final class HueTextureCache {
    private static final Map<String, ResourceLocation> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, DynamicTexture> TEXTURES = new ConcurrentHashMap<>();

    private HueTextureCache() {
    }

    public static ResourceLocation resolve(ResourceLocation base, int hueDegrees) {
        // A null base, hue 0 and negative hues all return base unchanged.
        if (base == null || hueDegrees <= 0) {
            return base;
        }
        int hue = Math.floorMod(hueDegrees, 360);
        // Keeps 360 apart from 0: 370 maps to 10, 360 stays 360, and 720 becomes 0.
        if (hue == 0 && hueDegrees == 360) {
            hue = 360;
        }
        String key = base + "|" + hue;
        ResourceLocation cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        ResourceLocation created = build(base, hue, key);
        if (created == null) {
            return base;
        }
        // If another thread stored an id for this key first, that id is returned, so callers get
        // one id per key.
        ResourceLocation race = CACHE.putIfAbsent(key, created);
        return race != null ? race : created;
    }

    private static ResourceLocation build(ResourceLocation base, int hue, String key) {
        Minecraft mc = Minecraft.m_91087_();
        NativeImage source = null;
        // Marks an image loaded here; pixels taken from an already registered DynamicTexture stay
        // with that texture and are not closed.
        boolean sourceOwned = false;
        try {
            AbstractTexture registered = mc.m_91097_().m_118506_(base);
            if (registered instanceof DynamicTexture dynamic && dynamic.m_117991_() != null) {
                source = dynamic.m_117991_();
            } else {
                var optional = mc.m_91098_().m_213713_(base);
                Resource resource = optional.orElseThrow(() -> new IOException("Missing texture " + base));
                try (InputStream stream = resource.m_215507_()) {
                    source = NativeImage.m_85058_(stream);
                    sourceOwned = true;
                }
            }

            NativeImage image = new NativeImage(source.m_84982_(), source.m_85084_(), true);
            float[] hsb = new float[3];
            for (int y = 0; y < source.m_85084_(); y++) {
                for (int x = 0; x < source.m_84982_(); x++) {
                    // NativeImage pixels are packed as ABGR.
                    int abgr = source.m_84985_(x, y);
                    int a = abgr >>> 24 & 0xFF;
                    int b = abgr >>> 16 & 0xFF;
                    int g = abgr >>> 8 & 0xFF;
                    int r = abgr & 0xFF;
                    Color.RGBtoHSB(r, g, b, hsb);
                    // Only recolor pixels that are saturated enough to have a visible hue.
                    if (hsb[1] >= 0.15F) {
                        int shifted = Color.HSBtoRGB(hue / 360.0F, hsb[1], hsb[2]);
                        r = shifted >>> 16 & 0xFF;
                        g = shifted >>> 8 & 0xFF;
                        b = shifted & 0xFF;
                        // Repacks the new RGB in NativeImage's ABGR order with the original alpha.
                        abgr = a << 24 | b << 16 | g << 8 | r;
                    }
                    image.m_84988_(x, y, abgr);
                }
            }

            // The id depends only on the key's hash, written in base 36.
            String slug = Integer.toUnsignedString(key.hashCode(), 36);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "smileys_verity_suite", "dynamic/hue/" + slug);
            DynamicTexture texture = new DynamicTexture(image);
            mc.m_91097_().m_118495_(id, texture);
            texture.m_117985_();
            TEXTURES.put(id.toString(), texture);
            return id;
        } catch (Throwable exception) {
            VerityVisualsMod.LOGGER.warn("Could not build hue texture for {} (hue={})", base, hue, exception);
            return null;
        } finally {
            if (sourceOwned && source != null) {
                try {
                    source.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public static void clear() {
        // CACHE is emptied first so later resolve calls rebuild instead of returning ids whose
        // textures are being closed.
        CACHE.clear();
        TEXTURES.values().forEach(texture -> {
            try {
                texture.close();
            } catch (Throwable ignored) {
            }
        });
        TEXTURES.clear();
    }
}
