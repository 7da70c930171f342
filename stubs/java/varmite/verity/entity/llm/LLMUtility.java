// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.entity.llm;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import varmite.verity.environment.items.ModItems;

public class LLMUtility {
    /** Drops up to a stack of the named item at the player's feet and says what happened. */
    public static String drop_item(ServerPlayer player, String itemId, int count) {
        Item item;
        try {
            item = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(itemId));
        } catch (IllegalArgumentException invalidId) {
            item = null;
        }
        if (item == null || item == Items.f_41852_) return "Error: there is no item named '" + itemId + "'.";
        if (!canDropItem(item)) return "Error: I cant drop this item because it is too rare.";
        int amount = Math.max(1, Math.min(64, count));
        player.m_9236_().m_7967_(new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                new ItemStack(item, amount)));
        return "Dropped " + amount + " of " + item.m_5524_();
    }

    /** A Verity can't make another Verity. */
    public static boolean canDropItem(Item item) {
        return item != ModItems.VERITY_ITEM.get();
    }
}
