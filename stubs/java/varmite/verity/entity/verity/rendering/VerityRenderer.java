// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.entity.verity.rendering;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.environment.items.VerityVariants;

/** The host's own entity renderer: the Verity as a half-block cube with its variant's texture on every side. */
public class VerityRenderer {
    private static final float HALF = 0.25F;

    public void m_7392_(VerityEntity entity, float yaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        VertexConsumer consumer = buffer.m_6299_(
                RenderType.m_110458_(VerityVariants.entityTexture(entity.getVariant())));
        poseStack.m_85836_();
        poseStack.m_85837_(0, HALF, 0);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // Each side: its normal axis and sign; corners walk the other two axes.
        for (int axis = 0; axis < 3; axis++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                for (int corner = 0; corner < 4; corner++) {
                    float a = (corner == 1 || corner == 2) ? HALF : -HALF;
                    float b = corner >= 2 ? HALF : -HALF;
                    float[] p = new float[3];
                    p[axis] = sign * HALF;
                    p[(axis + 1) % 3] = a;
                    p[(axis + 2) % 3] = b;
                    float[] n = new float[3];
                    n[axis] = sign;
                    consumer.m_252986_(matrix, p[0], p[1], p[2])
                            .m_6122_(255, 255, 255, 255)
                            .m_7421_(a > 0 ? 1.0F : 0.0F, b > 0 ? 0.0F : 1.0F)
                            .m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(packedLight)
                            .m_252939_(normal, n[0], n[1], n[2])
                            .m_5752_();
                }
            }
        }
        poseStack.m_85849_();
    }
}
