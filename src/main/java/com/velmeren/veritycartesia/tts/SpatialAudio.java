/*
 * Sets gain and pan on an audio line so speech seems to come from a Verity entity near the
 * listening player. The source is found by first trying the entity id held in the shared
 * AtomicInteger, and otherwise by picking the closest usable Verity in a box around the player.
 * The chosen id is written back so later calls can skip the search. Volume falls linearly with
 * distance, drops further when the Verity item is carried but not held, and is then converted to
 * decibels. Pan comes from which side of the player's horizontal look direction the source lies
 * on. When no Verity is found, the player's own position is used, which gives zero distance and a
 * centered pan.
 */
package com.velmeren.veritycartesia.tts;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.environment.items.ModItems;

public final class SpatialAudio {
    private static final float MAX_DISTANCE = 32f;
    private static final float INVENTORY_MUFFLE = 0.70f;
    private static final double REDISCOVER_RANGE = 256.0;

    private SpatialAudio() {
    }

    public static void apply(SourceDataLine line, Player player, AtomicInteger trackedEntityId) {
        apply(line, player, trackedEntityId, false);
    }

    /**
     * Volume scale example: at distance 16 it is 1 - 16/32 = 0.5, and at 40 or more it clamps to
     * 0. forceAudible raises it to at least 0.35 before the inventory muffle is applied.
     */
    public static void apply(SourceDataLine line, Player player, AtomicInteger trackedEntityId, boolean forceAudible) {
        if (line == null || player == null) return;

        Vec3 playerPos = player.m_20182_();
        Vec3 sourcePos = resolveSourcePosition(player, trackedEntityId);

        double distance = playerPos.m_82554_(sourcePos);
        float volumeScale = 1f - (float) (distance / MAX_DISTANCE);
        volumeScale = Math.max(0f, Math.min(1f, volumeScale));
        if (forceAudible) volumeScale = Math.max(0.35f, volumeScale);
        if (isInventoryMuffled(player)) {
            volumeScale *= INVENTORY_MUFFLE;
        }

        if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl volControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            // A scale of 0.5 gives 20·log10(0.5) ≈ -6.0 dB, and 0.35 (0.5 muffled) gives about
            // -9.1 dB. Scales at or below 0.001 become -80 dB, and every result is then clamped to
            // the control's range.
            float dB = volumeScale <= 0.001f
                ? -80f
                : (float) (20.0 * Math.log10(volumeScale));
            dB = Math.max(volControl.getMinimum(), Math.min(volControl.getMaximum(), dB));
            volControl.setValue(dB);
        }

        if (line.isControlSupported(FloatControl.Type.PAN)) {
            Vec3 toSource = sourcePos.m_82546_(playerPos);
            double horizontalDist = Math.sqrt(toSource.f_82479_ * toSource.f_82479_ + toSource.f_82481_ * toSource.f_82481_);
            float finalPan = 0f;
            // A source straight above or below the player, or at the player, has no horizontal
            // direction, so pan stays 0 and the division is skipped.
            if (horizontalDist > 0.001) {
                Vec3 toSourceNorm = new Vec3(toSource.f_82479_ / horizontalDist, 0, toSource.f_82481_ / horizontalDist);
                Vec3 look = player.m_20252_(1.0f).m_82541_();
                // This is the horizontal cross product of the look vector and the source
                // direction. Looking along +x with the source on +z gives 1·1 - 0·0 = 1. The look
                // vector is normalized in three dimensions and only its x and z are used, so
                // looking up or down shrinks pan toward 0.
                double pan = look.f_82479_ * toSourceNorm.f_82481_ - look.f_82481_ * toSourceNorm.f_82479_;
                finalPan = (float) Math.max(-1.0, Math.min(1.0, pan));
            }
            FloatControl panControl = (FloatControl) line.getControl(FloatControl.Type.PAN);
            panControl.setValue(finalPan);
        }
    }

    /**
     * On success, stores the found entity's id into trackedEntityId. When nothing is found, the id
     * is left as it was.
     */
    private static Vec3 resolveSourcePosition(Player player, AtomicInteger trackedEntityId) {
        VerityEntity verity = findVerity(player, trackedEntityId);
        if (verity != null) {
            trackedEntityId.set(verity.m_19879_());
            return verity.m_20182_();
        }
        return player.m_20182_();
    }

    private static VerityEntity findVerity(Player player, AtomicInteger trackedEntityId) {
        Level level = player.m_9236_();
        if (level == null) return null;

        int id = trackedEntityId.get();
        // A negative id means nothing is tracked yet. A tracked entity that is no longer usable
        // falls through to the area search.
        if (id >= 0) {
            Entity entity = level.m_6815_(id);
            if (entity instanceof VerityEntity verity && isUsable(verity)) {
                return verity;
            }
        }

        // Searches the player's bounding box grown by 256 blocks in every direction.
        AABB searchBox = player.m_20191_().m_82400_(REDISCOVER_RANGE);
        List<VerityEntity> nearby = level.m_6443_(VerityEntity.class, searchBox, SpatialAudio::isUsable);
        if (nearby.isEmpty()) return null;

        VerityEntity closest = null;
        double closestDist = Double.MAX_VALUE;
        for (VerityEntity candidate : nearby) {
            double dist = candidate.m_20280_(player);
            // Strict less-than means that among equal distances, the earlier list entry wins.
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

    /**
     * Checks every inventory slot for a non-empty stack of the Verity item, then falls back to
     * checking both hands.
     */
    public static boolean playerHasVerityItem(Player player) {
        if (player == null) return false;
        Item verityItem = ModItems.VERITY_ITEM.get();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && stack.m_150930_(verityItem)) {
                return true;
            }
        }
        return player.m_21205_().m_150930_(verityItem) || player.m_21206_().m_150930_(verityItem);
    }

    private static boolean verityIsInHands(Player player) {
        Item verityItem = ModItems.VERITY_ITEM.get();
        return player.m_21205_().m_150930_(verityItem) || player.m_21206_().m_150930_(verityItem);
    }

    /** Muffled when Verity is carried in the inventory but held in neither hand. */
    public static boolean isInventoryMuffled(Player player) {
        return playerHasVerityItem(player) && !verityIsInHands(player);
    }
}
