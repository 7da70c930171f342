/*
 * Tries the requested coordinates first and returns them if the entity's box collides with nothing
 * there. Otherwise it scans nearby block centres and returns the nearest one that is
 * collision-free and has a solid floor. If none qualifies, it returns the original coordinates.
 */
package com.lanrafen.verityvisuals.render;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import varmite.verity.entity.verity.VerityEntity;

/** Finds a nearby position where the entity fits without colliding and stands on a solid floor. */
public final class SpawnSafetyUtil {
    private static final int SEARCH_RADIUS = 2;

    private SpawnSafetyUtil() {
    }

    public static Vec3 resolveSafePosition(ServerLevel world, VerityEntity visual, double x, double y, double z) {
        visual.m_6034_(x, y, z);
        // The requested spot passes on the collision test alone; no floor is checked.
        if (world.m_45756_(visual, visual.m_20191_())) {
            return new Vec3(x, y, z);
        }

        BlockPos origin = BlockPos.m_274561_(x, y, z);
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;

        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            // Scans one block down to two up and two blocks each way horizontally: 5 x 4 x 5 = 100
            // candidates.
            for (int dy = -1; dy <= SEARCH_RADIUS; dy++) {
                for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                    BlockPos pos = origin.m_7918_(dx, dy, dz);
                    // Candidates sit at block x/z centres at the bottom of the block, so the floor
                    // is the block below.
                    double px = pos.m_123341_() + 0.5D;
                    double py = pos.m_123342_();
                    double pz = pos.m_123343_() + 0.5D;
                    visual.m_6034_(px, py, pz);
                    if (world.m_45756_(visual, visual.m_20191_()) && hasSolidFloor(world, pos)) {
                        double distance = visual.m_20275_(x, y, z);
                        // Strict less-than keeps the first candidate found when two are equally
                        // close.
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = new Vec3(px, py, pz);
                        }
                    }
                }
            }
        }

        return best != null ? best : new Vec3(x, y, z);
    }

    private static boolean hasSolidFloor(ServerLevel world, BlockPos feet) {
        return world.m_8055_(feet.m_7495_()).m_60804_(world, feet.m_7495_());
    }
}
