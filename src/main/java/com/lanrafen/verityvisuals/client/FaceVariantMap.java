/*
 * Turns a variant id into a face index or a texture, using a preview override, a mutable runtime
 * table and fixed defaults. normalize lowercases the id and strips any path and .png suffix, so
 * ids taken from texture paths and from stacks become the same keys. resolveTexture checks, in
 * order, the preview face, composed variants and the runtime table, and falls back to the
 * variant's own texture when the table has no entry. Writers replace runtimeMap with a new copy
 * instead of changing it, so a view obtained from currentMap keeps the contents it had when taken.
 */
package com.lanrafen.verityvisuals.client;

import com.lanrafen.verityvisuals.client.render.ComposedFaceTextures;
import com.lanrafen.verityvisuals.render.HelperFaces;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import varmite.verity.environment.items.VerityVariants;

/**
 * Game variant id → helper face index or original Verity texture.
 */
public final class FaceVariantMap {
    /** Sentinel: use the JE texture for this variant. */
    public static final int USE_JE_TEXTURE = -1;

    /** All game variants (main face + talking pairs). */
    public static final List<String> JE_VARIANTS = List.of(
        "happy", "happy_talking", "happy_sleep",
        "neutral", "neutral_talking",
        "serious_1", "serious_2", "serious_3", "serious_talking",
        "evil", "evil_talking", "smiling_evil",
        "crazy", "crazy_talking",
        "hurt", "noface"
    );

    /**
     * DEFAULT_MAP is unmodifiable; resetMappings copies it, so later edits never reach it.
     */
    private static final Map<String, Integer> DEFAULT_MAP = defaultMap();
    private static Map<String, Integer> runtimeMap = new LinkedHashMap<>(DEFAULT_MAP);
    /**
     * While non-null, every lookup returns this face whatever the variant.
     */
    private static Integer previewFace = null;

    private FaceVariantMap() {}

    public static Integer getPreviewFace() {
        return previewFace;
    }

    public static void setPreviewFace(Integer face) {
        // Stored after HelperFaces.clamp; null turns the preview off.
        previewFace = face == null ? null : HelperFaces.clamp(face);
    }

    public static int resolveIndex(String jeVariant) {
        if (previewFace != null) return previewFace;
        String key = normalize(jeVariant);
        Map<String, Integer> map = currentMap();
        // Variants missing from the table, including ones dropped by setMapping or clearMapping,
        // fall back to USE_JE_TEXTURE.
        if (!map.containsKey(key)) return USE_JE_TEXTURE;
        return HelperFaces.clamp(map.get(key));
    }

    public static ResourceLocation resolveTexture(String jeVariant) {
        if (previewFace != null) {
            ResourceLocation preview = ComposedFaceTextures.forIndex(previewFace);
            return preview != null ? preview : HelperFaces.byIndex(previewFace);
        }
        String key = normalize(jeVariant);
        // Composed variants bypass the table, so resolveTexture ignores any mapping for such a
        // key, while resolveIndex still reads it.
        if (ComposedFaceTextures.isComposedVariant(key)) {
            return ComposedFaceTextures.get(key);
        }
        int index = resolveIndex(jeVariant);
        if (index == USE_JE_TEXTURE) {
            // Reached only when the table has no entry. The normalized key is passed on, so a path
            // such as textures/x/evil.png looks up evil.
            return VerityVariants.entityTexture(key);
        }
        return HelperFaces.byIndex(index);
    }

    /** Maps a base variant id to its talking pair (e.g. {@code evil} → {@code evil_talking}). */
    public static String withTalking(String jeVariant) {
        String key = normalize(jeVariant);
        if (key.endsWith("_talking")) return key;
        return switch (key) {
            case "happy" -> "happy_talking";
            case "neutral" -> "neutral_talking";
            case "evil", "smiling_evil" -> "evil_talking";
            case "crazy" -> "crazy_talking";
            // Ids with no talking pair, such as hurt or noface, return unchanged and keep their
            // base face.
            case "serious_1", "serious_2", "serious_3" -> "serious_talking";
            default -> key;
        };
    }

    public static Map<String, Integer> currentMap() {
        return Collections.unmodifiableMap(runtimeMap);
    }

    public static void setMapping(String jeVariant, int faceIndex) {
        String key = normalize(jeVariant);
        Map<String, Integer> map = new LinkedHashMap<>(runtimeMap);
        // A negative index removes the entry, so the variant falls back to its own texture. Other
        // indexes are clamped.
        if (faceIndex < 0) {
            map.remove(key);
        } else {
            map.put(key, HelperFaces.clamp(faceIndex));
        }
        // A single reference swap; the previous map is left unchanged.
        runtimeMap = map;
    }

    public static void clearMapping(String jeVariant) {
        Map<String, Integer> map = new LinkedHashMap<>(runtimeMap);
        map.remove(normalize(jeVariant));
        runtimeMap = map;
    }

    /**
     * Builds a fresh map on each call. Entries keep insertion order, which the LinkedHashMap
     * copies preserve.
     */
    public static Map<String, Integer> defaultMap() {
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("noface", 0);
        map.put("serious_1", 1);
        map.put("serious_3", 2);
        map.put("happy_talking", 3);
        map.put("serious_talking", 4);
        map.put("serious_2", 6);
        map.put("evil_talking", 7);
        map.put("evil", 8);
        map.put("crazy_talking", 9);
        map.put("crazy", 11);
        map.put("neutral", 12);
        map.put("happy", 13);
        map.put("happy_sleep", 5);
        map.put("neutral_talking", 10);
        map.put("smiling_evil", 14);
        map.put("hurt", 15);
        return Collections.unmodifiableMap(map);
    }

    public static void resetMappings() {
        runtimeMap = new LinkedHashMap<>(DEFAULT_MAP);
    }

    public static String normalize(String variant) {
        // Null becomes happy.
        if (variant == null) return "happy";
        String key = variant.toLowerCase(Locale.ROOT).trim();
        int slash = key.lastIndexOf('/');
        // Example: Textures/Entity/Evil_Talking.PNG lowercases to
        // textures/entity/evil_talking.png, is cut to evil_talking.png after the last slash, and
        // then becomes evil_talking.
        if (slash >= 0) key = key.substring(slash + 1);
        if (key.endsWith(".png")) key = key.substring(0, key.length() - 4);
        return key;
    }
}
