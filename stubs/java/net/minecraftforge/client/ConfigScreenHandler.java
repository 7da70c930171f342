// Stand-in for Minecraft Forge 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraftforge.client;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.ModLoadingContext;

public class ConfigScreenHandler {
    /** The config screen a mod registered, built over its parent screen. */
    public static Optional<Function<Screen, Screen>> getScreenFactoryFor(String modId) {
        return ModLoadingContext.forMod(modId)
                .flatMap(context -> context.getExtensionPoint(ConfigScreenFactory.class))
                .map(ConfigScreenFactory::screenFunction);
    }

    public record ConfigScreenFactory(Function<Screen, Screen> screenFunction) {
    }
}
