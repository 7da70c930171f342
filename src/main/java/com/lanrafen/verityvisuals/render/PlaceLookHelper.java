/*
 * Sets the variant on every call. Then, only when VisualsConfig is active, the world check passes
 * and a player is given, it turns the entity toward that player and stores the yaw and a placed
 * flag in its persistent data.
 */
package com.lanrafen.verityvisuals.render;

import com.lanrafen.verityvisuals.client.HelperDroppedItemRenderer;
import com.lanrafen.verityvisuals.config.VisualsConfig;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import varmite.verity.entity.verity.VerityEntity;

/** Sets a placed entity's variant and, on the server, turns it toward the placing player. */
public final class PlaceLookHelper {
    private PlaceLookHelper() {
    }

    public static void applyPlacedLook(VerityEntity visual, String variantId, Player player, Level world) {
        visual.setVariant(variantId);
        if (!VisualsConfig.active() || world.m_5776_() || player == null) {
            return;
        }
        float[] look = LookAtUtil.lookToward(visual, player);
        LookAtUtil.applyBodyYaw(visual, look[0]);
        // The keys are shared constants of HelperDroppedItemRenderer.
        visual.getPersistentData().m_128350_(HelperDroppedItemRenderer.SPAWN_FACING_YAW_KEY, look[0]);
        visual.getPersistentData().m_128379_(HelperDroppedItemRenderer.PLACED_BY_KEYBIND_KEY, true);
    }
}
