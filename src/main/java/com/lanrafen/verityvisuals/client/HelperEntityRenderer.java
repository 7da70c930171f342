/*
 * Renders a live Verity as the helper sphere, combining the per-entity state from
 * EntityVisualState with the entity's client animation and speech state. Scale comes from
 * VerityAnimation while clientAnimationTicks is non-negative, and otherwise from the interpolated
 * deform. Look rotation is applied only while VisualsConfig is active. The face follows the
 * entity's variant and switches to its talking pair while SpeechFaceState reports this entity
 * speaking. EntityVisualState also calls isVisuallyTalking to drive the talking stretch when no
 * voice amplitude is available.
 */
package com.lanrafen.verityvisuals.client;

import com.velmeren.veritycartesia.tts.SpeechPlayback;
import com.mojang.blaze3d.vertex.PoseStack;
import com.lanrafen.veritysuite.api.SuiteVerityAccess;
import com.lanrafen.verityvisuals.compat.VoiceAmplitudeCompat;
import com.lanrafen.verityvisuals.config.VisualsConfig;
import com.lanrafen.verityvisuals.config.VisualsDefaults;
import com.lanrafen.verityvisuals.render.HelperSphereRenderer;
import com.lanrafen.verityvisuals.render.LookRotation;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.entity.verity.rendering.VerityAnimation;

public final class HelperEntityRenderer {
    private HelperEntityRenderer() {}

    public static void render(VerityEntity entity, float partialTick, PoseStack poseStack,
                              MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();

        EntityVisualState state = EntityVisualState.get(entity);
        if (VisualsConfig.active()) {
            // Snaps the look on the first frame, so a newly seen entity is not drawn at the
            // default zero angles before its first tick.
            state.ensureInitialLook(entity);
        }

        // Deform is interpolated between ticks; the base scale holds none of it.
        float deform = Mth.m_14179_(partialTick, state.prevDeform, state.currentDeform);
        float scaleY = 1f;
        float scaleXZ = 1f;

        double visualYOffset = 0.0d;
        boolean isAnimating = entity.clientAnimationTicks >= 0;
        if (isAnimating) {
            int ticks = entity.clientAnimationTicks;
            // Animation time counts up as the ticks run down. Example: 30 ticks left at partial
            // tick 0.5 gives 20.5.
            float exactTick = (50 - ticks) + partialTick;
            scaleY = VerityAnimation.getScaleY(exactTick);
            scaleXZ = VerityAnimation.getScaleXZ(exactTick);
            visualYOffset = VerityAnimation.getYOffset(exactTick);
        }
        // Deform is applied once, unanimated, as height stretch with half as much width shrink.
        if (!isAnimating && VisualsConfig.active()) {
            // Example with VOLUME_CONSERVATION 0.5: a deform of 0.4 gives height 1.4 and width
            // 0.8.
            scaleY *= 1f + deform;
            scaleXZ *= 1f - deform * (float) VisualsDefaults.VOLUME_CONSERVATION;
        }

        float radius = HelperSphereRenderer.sphereRadius();
        // Lifting by the scaled radius keeps the sphere's bottom on the ground as it stretches;
        // the animation offset is added on top.
        poseStack.m_85837_(0, radius * scaleY + visualYOffset, 0);
        poseStack.m_85841_(scaleXZ, scaleY, scaleXZ);

        if (VisualsConfig.active()) {
            // Interpolates between the previous and current tick angles. Yaw and pitch use
            // different Mth helpers.
            float yaw = Mth.m_14189_(partialTick, state.prevLookYaw, state.lookYaw);
            float pitch = Mth.m_14179_(partialTick, state.prevLookPitch, state.lookPitch);
            poseStack.m_252781_(LookRotation.zeroRoll(yaw, pitch));
        }

        ResourceLocation texture = resolveTexture(entity);
        // Entities that do not implement SuiteVerityAccess get hue 0.
        int hue = entity instanceof SuiteVerityAccess suite ? suite.suiteProfileHue() : 0;

        HelperSphereRenderer.renderSphere(poseStack, buffer, texture, packedLight, OverlayTexture.f_118083_, false, false, hue);
        poseStack.m_85849_();
    }

    public static ResourceLocation resolveTexture(VerityEntity entity) {
        return FaceVariantMap.resolveTexture(visualVariant(entity));
    }

    public static int resolveFace(VerityEntity entity) {
        return FaceVariantMap.resolveIndex(visualVariant(entity));
    }

    public static String visualVariant(VerityEntity entity) {
        String variant = FaceVariantMap.normalize(entity.getVariant());
        // The talking pair is used only while speech is audible for this entity; otherwise the
        // base variant is kept.
        if (SpeechFaceState.showTalkingFace(entity)) {
            return FaceVariantMap.withTalking(variant);
        }
        return variant;
    }

    /**
     * True while the entity has audible voice amplitude, is the stream's speaking entity,
     * or (without an active stream) is talking client-side.
     */
    public static boolean isVisuallyTalking(VerityEntity entity) {
        float voiceAmp = VoiceAmplitudeCompat.getAmplitude(entity.m_19879_());
        if (voiceAmp > 0f) {
            return true;
        }
        // While a stream is active, only the entity matching the speaker id counts. The id comes
        // from VoiceAmplitudeCompat first, then SpeechPlayback, and a negative id from both means
        // no entity.
        if (VoiceAmplitudeCompat.isStreamActive()) {
            int activeId = VoiceAmplitudeCompat.speakingEntityId();
            if (activeId < 0) {
                activeId = SpeechPlayback.activeEntityId();
            }
            return activeId >= 0 && entity.m_19879_() == activeId;
        }
        // With no stream, a client-side talking flag, remaining intro ticks or isTalking each make
        // the entity count as talking.
        return entity.clientIsTalking || entity.clientIntroTicks > 0 || entity.isTalking();
    }
}
