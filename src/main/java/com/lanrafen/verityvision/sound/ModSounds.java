/*
 * Registers one sound event, shutter, through a deferred register under the suite namespace;
 * VisionKeyHandler plays it through SHUTTER.
 */
package com.lanrafen.verityvision.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the capture shutter sound event.
 */
public final class ModSounds {

    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "smileys_verity_suite");

    /**
     * The registry name and the ResourceLocation given to the factory use the same namespace and
     * path, so both refer to smileys_verity_suite:shutter.
     */
    public static final RegistryObject<SoundEvent> SHUTTER =
            SOUND_EVENTS.register("shutter", () -> SoundEvent.m_262824_(
                    new ResourceLocation("smileys_verity_suite", "shutter")));

    private ModSounds() {}
}
