/*
 * Turns a request naming an item into a dropped item stack at a Verity entity's position and
 * returns a text status. The name is first tried as a full registry id, then matched by path alone
 * against every registered item. The result is refused if LLMUtility.canDropItem rejects the item.
 */
package com.lanrafen.veritysuite.server;

import net.minecraft.server.level.ServerPlayer;

import varmite.verity.entity.verity.VerityEntity;

/** Server-side tool execution for Verity entities. */
public final class SuiteToolActions {
    private SuiteToolActions() {
    }

    /** Drop between 1 and 64 of the named item at the entity's position and return a status message. */
    public static String dropItem(ServerPlayer player, String itemId, int count, VerityEntity entity) {
        // A missing player or entity, or a removed entity, returns the same not-found message as
        // an unknown item.
        if (player == null || entity == null || entity.m_213877_()) {
            return "Error: I searched all mods but could not find an item named '" + itemId + "'.";
        }
        String requested = itemId == null ? "" : itemId.trim();
        net.minecraft.world.item.Item found = null;
        // 1. Try direct ResourceLocation first (e.g. "minecraft:iron_sword")
        if (requested.contains(":")) {
            try {
                net.minecraft.resources.ResourceLocation rl =
                        net.minecraft.resources.ResourceLocation.parse(requested);
                if (rl != null && net.minecraftforge.registries.ForgeRegistries.ITEMS.containsKey(rl)) {
                    found = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(rl);
                }
            } catch (IllegalArgumentException ignored) {
                // Not a valid ResourceLocation — fall through to the path search.
            }
        }
        // 2. Search all registered items by path (namespace stripped, exact path match required)
        if (found == null || found == net.minecraft.world.item.Items.f_41852_) {
            String searchTarget = requested.contains(":")
                    ? requested.substring(requested.indexOf(':') + 1) : requested;
            for (java.util.Map.Entry<net.minecraft.resources.ResourceKey<net.minecraft.world.item.Item>, net.minecraft.world.item.Item> entry :
                    net.minecraftforge.registries.ForgeRegistries.ITEMS.getEntries()) {
                if (entry.getKey().m_135782_().m_135815_().equals(searchTarget)) {
                    found = entry.getValue();
                    break;
                }
            }
        }
        if (found == null || found == net.minecraft.world.item.Items.f_41852_) {
            return "Error: I searched all mods but could not find an item named '" + requested + "'.";
        }
        if (!varmite.verity.entity.llm.LLMUtility.canDropItem(found)) {
            return "Error: I cant drop this item because it is too rare.";
        }
        // For example, a count of 0 becomes 1 and 100 becomes 64.
        int safeCount = Math.max(1, Math.min(64, count));
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(found, safeCount);
        // The stack is spawned in the player's level at the entity's coordinates.
        net.minecraft.world.entity.item.ItemEntity dropped =
                new net.minecraft.world.entity.item.ItemEntity(
                        player.m_9236_(),
                        entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        stack);
        player.m_9236_().m_7967_(dropped);
        return "Successfully dropped " + safeCount + " of " + found.m_5524_();
    }
}
