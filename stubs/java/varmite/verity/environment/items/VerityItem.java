// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.environment.items;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import varmite.verity.entity.ModEntities;
import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.environment.sounds.ModSounds;

public class VerityItem extends Item {
    /** Ticks a dropped Verity item rests on the ground before it turns into a placed Verity. */
    private static final int SETTLE_TICKS = 20;

    public VerityItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return true;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237113_("Verity");
    }

    /** Returning true skips the item entity's own update. */
    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || !entity.m_20096_() || entity.f_19797_ < SETTLE_TICKS) {
            return false;
        }
        VerityEntity verity = ModEntities.VERITY_ENTITY.get().m_20615_(level);
        verity.setVariant(VerityVariants.fromStack(stack));
        verity.m_7678_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), 0.0F);
        level.m_7967_(verity);
        level.m_5594_(null, entity.m_20183_(), ModSounds.PLACE.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
        entity.m_146870_();
        return true;
    }
}
