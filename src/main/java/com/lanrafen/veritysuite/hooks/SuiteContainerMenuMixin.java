/*
 * Cancels a container click at its head, before any vanilla handling, when the stack in the
 * clicked slot or the stack returned by m_142621_ is a suite item owned by someone other than the
 * clicking player. Ownership is SuiteTags.owner compared with the player's m_20148_ value.
 */
package com.lanrafen.veritysuite.hooks;

import com.lanrafen.veritysuite.server.SuiteTags;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels container clicks that involve suite items owned by another player. */
@Mixin(value = AbstractContainerMenu.class, remap = false)
public abstract class SuiteContainerMenuMixin {
    @Inject(method = {"clicked", "m_150399_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void suite$ownerOnlyContainerMove(
            int slotId,
            int button,
            ClickType clickType,
            Player player,
            CallbackInfo callback
    ) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        // A negative slotId, or one at or beyond the size of f_38839_, is not used as an index;
        // ItemStack.f_41583_ is tested in its place. For example, slotId -1 with 36 slots checks
        // only that stack and the stack from m_142621_.
        if (containsForeignSuiteItem(player, slotId >= 0 && slotId < menu.f_38839_.size()
                ? menu.m_38853_(slotId).m_7993_()
                : ItemStack.f_41583_)
                || containsForeignSuiteItem(player, menu.m_142621_())) {
            callback.cancel();
        }
    }

    private static boolean containsForeignSuiteItem(Player player, ItemStack stack) {
        if (!SuiteTags.isSuiteItem(stack)) {
            return false;
        }
        UUID owner = SuiteTags.owner(stack);
        // A suite item with no owner can be moved by anyone, and so can one owned by the clicking
        // player.
        return owner != null && !owner.equals(player.m_20148_());
    }
}
