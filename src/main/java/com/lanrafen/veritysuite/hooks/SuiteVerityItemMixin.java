/*
 * Adds owner rules to VerityItem. Dropping a stack owned by someone else is refused, and an
 * unowned stack is stamped with the dropper's ownership before it leaves. The displayed name comes
 * from a non-blank VerityName string on the stack when one is present.
 */
package com.lanrafen.veritysuite.hooks;

import com.lanrafen.veritysuite.server.PlayerVerityRecord;
import com.lanrafen.veritysuite.server.SuiteTags;
import com.lanrafen.veritysuite.server.SuiteWorldData;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import varmite.verity.environment.items.VerityItem;

@Mixin(value = VerityItem.class, remap = false)
public final class SuiteVerityItemMixin {
    @Inject(method = "onDroppedByPlayer", at = @At("HEAD"), cancellable = true, remap = false)
    private void suite$ownerDrop(ItemStack stack, Player player, CallbackInfoReturnable<Boolean> cir) {
        UUID owner = SuiteTags.owner(stack);
        if (owner != null && !owner.equals(player.m_20148_())) {
            // setReturnValue supplies false and also skips the original body, so the other
            // player's drop does not go ahead.
            cir.setReturnValue(false);
            return;
        }
        if (owner == null && player.m_9236_() instanceof ServerLevel level
                && player instanceof ServerPlayer serverPlayer) {
            PlayerVerityRecord record = SuiteWorldData.get(level).record(serverPlayer.m_20148_());
            // On the server, a player whose record has a valid profile gets the full tags from
            // SuiteTags.apply. In every other unowned case, including off the server, only the
            // SuiteOwner UUID is written.
            if (record.hasValidProfile()) SuiteTags.apply(stack, record);
            else stack.m_41784_().m_128362_("SuiteOwner", player.m_20148_());
        } else if (owner == null) stack.m_41784_().m_128362_("SuiteOwner", player.m_20148_());
    }

    @Inject(method = {"getName", "m_7626_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void suite$profileName(ItemStack stack, CallbackInfoReturnable<Component> cir) {
        // Read without creating a tag, so an untagged stack stays untagged.
        String name = stack.m_41783_() == null ? "" : stack.m_41783_().m_128461_("VerityName");
        // A trademark sign is appended to the stored name, so VerityName "Nova" shows as "Nova™".
        // A blank or missing name leaves the original getName result in place.
        if (!name.isBlank()) cir.setReturnValue(Component.m_237113_(name + "™"));
    }
}
