// Stand-in for Minecraft Forge 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraftforge.fml;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.javafmlmod.FMLModContainer;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** A mod that has begun to load, with its mod bus. */
    public Optional<? extends ModContainer> getModContainerById(String modId) {
        // Makes a new container each call. Forge keeps one per mod.
        return ModLoadingContext.forMod(modId).map(context -> new FMLModContainer(context.getModEventBus()));
    }

    /** Called as each mod is constructed. */
    public void add(String modId) {
        loaded.add(modId);
    }
}
