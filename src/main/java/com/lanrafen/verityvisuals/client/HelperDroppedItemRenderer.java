/*
 * Draws a dropped Verity item as the textured helper sphere sitting on the ground and turned to a
 * fixed yaw. The yaw comes from a value stored in the item entity's persistent data when present.
 * Otherwise it comes from the entity returned by m_19749_, then from the horizontal motion, then
 * from the item's own yaw. The face comes from the stack's variant through FaceVariantMap, and the
 * tint from the stack tag's VerityHue.
 */
package com.lanrafen.verityvisuals.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanrafen.verityvisuals.config.VisualsDefaults;
import com.lanrafen.verityvisuals.render.HelperSphereRenderer;
import com.lanrafen.verityvisuals.render.LookRotation;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;

import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.environment.items.VerityVariants;

public final class HelperDroppedItemRenderer {
    /** Body yaw when item was dropped — sphere faces this way and does not follow the player. */
    public static final String FACING_YAW_KEY = "verity_visuals:facing_yaw";
    /**
     * Persistent-data keys under the verity_visuals prefix. Of these, only FACING_YAW_KEY and
     * SPAWN_FACING_YAW_KEY are read here.
     */
    public static final String FACING_CAPTURED_KEY = "verity_visuals:facing_captured";
    public static final String SPAWN_FACING_YAW_KEY = "verity_visuals:spawn_facing_yaw";
    public static final String PLACED_BY_KEYBIND_KEY = "verity_visuals:placed_by_keybind";

    private HelperDroppedItemRenderer() {}

    /** Stored spawn facing yaw if present, otherwise the entity's body yaw. */
    public static float resolveSpawnLookYaw(VerityEntity entity) {
        // A stored spawn yaw takes priority over the entity's current body yaw.
        if (entity.getPersistentData().m_128441_(SPAWN_FACING_YAW_KEY)) {
            return entity.getPersistentData().m_128457_(SPAWN_FACING_YAW_KEY);
        }
        return entity.m_146908_();
    }

    public static void render(ItemEntity entity, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The push is paired with the pop at the end, so the translate and rotation stay local to
        // this draw.
        poseStack.m_85836_();
        float radius = HelperSphereRenderer.sphereRadius();
        // The radius raises the sphere's center and half the entity height is taken off, so the
        // sphere's bottom sits at the ground offset. Example: radius 0.5, height 0.25 and offset 0
        // give 0.375.
        float centerOffset = radius - entity.m_20206_() * 0.5f + (float) VisualsDefaults.GROUND_OFFSET_Y;
        poseStack.m_85837_(0, centerOffset, 0);
        // The rotation has zero pitch, so the sphere only turns horizontally.
        float yaw = resolveFacingYaw(entity);
        poseStack.m_252781_(LookRotation.zeroRoll(yaw, 0f));
        String variant = VerityVariants.fromStack(entity.m_32055_());
        ResourceLocation texture = FaceVariantMap.resolveTexture(variant);
        int hue = entity.m_32055_().m_41784_().m_128451_("VerityHue");
        HelperSphereRenderer.renderSphere(poseStack, buffer, texture, packedLight, OverlayTexture.f_118083_, true, false, hue);
        poseStack.m_85849_();
    }

    public static float resolveFacingYaw(ItemEntity entity) {
        var data = entity.getPersistentData();
        // A stored yaw wins and keeps the facing fixed. Without one, the yaw is recomputed on
        // every frame from the fallbacks below.
        if (data.m_128441_(FACING_YAW_KEY)) {
            return data.m_128457_(FACING_YAW_KEY);
        }
        return resolveDropFacingYaw(entity);
    }

    /**
     * Horizontal facing at drop time — locked so the sphere does not spin to look at the player.
     */
    public static float resolveDropFacingYaw(ItemEntity entity) {
        if (entity.m_19749_() != null) {
            return entity.m_19749_().m_146908_();
        }
        Vec3 motion = entity.m_20184_();
        double horizontal = motion.m_165925_();
        // Horizontal motion below this threshold counts as none, so an item at rest falls back to
        // its own yaw.
        if (horizontal > 1.0E-6) {
            // Derives a yaw from the motion's z and x components, offset by 90.
            return (float) (Mth.m_14136_(motion.f_82481_, motion.f_82479_) * 57.2957763671875) - 90f;
        }
        return entity.m_146908_();
    }
}
