/*
 * Hooks the start of ItemEntity's playerTouch so that touching a dropped VERITY_ITEM stack can be
 * refused with ci.cancel(), which skips the rest of the target method. Stacks of any other kind
 * pass straight through. For matching stacks, the owner UUID that SuiteTags reads from the stack
 * decides the outcome.
 */
package com.lanrafen.veritysuite.hooks;

import com.lanrafen.veritysuite.server.PlayerVerityRecord;
import com.lanrafen.veritysuite.server.ProfileService;
import com.lanrafen.veritysuite.server.SuiteTags;
import com.lanrafen.veritysuite.server.SuiteWorldData;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.environment.items.ModItems;

@Mixin(value = ItemEntity.class, remap = false)
public final class SuiteItemEntityMixin {
    @Inject(method = {"playerTouch", "m_6123_"}, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void suite$ownerOnlyPickup(Player player, CallbackInfo ci) {
        ItemEntity item = (ItemEntity) (Object) this;
        if (!item.m_32055_().m_150930_(ModItems.VERITY_ITEM.get())) return;

        // A null owner is let through only outside a multiplayer server. With an owner set, the
        // touching player's UUID must match it, and the stack must still belong to that player's
        // current record.
        UUID owner = SuiteTags.owner(item.m_32055_());
        // Unowned items cannot be picked up on a multiplayer server.
        if (owner == null
                && player.m_9236_() instanceof ServerLevel level
                && ProfileService.isMultiplayerServer(level.m_7654_())) {
            ci.cancel();
            return;
        }
        if (owner != null && !owner.equals(player.m_20148_())) {
            ci.cancel();
            return;
        }
        // Outside a ServerLevel the record check is skipped, so only the two owner checks above
        // apply there. An unowned stack is never cancelled at this point.
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            PlayerVerityRecord record = SuiteWorldData.get(serverLevel).record(player.m_20148_());
            if (owner != null
                    && !SuiteTags.belongsToCurrentRecord(item.m_32055_(), record)) {
                ci.cancel();
            }
        }
    }
}
