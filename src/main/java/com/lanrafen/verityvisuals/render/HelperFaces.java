/*
 * Builds the fixed list of sixteen face textures, face_00 to face_15, and maps an index onto it.
 * byIndex wraps out-of-range values, while clamp and displayName reset them to 0.
 */
package com.lanrafen.verityvisuals.render;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;

public final class HelperFaces {
    public static final int COUNT = 16;
    public static final int SPEAKING = 3;
    public static final int IDLE = 13;

    public static final List<ResourceLocation> FACES = IntStream.range(0, COUNT)
            .mapToObj(i -> new ResourceLocation(
                    "smileys_verity_suite",
                    "textures/entity/faces/face_" + String.format("%02d", i) + ".png"))
            .toList();

    private HelperFaces() {
    }

    public static ResourceLocation byIndex(int index) {
        // floorMod wraps in both directions, so -1 gives face_15 and 20 gives face_04.
        return FACES.get(Math.floorMod(index, COUNT));
    }

    public static int clamp(int index) {
        // Unlike byIndex, any out-of-range value becomes 0, so displayName(20) is face_00.
        return index >= 0 && index < COUNT ? index : 0;
    }

    public static String displayName(int index) {
        return "face_" + String.format("%02d", clamp(index));
    }
}
