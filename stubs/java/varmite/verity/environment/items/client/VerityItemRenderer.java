// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.environment.items.client;

import java.awt.Color;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import varmite.verity.VerityConfig;
import varmite.verity.environment.items.VerityVariants;

/** Draws the Verity item as one flat face quad with its variant's texture, tinted by the configured hue. */
public class VerityItemRenderer extends BlockEntityWithoutLevelRenderer {
    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                          MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        int hue = VerityConfig.VERITY_HUE.get();
        int rgb = hue == 0 ? 0xFFFFFF : Color.HSBtoRGB(hue / 360.0F, 0.6F, 1.0F);
        VertexConsumer consumer = bufferSource.m_6299_(
                RenderType.m_110458_(VerityVariants.entityTexture(VerityVariants.fromStack(stack))));
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        vertex(consumer, matrix, normal, 0.0F, 0.0F, 0.0F, 1.0F, rgb, packedLight, packedOverlay);
        vertex(consumer, matrix, normal, 1.0F, 0.0F, 1.0F, 1.0F, rgb, packedLight, packedOverlay);
        vertex(consumer, matrix, normal, 1.0F, 1.0F, 1.0F, 0.0F, rgb, packedLight, packedOverlay);
        vertex(consumer, matrix, normal, 0.0F, 1.0F, 0.0F, 0.0F, rgb, packedLight, packedOverlay);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float x, float y,
                               float u, float v, int rgb, int light, int overlay) {
        consumer.m_252986_(matrix, x, y, 0.5F)
                .m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 255)
                .m_7421_(u, v)
                .m_86008_(overlay)
                .m_85969_(light)
                .m_252939_(normal, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }
}
