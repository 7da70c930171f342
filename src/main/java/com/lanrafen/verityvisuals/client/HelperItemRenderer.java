/*
 * Draws a Verity item stack as the helper sphere in inventories, item frames, on the ground and in
 * hands. render picks one transform set from VisualsDefaults by display context. apply then
 * performs that set's translation, X, Y and Z rotations and uniform scale. The sphere is then
 * lifted by its radius and drawn. Stacks held in hand show the talking face while speech is
 * audible, and a preview face overrides the stack's variant.
 */
package com.lanrafen.verityvisuals.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.lanrafen.verityvisuals.config.VisualsDefaults;
import com.lanrafen.verityvisuals.render.HelperSphereRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import varmite.verity.environment.items.VerityVariants;

public final class HelperItemRenderer {
    private HelperItemRenderer() {}

    public static void render(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                              MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();

        // GROUND is treated like GUI here, so it takes the GUI transform, fixed light and the GUI
        // draw flag.
        boolean gui = context == ItemDisplayContext.GUI
            || context == ItemDisplayContext.FIXED
            || context == ItemDisplayContext.GROUND;
        boolean left = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
            || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        boolean firstPerson = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
            || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        boolean thirdPerson = context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
            || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;

        // GUI contexts center on x and y only; z stays at 0.
        if (gui) {
            poseStack.m_85837_(0.5, 0.5, 0.0);
            apply(poseStack, VisualsDefaults.GUI_TRANSLATE_X, VisualsDefaults.GUI_TRANSLATE_Y, VisualsDefaults.GUI_TRANSLATE_Z,
                    VisualsDefaults.GUI_ROTATE_X, VisualsDefaults.GUI_ROTATE_Y, VisualsDefaults.GUI_ROTATE_Z, VisualsDefaults.GUI_SCALE);
        } else {
            // Contexts that match none of the hand cases, such as HEAD, get only this centering.
            poseStack.m_85837_(0.5, 0.5, 0.5);
            if (firstPerson) {
                if (left) {
                    apply(poseStack, VisualsDefaults.FPL_TRANSLATE_X, VisualsDefaults.FPL_TRANSLATE_Y, VisualsDefaults.FPL_TRANSLATE_Z,
                            VisualsDefaults.FPL_ROTATE_X, VisualsDefaults.FPL_ROTATE_Y, VisualsDefaults.FPL_ROTATE_Z, VisualsDefaults.FPL_SCALE);
                } else {
                    apply(poseStack, VisualsDefaults.FP_TRANSLATE_X, VisualsDefaults.FP_TRANSLATE_Y, VisualsDefaults.FP_TRANSLATE_Z,
                            VisualsDefaults.FP_ROTATE_X, VisualsDefaults.FP_ROTATE_Y, VisualsDefaults.FP_ROTATE_Z, VisualsDefaults.FP_SCALE);
                }
            } else if (thirdPerson) {
                if (left) {
                    apply(poseStack, VisualsDefaults.TPL_TRANSLATE_X, VisualsDefaults.TPL_TRANSLATE_Y, VisualsDefaults.TPL_TRANSLATE_Z,
                            VisualsDefaults.TPL_ROTATE_X, VisualsDefaults.TPL_ROTATE_Y, VisualsDefaults.TPL_ROTATE_Z, VisualsDefaults.TPL_SCALE);
                } else {
                    apply(poseStack, VisualsDefaults.TP_TRANSLATE_X, VisualsDefaults.TP_TRANSLATE_Y, VisualsDefaults.TP_TRANSLATE_Z,
                            VisualsDefaults.TP_ROTATE_X, VisualsDefaults.TP_ROTATE_Y, VisualsDefaults.TP_ROTATE_Z, VisualsDefaults.TP_SCALE);
                }
            }
        }

        float radius = HelperSphereRenderer.sphereRadius();
        // Raises the pose by one radius so the sphere's bottom sits on the transformed origin.
        poseStack.m_85837_(0, radius, 0);

        ResourceLocation texture = resolveItemTexture(stack, firstPerson || thirdPerson);
        // GUI draws ignore the packed world light and use a fixed value.
        int light = gui ? 0x00F000F0 : packedLight;
        int hue = stack.m_41784_().m_128451_("VerityHue");
        HelperSphereRenderer.renderSphere(poseStack, buffer, texture, light, OverlayTexture.f_118083_, true, gui, hue);
        poseStack.m_85849_();
    }

    private static ResourceLocation resolveItemTexture(ItemStack stack, boolean heldInHand) {
        Integer preview = FaceVariantMap.getPreviewFace();
        if (preview != null) {
            // With a preview set, resolveTexture ignores its argument and returns the preview
            // face.
            return FaceVariantMap.resolveTexture("happy");
        }
        String variant = VerityVariants.fromStack(stack);
        // Only stacks held in first or third person switch to the talking pair; GUI and ground
        // stacks keep the base face.
        if (heldInHand && SpeechFaceState.showTalkingFaceForHeldItem()) {
            variant = FaceVariantMap.withTalking(variant);
        }
        return FaceVariantMap.resolveTexture(variant);
    }

    private static void apply(PoseStack poseStack, double tx, double ty, double tz,
                              double rx, double ry, double rz, double scale) {
        poseStack.m_85837_(tx, ty, tz);
        // Rotations follow the translation in X, Y, Z order. Each one turns the axes for the next,
        // so changing the order changes the pose. A zero angle skips its rotation.
        if (rx != 0) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_((float) rx));
        }
        if (ry != 0) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_((float) ry));
        }
        if (rz != 0) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_((float) rz));
        }
        float s = (float) scale;
        // A scale within 1e-4 of one is skipped.
        if (Math.abs(s - 1f) > 1.0e-4f) {
            poseStack.m_85841_(s, s, s);
        }
    }
}
