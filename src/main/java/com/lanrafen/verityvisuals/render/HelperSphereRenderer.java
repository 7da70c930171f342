/*
 * Draws a sphere of 24 latitude by 32 longitude quads whose radius follows
 * VisualsConfig.modelSize(). The renderSphere overloads chain down to the one taking a hue, which
 * gets a recolored texture from HueTextureCache and sends every quad through addQuad. For each
 * quad, addQuad checks whether all four corners lie in the front window. If they do, each corner
 * gets a UV from the stereographic faceUv projection; if not, every corner samples one background
 * UV. Lighting normals are either each vertex's surface normal or one shared normal that points
 * world up after the pose's normal matrix.
 */
package com.lanrafen.verityvisuals.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanrafen.verityvisuals.config.VisualsConfig;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders a textured UV sphere with a face label on its front (+X) side.
 */
public final class HelperSphereRenderer {
    /**
     * Unscaled radius; sphereRadius multiplies it by the configured model size, so a size of 2
     * gives 0.8.
     */
    public static final float BASE_RADIUS = 0.4F;
    /**
     * Each latitude band spans PI/24 (7.5 degrees) and each longitude slice 2*PI/32 (11.25
     * degrees), giving 768 quads per sphere.
     */
    private static final int LAT_SEGMENTS = 24;
    private static final int LON_SEGMENTS = 32;

    /**
     * UV coordinate sampled for the parts of the sphere that do not show the face.
     */
    private static final float BACKGROUND_U = 0.0F;
    /**
     * Every corner of a quad outside the face window gets this one UV, so such quads show a single
     * texel.
     */
    private static final float BACKGROUND_V = 0.5F;

    private HelperSphereRenderer() {
    }

    /**
     * LookAtUtil also uses this radius to put the eye height above the entity's position.
     */
    public static float sphereRadius() {
        return BASE_RADIUS * VisualsConfig.modelSize();
    }

    public static void renderSphere(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            ResourceLocation texture,
            int light,
            int overlay,
            boolean fullbright
    ) {
        // fullbright doubles as surfaceShading, so fullbright spheres use per-vertex normals and
        // the others use the uniform world-up normal.
        renderSphere(poseStack, bufferSource, texture, light, overlay, fullbright, fullbright);
    }

    public static void renderSphere(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            ResourceLocation texture,
            int light,
            int overlay,
            boolean fullbright,
            boolean surfaceShading
    ) {
        // Hue 0 makes HueTextureCache.resolve return the texture unchanged, so no recolored copy
        // is built.
        renderSphere(poseStack, bufferSource, texture, light, overlay, fullbright, surfaceShading, 0);
    }

    public static void renderSphere(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            ResourceLocation texture,
            int light,
            int overlay,
            boolean fullbright,
            boolean surfaceShading,
            int hueDegrees
    ) {
        float radius = sphereRadius();
        float scaleX = VisualsConfig.textureScaleX();
        float scaleY = VisualsConfig.textureScaleY();
        // resolve returns the original texture for hues of 0 or below and whenever building the
        // recolored copy fails.
        ResourceLocation textureToUse = HueTextureCache.resolve(texture, hueDegrees);
        RenderType renderType = fullbright
                ? RenderType.m_110470_(textureToUse)
                : RenderType.m_110458_(textureToUse);
        VertexConsumer consumer = bufferSource.m_6299_(renderType);
        // The pose is read once, so every vertex uses the matrices current when this method is
        // called.
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();

        // Without surface shading every vertex gets the same lighting normal (world up).
        float[] uniformNormal = surfaceShading ? null : uniformWorldUpModelNormal(normalMatrix);
        // theta runs from 0 at the north pole (normal y = +1) to PI at the south pole, and phi
        // makes one full turn around Y.
        for (int lat = 0; lat < LAT_SEGMENTS; lat++) {
            float theta0 = (float) (Math.PI * lat / LAT_SEGMENTS);
            float theta1 = (float) (Math.PI * (lat + 1) / LAT_SEGMENTS);
            for (int lon = 0; lon < LON_SEGMENTS; lon++) {
                float phi0 = (float) (Math.PI * 2.0 * lon / LON_SEGMENTS);
                float phi1 = (float) (Math.PI * 2.0 * (lon + 1) / LON_SEGMENTS);
                addQuad(consumer, matrix, normalMatrix, uniformNormal, theta0, theta1, phi0, phi1, radius, scaleX, scaleY, light, overlay, hueDegrees);
            }
        }
    }

    /**
     * Maps world +Y into model space through the inverse normal matrix, so that after the normal
     * matrix is applied the lighting normal points straight up.
     */
    private static float[] uniformWorldUpModelNormal(Matrix3f normalMatrix) {
        // Relies on normalMatrix being invertible; the result is renormalized because the inverse
        // may change its length.
        Vector3f modelUp = new Vector3f(0.0F, 1.0F, 0.0F);
        new Matrix3f(normalMatrix).invert().transform(modelUp);
        modelUp.normalize();
        return new float[]{modelUp.x, modelUp.y, modelUp.z};
    }

    private static void addQuad(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            float[] uniformNormal,
            float theta0,
            float theta1,
            float phi0,
            float phi1,
            float radius,
            float scaleX,
            float scaleY,
            int light,
            int overlay,
            int hue
    ) {
        // The corners go around the cell in order, and the four vertices below are emitted in the
        // same order so they form one quad.
        float[] n00 = normal(theta0, phi0);
        float[] n01 = normal(theta0, phi1);
        float[] n11 = normal(theta1, phi1);
        float[] n10 = normal(theta1, phi0);
        // The face test is made per quad, not per vertex: one corner outside the window sends the
        // whole quad to the background UV, so no quad stretches between face UVs and the
        // background texel.
        boolean showFace = canShowFace(n00[0], n00[1])
                && canShowFace(n01[0], n01[1])
                && canShowFace(n11[0], n11[1])
                && canShowFace(n10[0], n10[1]);

        addPositionVertex(consumer, matrix, normalMatrix, uniformNormal, theta0, phi0, radius, n00, scaleX, scaleY, showFace, light, overlay, hue);
        addPositionVertex(consumer, matrix, normalMatrix, uniformNormal, theta0, phi1, radius, n01, scaleX, scaleY, showFace, light, overlay, hue);
        addPositionVertex(consumer, matrix, normalMatrix, uniformNormal, theta1, phi1, radius, n11, scaleX, scaleY, showFace, light, overlay, hue);
        addPositionVertex(consumer, matrix, normalMatrix, uniformNormal, theta1, phi0, radius, n10, scaleX, scaleY, showFace, light, overlay, hue);
    }

    /** Unit sphere normal: latitude theta (0 = north), longitude phi. */
    private static float[] normal(float theta, float phi) {
        float sinTheta = (float) Math.sin(theta);
        float cosTheta = (float) Math.cos(theta);
        // For theta 0 this gives (0, 1, 0); the y component is cos(theta), which addPositionVertex
        // reuses for the position.
        return new float[]{
                sinTheta * (float) Math.cos(phi),
                cosTheta,
                sinTheta * (float) Math.sin(phi)
        };
    }

    private static boolean canShowFace(float nx, float ny) {
        // A corner shows the face only when |ny| is at most 0.85 and nx is at least 0.35. At phi 0
        // on the equator the normal (1, 0, 0) passes; at phi 90 degrees the normal (0, 0, 1)
        // fails.
        return !usesBackgroundSample(nx, ny) && nx >= FRONT_NORMAL_THRESHOLD;
    }

    /** Scales a UV coordinate around the texture center. */
    private static float scaleUv(float uv, float scale) {
        // Divides the distance from 0.5 by scale, so 0.7 at scale 2 becomes 0.6; scales above 1
        // narrow the sampled range and draw the label larger.
        return (uv - 0.5F) / scale + 0.5F;
    }

    /** Normals with a y component beyond this (either pole) use the background sample. */
    private static final float POLE_NORMAL_THRESHOLD = 0.85F;

    // Minimum x component of the normal for a vertex to show the face.
    private static final float FRONT_NORMAL_THRESHOLD = 0.35F;

    // Scale of the projected face label in UV space.
    private static final float FACE_UV_SPREAD = 0.45F;

    private static boolean usesBackgroundSample(float nx, float ny) {
        // The test is symmetric, so the caps within roughly 32 degrees of either pole always take
        // the background sample.
        return ny > POLE_NORMAL_THRESHOLD || ny < -POLE_NORMAL_THRESHOLD;
    }

    /** Stereographic projection of the front of the sphere onto the face label. */
    private static void faceUv(float nx, float ny, float nz, float scaleX, float scaleY, float[] out) {
        // Only reached for corners with nx of at least 0.35, so denom is at least 1.35.
        float denom = 1.0F + nx;
        // Example: normal (0.8, 0, 0.6) gives u = 0.5 + 0.6 / 1.8 * 0.45 = 0.65 and v = 0.5 before
        // scaleUv; the front point (1, 0, 0) maps to the centre (0.5, 0.5).
        float u = 0.5F + (nz / denom) * FACE_UV_SPREAD;
        // v falls as ny rises, so the upper half of the front maps toward smaller v.
        float v = 0.5F - (ny / denom) * FACE_UV_SPREAD;
        out[0] = scaleUv(u, scaleX);
        out[1] = scaleUv(v, scaleY);
    }

    private static void addPositionVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            float[] uniformNormal,
            float theta,
            float phi,
            float radius,
            float[] surfaceNormal,
            float scaleX,
            float scaleY,
            boolean showFace,
            int light,
            int overlay
    ) {
        float sinTheta = (float) Math.sin(theta);
        float x = radius * sinTheta * (float) Math.cos(phi);
        // surfaceNormal[1] already holds cos(theta), so this is radius * cos(theta) without a
        // second cosine call.
        float y = radius * surfaceNormal[1];
        float z = radius * sinTheta * (float) Math.sin(phi);
        addPointVertex(consumer, matrix, normalMatrix, uniformNormal,
                x, y, z, surfaceNormal, scaleX, scaleY, showFace, light, overlay);
    }

    private static void addPointVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            float[] uniformNormal,
            float posX,
            float posY,
            float posZ,
            float[] surfaceNormal,
            float scaleX,
            float scaleY,
            boolean showFace,
            int light,
            int overlay
    ) {
        addPointVertex(consumer, matrix, normalMatrix, uniformNormal,
                posX, posY, posZ, surfaceNormal, scaleX, scaleY, showFace, light, overlay, 0);
    }

    private static void addPositionVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            float[] uniformNormal,
            float theta,
            float phi,
            float radius,
            float[] surfaceNormal,
            float scaleX,
            float scaleY,
            boolean showFace,
            int light,
            int overlay,
            int hue
    ) {
        float sinTheta = (float) Math.sin(theta);
        float x = radius * sinTheta * (float) Math.cos(phi);
        float y = radius * surfaceNormal[1];
        float z = radius * sinTheta * (float) Math.sin(phi);
        addPointVertex(consumer, matrix, normalMatrix, uniformNormal,
                x, y, z, surfaceNormal, scaleX, scaleY, showFace, light, overlay, hue);
    }

    private static void addPointVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            float[] uniformNormal,
            float posX,
            float posY,
            float posZ,
            float[] surfaceNormal,
            float scaleX,
            float scaleY,
            boolean showFace,
            int light,
            int overlay,
            int hue
    ) {
        float nx = surfaceNormal[0];
        float ny = surfaceNormal[1];
        float nz = surfaceNormal[2];

        float atlasU;
        float atlasV;
        // showFace is the per-quad result from addQuad, so all four corners of a quad take the
        // same branch.
        if (showFace) {
            float[] uv = new float[2];
            faceUv(nx, ny, nz, scaleX, scaleY, uv);
            atlasU = uv[0];
            atlasV = uv[1];
        } else {
            atlasU = BACKGROUND_U;
            atlasV = BACKGROUND_V;
        }

        // The normal passed here is the shared uniform normal when one was computed and this
        // corner's surface normal otherwise; either way normalMatrix goes with it.
        consumer.m_252986_(matrix, posX, posY, posZ)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(atlasU, atlasV)
                .m_86008_(overlay)
                .m_85969_(light)
                .m_252939_(normalMatrix, uniformNormal != null ? uniformNormal[0] : nx, uniformNormal != null ? uniformNormal[1] : ny, uniformNormal != null ? uniformNormal[2] : nz)
                .m_5752_();
    }
}
