// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemExpireEvent;

public class ItemEntity extends net.minecraft.world.entity.Entity {
    private ItemStack stack;
    private UUID thrower;
    private int age;
    public int lifespan = 6000;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(null, level);
        this.width = 0.25F;
        this.height = 0.25F;
        this.eyeHeight = 0.2125F;
        this.stack = stack;
        m_6034_(x, y, z);
    }

    public ItemStack m_32055_() {
        return stack;
    }

    public void setThrower(UUID thrower) {
        this.thrower = thrower;
    }

    public Entity m_19749_() {
        if (thrower == null || m_9236_() == null) return null;
        for (Entity entity : m_9236_().allEntities()) {
            if (thrower.equals(entity.m_20148_())) return entity;
        }
        return null;
    }

    // The item's own update may take over the tick (Forge's onEntityItemUpdate). At the end of its
    // lifespan the item despawns, unless an ItemExpireEvent listener cancels that: then it lives on.
    @Override
    public void m_8119_() {
        if (stack.m_41720_().onEntityItemUpdate(stack, this)) return;
        super.m_8119_();
        if (m_9236_().m_5776_() || ++age < lifespan) return;
        if (MinecraftForge.EVENT_BUS.post(new ItemExpireEvent(this))) lifespan += 6000;
        else m_146870_();
    }

    // A touching player picks up what fits in the inventory; an emptied drop is removed.
    public void m_6123_(Player player) {
        // Takes the stack at once, unlike Minecraft, which first waits out the drop's pickup
        // delay.
        if (m_9236_().m_5776_() || m_213877_()) return;
        player.m_150109_().m_36054_(stack);
        if (stack.m_41619_()) m_146870_();
    }
}
