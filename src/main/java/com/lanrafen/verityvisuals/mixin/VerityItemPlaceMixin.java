/*
 * Wraps VerityItem.onEntityItemUpdate. The HEAD hook stores the dropped ItemEntity in a
 * thread-local and, on the server, records its facing yaw once per drop. The spawn redirect reads
 * that drop to place the new VerityEntity, moves it to a safe spot, and copies the Suite owner and
 * profile tags from the item. The RETURN hook clears the thread-local, so the redirect only sees
 * the drop of the update it runs inside. A second redirect drops the placement sound while visuals
 * are active.
 */
package com.lanrafen.verityvisuals.mixin;

import com.lanrafen.veritysuite.api.SuiteVerityAccess;
import com.lanrafen.veritysuite.server.ProfileService;
import com.lanrafen.veritysuite.server.SuiteTags;
import com.lanrafen.verityvisuals.client.HelperDroppedItemRenderer;
import com.lanrafen.verityvisuals.config.VisualsConfig;
import com.lanrafen.verityvisuals.render.SpawnSafetyUtil;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.environment.items.VerityItem;

/**
 * Spawns Verity from a dropped item at the item's position and facing, moved to a safe
 * spot, copies the Suite profile stored on the item onto the spawned entity, and
 * silences the placement sound while visuals are active.
 */
@Mixin(value = VerityItem.class, remap = false)
public class VerityItemPlaceMixin {

    // The dropped item whose update is running, read by the spawn redirect below.
    private static final ThreadLocal<ItemEntity> CURRENT_DROP =
        new ThreadLocal<>();

    @Inject(method = "onEntityItemUpdate", at = @At("HEAD"), remap = false)
    private void verityVisuals$beginDropUpdate(ItemStack stack,
                                               ItemEntity entity,
                                               CallbackInfoReturnable<Boolean> cir) {
        // The drop is stored before the active check because profile copying in the spawn redirect
        // runs even when visuals are off.
        CURRENT_DROP.set(entity);
        if (!VisualsConfig.active()) return;
        // Only the server side records the yaw.
        if (entity.m_9236_().m_5776_()) return;
        // The captured flag makes the yaw get computed once per item entity; later ticks keep the
        // first stored value.
        if (entity.getPersistentData().m_128471_(HelperDroppedItemRenderer.FACING_CAPTURED_KEY)) return;
        float yaw = HelperDroppedItemRenderer.resolveDropFacingYaw(entity);
        entity.getPersistentData().m_128350_(HelperDroppedItemRenderer.FACING_YAW_KEY, yaw);
        entity.getPersistentData().m_128379_(HelperDroppedItemRenderer.FACING_CAPTURED_KEY, true);
        // The same yaw is applied to the item entity itself, so its rotation and the stored tag
        // agree.
        entity.m_146922_(yaw);
    }

    @Inject(method = "onEntityItemUpdate", at = @At("RETURN"), remap = false)
    private void verityVisuals$endDropUpdate(ItemStack stack,
                                             ItemEntity entity,
                                             CallbackInfoReturnable<Boolean> cir) {
        // Clearing on return keeps a later update on this thread from reading a stale drop.
        CURRENT_DROP.remove();
    }

    /**
     * This replaces the position-and-rotation call on the new Verity. When visuals are active it
     * takes the item's coordinates and resolved facing yaw; pitch always comes from the original
     * call.
     */
    @Redirect(method = "onEntityItemUpdate", at = @At(
        value = "INVOKE",
        target = "Lvarmite/verity/entity/verity/VerityEntity;m_7678_(DDDFF)V",
        remap = false
    ), remap = false)
    private void verityVisuals$spawnFromDroppedItem(VerityEntity spawned, double x, double y, double z,
                                                    float yaw, float pitch) {
        // While visuals are active, spawn at the dropped item's position and facing.
        ItemEntity itemEntity = CURRENT_DROP.get();
        if (VisualsConfig.active() && itemEntity != null) {
            yaw = HelperDroppedItemRenderer.resolveFacingYaw(itemEntity);
            x = itemEntity.m_20185_();
            y = itemEntity.m_20186_();
            z = itemEntity.m_20189_();
        }
        // The safety adjustment runs whether or not visuals are active, and only on a ServerLevel.
        if (spawned.m_9236_() instanceof ServerLevel level) {
            Vec3 safe = SpawnSafetyUtil.resolveSafePosition(level, spawned, x, y, z);
            x = safe.f_82479_;
            y = safe.f_82480_;
            z = safe.f_82481_;
        }
        // Position and rotation are applied before any tags are copied, so markPlaced below sees
        // the final placement.
        spawned.m_7678_(x, y, z, yaw, pitch);
        // The drop is read again, independent of the active check, so profile data is copied even
        // with visuals off.
        ItemEntity drop = CURRENT_DROP.get();
        if (drop != null && SuiteTags.isSuiteItem(drop.m_32055_())) {
            ItemStack suiteItem = drop.m_32055_();
            UUID owner = SuiteTags.owner(suiteItem);
            // A Suite item with no owner spawns without any profile data copied.
            if (owner != null) {
                spawned.setOwnerUUID(owner);
                spawned.getPersistentData().m_128362_("SuiteOwner", owner);
                // CompoundTag string reads return an empty string for missing keys, which is why
                // the checks below use isBlank. The profile id is written even when blank, while
                // json and nonce are written only when present.
                String id = suiteItem.m_41784_().m_128461_("SuiteProfileId");
                String json = suiteItem.m_41784_().m_128461_("SuiteProfileJson");
                String nonce = suiteItem.m_41784_().m_128461_("SuiteNonce");
                String name = suiteItem.m_41784_().m_128461_("VerityName");
                String fish = suiteItem.m_41784_().m_128461_("VerityFishVoiceId");
                spawned.getPersistentData().m_128359_("SuiteProfileId", id);
                if (!json.isBlank()) spawned.getPersistentData().m_128359_("SuiteProfileJson", json);
                if (!nonce.isBlank()) spawned.getPersistentData().m_128359_("SuiteNonce", nonce);
                // Custom profiles carry their identity and rules text on the item.
                String identity = suiteItem.m_41784_().m_128461_("VerityIdentity");
                String rules = suiteItem.m_41784_().m_128461_("VerityCustomRules");
                if (!identity.isBlank()) spawned.getPersistentData().m_128359_("VerityIdentity", identity);
                if (!rules.isBlank()) spawned.getPersistentData().m_128359_("VerityCustomRules", rules);
                if (spawned instanceof SuiteVerityAccess suiteAccess) {
                    // A missing VerityHue key reads as 0.
                    suiteAccess.suiteSetProfile(id, name, fish, suiteItem.m_41784_().m_128451_("VerityHue"));
                }
                // The name becomes the entity's visible custom name only when it is non-blank.
                if (!name.isBlank()) {
                    spawned.m_6593_(Component.m_237113_(name));
                    spawned.m_20340_(true);
                }
                // Runs after every owner and profile tag is written.
                ProfileService.markPlaced(spawned);
            }
        }
        // The stored yaw is the final one passed to the entity, which is the item's facing when
        // visuals are active.
        if (VisualsConfig.active()) {
            spawned.getPersistentData().m_128350_(HelperDroppedItemRenderer.SPAWN_FACING_YAW_KEY, yaw);
            spawned.getPersistentData().m_128379_("WasThrown", true);
        }
    }

    /**
     * This intercepts the level sound call inside the item update.
     */
    @Redirect(method = "onEntityItemUpdate", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/server/level/ServerLevel;m_5594_(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FF)V",
        remap = false
    ), remap = false)
    private void verityVisuals$suppressThrowPlaceSound(ServerLevel level, Player player,
                                                       BlockPos pos, SoundEvent event, SoundSource source,
                                                       float volume, float pitch) {
        // Silence the placement sound while visuals are active.
        if (VisualsConfig.active()) return;
        // With visuals off, the original sound call is forwarded unchanged.
        level.m_5594_(player, pos, event, source, volume, pitch);
    }
}
