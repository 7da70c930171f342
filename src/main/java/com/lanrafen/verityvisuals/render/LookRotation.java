/*
 * Turns yaw and pitch in degrees into a forward vector, builds an orthonormal basis from it and
 * world up, and returns that basis as a quaternion with no roll.
 */
package com.lanrafen.verityvisuals.render;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Builds a roll-free rotation that faces the given yaw/pitch.
 */
public final class LookRotation {
    private static final Vector3f WORLD_UP = new Vector3f(0F, 1F, 0F);

    private LookRotation() {
    }

    public static Quaternionf zeroRoll(float yawDegrees, float pitchDegrees) {
        float yawRad = yawDegrees * ((float) Math.PI / 180F);
        float pitchRad = pitchDegrees * ((float) Math.PI / 180F);

        float cosP = Mth.m_14089_(pitchRad);
        float sinP = Mth.m_14031_(pitchRad);
        float cosY = Mth.m_14089_(yawRad);
        float sinY = Mth.m_14031_(yawRad);

        // Yaw 0 with pitch 0 gives (0, 0, 1); pitch 90 gives (0, -1, 0).
        Vector3f forward = new Vector3f(
                -sinY * cosP,
                -sinP,
                cosY * cosP);
        forward.normalize();

        Vector3f right = new Vector3f(forward).cross(WORLD_UP);
        // Looking straight up or down makes forward parallel to world up, so the cross product
        // vanishes and +X is used instead.
        if (right.lengthSquared() < 1.0E-6F) {
            right.set(1F, 0F, 0F);
        }
        right.normalize();

        Vector3f up = new Vector3f(right).cross(forward).normalize();

        // Columns: forward, up, right.
        Matrix3f matrix = new Matrix3f();
        // Local X maps to forward, local Y to up and local Z to right.
        matrix.setColumn(0, forward);
        matrix.setColumn(1, up);
        matrix.setColumn(2, right);
        return matrix.getNormalizedRotation(new Quaternionf());
    }
}
