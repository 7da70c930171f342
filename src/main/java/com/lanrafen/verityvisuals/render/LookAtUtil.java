package com.lanrafen.verityvisuals.render;

import com.lanrafen.verityvisuals.config.VisualsDefaults;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import varmite.verity.entity.verity.VerityEntity;

/**
 * Computes the yaw and pitch for an entity to face a player, and applies a body yaw to a {@link VerityEntity}.
 */
public final class LookAtUtil {
    /** Minimum horizontal distance, avoiding extreme pitch when the player is almost straight above or below. */
    private static final double MIN_HORIZONTAL = 0.35D;

    private LookAtUtil() {
    }

    public static float[] lookToward(Entity self, Player player) {
        float radius = HelperSphereRenderer.sphereRadius();
        // The eye height is the sphere's top, one radius above the entity's feet.
        double eyeY = self.m_20186_() + radius;
        double dx = player.m_20185_() - self.m_20185_();
        double dy = player.m_20188_() - eyeY;
        double dz = player.m_20189_() - self.m_20189_();

        // Flooring horizontal distance at 0.35 keeps atan2 away from 90 degrees when the player is
        // nearly straight overhead.
        double horizontal = Math.max(Math.sqrt(dx * dx + dz * dz), MIN_HORIZONTAL);
        // 57.2957... converts radians to degrees; minus 90 turns the atan2 angle into yaw where 0
        // faces +Z.
        float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90F;
        float pitch = (float) (-(Mth.m_14136_(dy, horizontal) * 57.2957763671875));
        float maxPitch = (float) VisualsDefaults.MAX_PITCH_ANGLE;
        // Pitch is limited to plus or minus 45 degrees.
        pitch = Mth.m_14036_(pitch, -maxPitch, maxPitch);
        return new float[]{yaw, pitch};
    }

    public static void applyBodyYaw(VerityEntity visual, float yaw) {
        visual.m_146922_(yaw);
        visual.m_5618_(yaw);
        // Setting all head and body yaw fields, current and previous, avoids an interpolated turn
        // on the next frame.
        visual.f_20885_ = yaw;
        visual.f_20884_ = yaw;
        visual.f_20886_ = yaw;
    }
}
