package com.lanrafen.smileysugc.tts;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import varmite.verity.entity.verity.VerityEntity;

/** Cheap distance attenuation and horizontal panning for Java Sound lines. */
public final class SpatialAudio {
    private static final float MAX_DISTANCE = 32.0F;
    private static final double REDISCOVER_RANGE = 256.0D;

    private SpatialAudio() {
    }

    /**
     * Apply attenuation and panning to a SourceDataLine in real-time.
     *
     * @param line             The audio line to control
     * @param player           The player listening (for position and rotation)
     * @param trackedEntityId  Cached entity id, updated to the Verity that was found
     */
    public static void apply(SourceDataLine line, Player player, AtomicInteger trackedEntityId) {
        if (line == null || player == null) {
            return;
        }

        Vec3 listenerPos = player.m_20182_();
        Vec3 sourcePos = resolveSourcePosition(player, trackedEntityId);

        // Distance attenuation (linear falloff from 0 to MAX_DISTANCE)
        double distance = listenerPos.m_82554_(sourcePos);
        // Linear falloff: at 8 blocks the multiplier is 1 - 8/32 = 0.75, and at 32 or more it is
        // 0.
        float volumeMultiplier = 1.0f - (float) (distance / MAX_DISTANCE);
        volumeMultiplier = Math.max(0.0f, Math.min(1.0f, volumeMultiplier));

        // Apply volume (gain control)
        // MASTER_GAIN is in dB: -80.0 is silence, 0.0 is normal.
        if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl volControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            // Amplitude to decibels: 0.75 gives about -2.5 dB, and values near zero are forced to
            // -80 dB instead of taking the log of zero.
            float dB = volumeMultiplier <= 0.001f ? -80.0f : (float) (20.0 * Math.log10(volumeMultiplier));
            // Clamped to the line's own range, because setValue rejects values outside it.
            dB = Math.max(volControl.getMinimum(), Math.min(volControl.getMaximum(), dB));
            volControl.setValue(dB);
        }

        // Mono speech is panned by projecting the source onto the listener's view to the right axis.
        if (line.isControlSupported(FloatControl.Type.PAN)) {
            Vec3 toSource = sourcePos.m_82546_(listenerPos);
            double horizontal = Math.sqrt(toSource.f_82479_ * toSource.f_82479_ + toSource.f_82481_ * toSource.f_82481_);
            float finalPan = 0.0f;
            // A source directly above or below the listener has no horizontal direction, so it
            // stays centred.
            if (horizontal > 0.001) {
                Vec3 toSourceNorm = new Vec3(toSource.f_82479_ / horizontal, 0.0, toSource.f_82481_ / horizontal);
                Vec3 look = player.m_20252_(1.0f).m_82541_();
                // Horizontal cross product of look and source directions: +1 means the source is
                // fully to one side, 0 straight ahead or behind.
                double pan = look.f_82479_ * toSourceNorm.f_82481_ - look.f_82481_ * toSourceNorm.f_82479_;
                finalPan = (float) Math.max(-1.0, Math.min(1.0, pan));
            }
            FloatControl panControl = (FloatControl) line.getControl(FloatControl.Type.PAN);
            panControl.setValue(finalPan);
        }
    }

    /**
     * Resolve the source position: the tracked Verity. When that Verity is unloaded or dies, re-anchor to the
     * closest living Verity near the player; with none, the player's own position.
     */
    private static Vec3 resolveSourcePosition(Player player, AtomicInteger trackedEntityId) {
        VerityEntity verity = findVerity(player, trackedEntityId);
        if (verity != null) {
            // Re-anchoring saves the found id, so later writes use the cheap lookup again.
            trackedEntityId.set(verity.m_19879_());
            return verity.m_20182_();
        }
        // With no Verity found, source equals listener: distance 0 gives full volume and no pan.
        return player.m_20182_();
    }

    private static VerityEntity findVerity(Player player, AtomicInteger trackedEntityId) {
        Level level = player.m_9236_();
        if (level == null) {
            return null;
        }

        // Try the cached entity first to avoid a volume scan on every write while it is still loaded and alive.
        int id = trackedEntityId.get();
        // A value of -1 means no id was captured, so the scan runs straight away.
        if (id >= 0) {
            Entity entity = level.m_6815_(id);
            if (entity instanceof VerityEntity verity && isUsable(verity)) {
                return verity;
            }
        }

        // The scan box is much larger than MAX_DISTANCE, so a Verity found beyond 32 blocks is
        // tracked but silent.
        AABB searchBox = player.m_20191_().m_82400_(REDISCOVER_RANGE);
        List<VerityEntity> nearby = level.m_6443_(VerityEntity.class, searchBox, SpatialAudio::isUsable);
        if (nearby.isEmpty()) {
            return null;
        }
        VerityEntity closest = null;
        double closestDist = Double.MAX_VALUE;
        for (VerityEntity candidate : nearby) {
            // Squared distance is enough here, since it is only used to compare candidates.
            double dist = candidate.m_20280_(player);
            if (dist < closestDist) {
                closestDist = dist;
                closest = candidate;
            }
        }
        return closest;
    }

    private static boolean isUsable(VerityEntity verity) {
        return verity != null && !verity.m_213877_() && verity.m_6084_();
    }
}
