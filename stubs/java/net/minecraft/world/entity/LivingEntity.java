// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends net.minecraft.world.entity.Entity {
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public void m_5618_(float yaw) {
        this.f_20883_ = yaw;
    }

    /**
     * Both hands are always empty in this stub, unlike LivingEntity, which reads its equipment
     * slots.
     */
    public ItemStack m_21205_() {
        return ItemStack.f_41583_;
    }

    public ItemStack m_21206_() {
        return ItemStack.f_41583_;
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }
}
