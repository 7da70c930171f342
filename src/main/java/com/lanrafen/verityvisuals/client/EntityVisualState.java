/*
 * Keeps one mutable look-and-stretch state for each Verity entity, stored in a static concurrent
 * map keyed by the entity's UUID. tickAll runs every entity's tick once per call and drops states
 * whose entity was not in the iterable, so callers must pass every live entity. Each tick first
 * copies the current values into the prev fields. It then eases yaw and pitch toward the player
 * found within LOOK_RANGE and steps a damped spring for the deform amount. Renderers read each
 * prev and current pair and interpolate between them with the partial tick.
 */
package com.lanrafen.verityvisuals.client;

import com.lanrafen.verityvisuals.compat.VoiceAmplitudeCompat;
import com.lanrafen.verityvisuals.config.VisualsConfig;
import com.lanrafen.verityvisuals.config.VisualsDefaults;
import com.lanrafen.verityvisuals.render.LookAtUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import varmite.verity.entity.verity.VerityEntity;

/** Per-Verity tracking: look toward the nearest player + speech stretch. */
public final class EntityVisualState {
    public float lookYaw;
    public float lookPitch;
    public float prevLookYaw;
    public float prevLookPitch;
    /**
     * Targets after a first smoothing pass. lookYaw and lookPitch then follow these at the
     * configured speed, so the look eases in two stages.
     */
    public float smoothedTargetYaw;
    public float smoothedTargetPitch;
    public boolean lookInitialized;
    /**
     * Decided once, during initialization, when the player's yaw was within KEYBIND_YAW_TOLERANCE
     * of the body yaw. Such entities snap straight to the player every tick instead of easing.
     */
    public boolean keybindPlaced;

    /**
     * Stretch from speech. prevDeform holds last tick's value for interpolation, and
     * deformVelocity is the spring's velocity, carried across ticks.
     */
    public float currentDeform;
    public float prevDeform;
    public float deformVelocity;

    private static final float TARGET_SMOOTHING = 0.28f;
    private static final float KEYBIND_YAW_TOLERANCE = 20f;
    private static final double LOOK_RANGE = 16.0;

    /**
     * Shared by all entities. Only tickAll removes entries.
     */
    private static final Map<UUID, EntityVisualState> STATES = new ConcurrentHashMap<>();

    private EntityVisualState() {}

    public static EntityVisualState get(VerityEntity entity) {
        // Creates a fresh, uninitialized state on first request, so a renderer can call this
        // before any tick has run.
        return STATES.computeIfAbsent(entity.m_20148_(), id -> new EntityVisualState());
    }

    public static void tickAll(Iterable<VerityEntity> entities) {
        // Ids seen in this call. Every other entry in STATES is pruned below, so an empty iterable
        // clears all states.
        Map<UUID, Boolean> live = new ConcurrentHashMap<>();
        for (VerityEntity entity : entities) {
            live.put(entity.m_20148_(), Boolean.TRUE);
            get(entity).tick(entity);
        }
        Iterator<Map.Entry<UUID, EntityVisualState>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            if (!live.containsKey(it.next().getKey())) {
                it.remove();
            }
        }
    }

    public void tick(VerityEntity entity) {
        tickLook(entity);
        tickDeform(entity);
    }

    public void ensureInitialLook(VerityEntity entity) {
        if (lookInitialized) return;
        initializeLook(entity);
    }

    private void tickLook(VerityEntity entity) {
        // Set before any early return, so a look that holds still is not drawn easing again.
        prevLookYaw = lookYaw;
        prevLookPitch = lookPitch;
        if (!VisualsConfig.active()) return;
        if (!lookInitialized) {
            initializeLook(entity);
        }
        // With no player in range the angles stay put, and because prev was just copied, the
        // render shows no motion.
        Player nearest = entity.m_9236_().m_45930_(entity, LOOK_RANGE);
        if (nearest == null) return;
        float[] look = LookAtUtil.lookToward(entity, nearest);

        // The snap also overwrites prev, so keybind-placed entities turn with no interpolation
        // between ticks.
        if (keybindPlaced) {
            applyLookSnap(look[0], look[1]);
            return;
        }

        // The first stage moves 28% of the remaining angle each tick. Example: starting at 0 with
        // a target of 100 gives 28, then about 48.2.
        smoothedTargetYaw = rotLerp(TARGET_SMOOTHING, smoothedTargetYaw, look[0]);
        smoothedTargetPitch = Mth.m_14179_(TARGET_SMOOTHING, smoothedTargetPitch, look[1]);

        float follow = VisualsConfig.lookFollowSpeed();
        lookYaw = rotLerp(follow, lookYaw, smoothedTargetYaw);
        lookPitch = Mth.m_14179_(follow, lookPitch, smoothedTargetPitch);
    }

    private void initializeLook(VerityEntity entity) {
        // Placement is checked before the snap to body yaw with level pitch. Afterwards
        // lookInitialized is true even when no player was in range, so the check never repeats.
        detectKeybindPlacement(entity);
        applyLookSnap(entity.m_146908_(), 0f);
    }

    private void detectKeybindPlacement(VerityEntity entity) {
        Player nearest = entity.m_9236_().m_45930_(entity, LOOK_RANGE);
        if (nearest == null) return;
        float[] look = LookAtUtil.lookToward(entity, nearest);
        // Example: a player at yaw 95 and a body yaw of 80 give a delta of 15, which is under 20,
        // so keybindPlaced becomes true.
        float delta = Math.abs(Mth.m_14177_(look[0] - entity.m_146908_()));
        keybindPlaced = delta < KEYBIND_YAW_TOLERANCE;
    }

    private void applyLookSnap(float yaw, float pitch) {
        smoothedTargetYaw = yaw;
        smoothedTargetPitch = pitch;
        lookYaw = yaw;
        lookPitch = pitch;
        prevLookYaw = yaw;
        prevLookPitch = pitch;
        lookInitialized = true;
    }

    private void tickDeform(VerityEntity entity) {
        prevDeform = currentDeform;
        if (!VisualsConfig.active()) {
            currentDeform = 0f;
            deformVelocity = 0f;
            return;
        }
        float amplitude = 0f;
        // A positive value is used directly. A negative value lets the talking fallback run, and
        // exactly zero leaves the amplitude at zero.
        float voiceAmp = VoiceAmplitudeCompat.getAmplitude(entity.m_19879_());
        if (voiceAmp > 0f) {
            amplitude = voiceAmp;
        } else if (voiceAmp < 0f && HelperEntityRenderer.isVisuallyTalking(entity)) {
            // The pulse factor varies with the entity's tick count f_19797_ and scales
            // TALKING_AMPLITUDE.
            float pulse = 0.65f + 0.35f * Mth.m_14031_(entity.f_19797_ * 0.55f);
            amplitude = (float) VisualsDefaults.TALKING_AMPLITUDE * pulse;
        }

        float target = amplitude * VisualsConfig.stretchMultiplier();
        // Spring step: velocity gains stiffness times the gap to the target, is then damped, and
        // is then added to deform. Example with stiffness 0.5 and damping 0.8: deform 0 and target
        // 1 give velocity 0.4 and deform 0.4.
        deformVelocity += (target - currentDeform) * VisualsConfig.springStiffness();
        deformVelocity *= (float) VisualsDefaults.SPRING_DAMPING;
        currentDeform += deformVelocity;
        // Keeps deform between -0.8 and 3, so the renderer's height factor 1 + deform stays
        // between 0.2 and 4. Velocity itself is not clamped.
        currentDeform = Mth.m_14036_(currentDeform, -0.8f, 3f);
    }

    private static float rotLerp(float delta, float start, float end) {
        return start + delta * Mth.m_14177_(end - start);
    }
}
