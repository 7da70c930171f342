/*
 * Keeps stock ModEvents logic from acting on Verity entities that live on a server
 * ProfileService.isMultiplayerServer reports as multiplayer. On such servers it cancels the native
 * chat, damage and item-expiry handlers at their head. It also wraps writes and reads of the
 * static VerityState.verityEntity pointer: a write of a multiplayer entity is dropped, and a read
 * returns null when the stored entity is on a multiplayer server. Only rightClickAir keeps
 * unconditional writes. Every hook uses require = 0, so a target that is missing is skipped.
 */
package com.lanrafen.veritysuite.hooks;

import com.lanrafen.veritysuite.server.ProfileService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.entity.VerityState;
import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.event.ModEvents;

@Mixin(value = ModEvents.class, remap = false)
public final class NativeMultiplayerIsolationMixin {
    private NativeMultiplayerIsolationMixin() {
    }

    @Inject(method = "onPlayerChat", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void suite$disableNativeMultiplayerChat(ServerChatEvent event, CallbackInfo ci) {
        // With a null event or player, the native chat handler runs as normal.
        ServerPlayer player = event == null ? null : event.getPlayer();
        if (player != null && ProfileService.isMultiplayerServer(player.f_8924_)) {
            ci.cancel();
        }
    }

    @Inject(method = "onVerityTakeDamage", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void suite$disableGlobalDamageReaction(LivingDamageEvent event, CallbackInfo ci) {
        // Only damage to a VerityEntity whose level is a ServerLevel can be cancelled; damage to
        // any other entity passes through.
        if (event != null
                && event.getEntity() instanceof VerityEntity verity
                && verity.m_9236_() instanceof ServerLevel level
                && ProfileService.isMultiplayerServer(level.m_7654_())) {
            ci.cancel();
        }
    }

    /**
     * isMultiplayer(null) is false, so a null write in these methods always goes through and
     * clears the pointer, while a non-null entity on a multiplayer server leaves the previous
     * value in place.
     */
    @Redirect(
            method = {
                    "entitySpawnEvent",
                    "onPlayerInteract",
                    "lambda$onPlayerInteract$10",
                    "lambda$onPlayerInteract$13",
                    "lambda$onPlayerInteract$12",
                    "lambda$onPlayerInteract$11",
                    "onServerTick",
                    "lambda$onServerTick$9",
                    "onVerityTakeDamage",
                    "lambda$onVerityTakeDamage$4",
                    "onDeath",
                    "lambda$onDeath$7"
            },
            at = @At(value = "FIELD", target = "Lvarmite/verity/entity/VerityState;verityEntity:Lvarmite/verity/entity/verity/VerityEntity;", opcode = Opcodes.PUTSTATIC),
            remap = false,
            require = 0
    )
    private static void suite$ignoreGlobalEntityWrite(VerityEntity value) {
        if (!isMultiplayer(value)) {
            VerityState.verityEntity = value;
        }
    }

    @Redirect(
            method = "rightClickAir",
            at = @At(value = "FIELD", target = "Lvarmite/verity/entity/VerityState;verityEntity:Lvarmite/verity/entity/verity/VerityEntity;", opcode = Opcodes.PUTSTATIC),
            remap = false,
            require = 0
    )
    private static void suite$allowThrowEntityPointer(VerityEntity value) {
        // Writes from rightClickAir are stored even for multiplayer entities. The read redirect
        // below still hides such an entity from the methods it lists, and rightClickAir is not
        // among them.
        VerityState.verityEntity = value;
    }

    /**
     * Reads in methods outside this list, such as rightClickAir and entitySpawnEvent, still see
     * the stored entity as it is.
     */
    @Redirect(
            method = {
                    "onServerTick",
                    "lambda$onServerTick$9",
                    "onVerityTakeDamage",
                    "lambda$onVerityTakeDamage$3",
                    "lambda$onVerityTakeDamage$4",
                    "onDeath",
                    "lambda$onDeath$7",
                    "onPlayerRespawn",
                    "onDespawn",
                    "lambda$onDespawn$5",
                    "onPlayerChat",
                    "lambda$onPlayerInteract$10",
                    "lambda$onPlayerInteract$11",
                    "lambda$onPlayerInteract$12",
                    "lambda$onPlayerInteract$13"
            },
            at = @At(value = "FIELD", target = "Lvarmite/verity/entity/VerityState;verityEntity:Lvarmite/verity/entity/verity/VerityEntity;", opcode = Opcodes.GETSTATIC),
            remap = false,
            require = 0
    )
    private static VerityEntity suite$hideGlobalEntityOnMultiplayer() {
        VerityEntity value = VerityState.verityEntity;
        // The test uses the stored entity's own level, so a single-player entity stays visible
        // while a multiplayer one reads as null.
        return isMultiplayer(value) ? null : value;
    }

    @Inject(method = "onDespawn", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void suite$disableMultiplayerNativeExpiry(ItemExpireEvent event, CallbackInfo ci) {
        // For entities on a multiplayer server, expiry events skip the native despawn handler,
        // including its reads of the global pointer.
        if (event != null
                && event.getEntity().m_9236_() instanceof ServerLevel level
                && ProfileService.isMultiplayerServer(level.m_7654_())) {
            ci.cancel();
        }
    }

    @Unique
    private static boolean isMultiplayer(VerityEntity entity) {
        // A null entity, or one whose level is not a ServerLevel, counts as not multiplayer, so
        // such values pass through the redirects unchanged.
        return entity != null
                && entity.m_9236_() instanceof ServerLevel level
                && ProfileService.isMultiplayerServer(level.m_7654_());
    }
}
