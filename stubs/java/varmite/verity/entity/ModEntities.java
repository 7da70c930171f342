// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import varmite.verity.VerityMod;
import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.entity.veritybox.BoxEntity;

public class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, VerityMod.MOD_ID);

    public static final RegistryObject<EntityType<VerityEntity>> VERITY_ENTITY =
            ENTITY_TYPES.register("verity", () -> new EntityType<>(VerityEntity::new));
    public static final RegistryObject<EntityType<BoxEntity>> BOX_ENTITY =
            ENTITY_TYPES.register("verity_box", () -> new EntityType<>(BoxEntity::new));
}
