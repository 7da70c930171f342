// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.environment.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import varmite.verity.VerityMod;

public class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, VerityMod.MOD_ID);

    public static final RegistryObject<SoundEvent> INTRODUCTION = register("introduction");
    public static final RegistryObject<SoundEvent> PLACE = register("place");
    public static final RegistryObject<SoundEvent> FAVORITE_SONG = register("favorite_song");

    private static RegistryObject<SoundEvent> register(String name) {
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation(VerityMod.MOD_ID, name)));
    }
}
