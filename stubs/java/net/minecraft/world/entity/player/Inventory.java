// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    /**
     * Every item stacks to 64 in this stub, while the real Inventory caps each slot at the item's
     * own maximum stack size.
     */
    private static final int MAX_STACK = 64;

    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    public int f_35977_;

    public ItemStack getSelected() {
        return f_35974_.get(f_35977_);
    }

    // Fills matching stacks first, then empty slots; what fits is taken out of the given stack.
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int slot = 0; slot < f_35974_.size() && !stack.m_41619_(); slot++) {
            ItemStack held = f_35974_.get(slot);
            if (!held.m_41619_() && held.sameItemAndTag(stack) && held.m_41613_() < MAX_STACK) {
                int moved = Math.min(MAX_STACK - held.m_41613_(), stack.m_41613_());
                held.m_41764_(held.m_41613_() + moved);
                stack.m_41764_(stack.m_41613_() - moved);
            }
        }
        for (int slot = 0; slot < f_35974_.size() && !stack.m_41619_(); slot++) {
            if (f_35974_.get(slot).m_41619_()) {
                f_35974_.set(slot, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
        return stack.m_41619_();
    }

    @Override
    public int m_6643_() {
        // This stub has 37 slots; the real Inventory also counts four armor slots, for 41.
        return f_35974_.size() + f_35976_.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot < f_35974_.size() ? f_35974_.get(slot) : f_35976_.get(slot - f_35974_.size());
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < f_35974_.size()) f_35974_.set(slot, stack);
        else f_35976_.set(slot - f_35974_.size(), stack);
    }

    @Override
    public void m_6596_() {
    }
}
