/*
 * Stops a player from picking up a dropped Verity item when the item belongs to someone else, or
 * when it has no owner and the player's level is on a multiplayer server. It runs at the start of
 * the touch handler and cancels it before any pickup happens.
 */
package com.lanrafen.verityvisuals.mixin;

import com.lanrafen.veritysuite.server.ProfileService;
import com.lanrafen.veritysuite.server.SuiteTags;
import com.lanrafen.verityvisuals.config.VisualsConfig;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.environment.items.ModItems;

/**
 * Blocks ground pickup of Verity items owned by another player, and of unowned ones
 * on a multiplayer server.
 */
@Mixin(value = ItemEntity.class, remap = false)
public class ItemEntityPickupMixin {

    /**
     * Both the readable name and the m_6123_ name are listed, so the hook matches either form of
     * the method.
     */
    @Inject(method = {"playerTouch", "m_6123_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void verityVisuals$blockVerityPickup(Player player, CallbackInfo ci) {
        if (!VisualsConfig.active()) return;
        ItemEntity self = (ItemEntity) (Object) this;
        // Only Verity items are checked; every other item is picked up as usual.
        if (self.m_32055_().m_150930_(ModItems.VERITY_ITEM.get())) {
            UUID owner = SuiteTags.owner(self.m_32055_());
            // This is false whenever the player's level is not a ServerLevel, so unowned items are
            // never blocked there.
            boolean multiplayer = player.m_9236_() instanceof ServerLevel level
                && ProfileService.isMultiplayerServer(level.m_7654_());
            // Since && binds tighter than ||, the test reads: unowned on multiplayer, or owned by
            // a different UUID. An owner always picks up their own item.
            if (owner == null && multiplayer
                || owner != null && !owner.equals(player.m_20148_())) {
                ci.cancel();
            }
        }
    }
}
