// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements net.minecraft.world.level.ItemLike {
    public Item(Properties properties) {
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    // "item.<namespace>.<path>" from the item's registry name.
    public String m_5524_() {
        for (Map.Entry<ResourceKey<Item>, Item> entry : ForgeRegistries.ITEMS.getEntries()) {
            if (entry.getValue() == this) {
                ResourceLocation id = entry.getKey().m_135782_();
                return "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
            }
        }
        // The real Item gives item.unregistered_sadface here.
        return "item.unregistered";
    }

    public Component m_7626_(ItemStack stack) {
        // This stub returns a literal holding the raw key; the real Item returns a translatable
        // component of it.
        return Component.m_237113_(m_5524_());
    }

    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return true;
    }

    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        return false;
    }

    public static class Properties {
    }
}
