// Stand-in for Minecraft Forge 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

/** What one mod registers while it loads: its mod bus, its configs and its extension points. */
public class ModLoadingContext {
    private static final Map<String, ModLoadingContext> MODS = new ConcurrentHashMap<>();
    private static volatile ModLoadingContext active;

    private final String modId;
    private final IEventBus modEventBus = new EventBus();
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new ConcurrentHashMap<>();

    private ModLoadingContext(String modId) {
        this.modId = modId;
    }

    /** The context of the mod being loaded or called now. */
    public static ModLoadingContext get() {
        // All threads share one context, which is null until a mod is activated. Forge keeps one
        // per thread.
        return active;
    }

    /** Makes a mod's context the current one, creating it on first use. */
    public static ModLoadingContext activate(String modId) {
        ModList.get().add(modId);
        active = MODS.computeIfAbsent(modId, ModLoadingContext::new);
        return active;
    }

    public static Optional<ModLoadingContext> forMod(String modId) {
        return Optional.ofNullable(MODS.get(modId));
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /** Set by a launcher: loads each config as it is registered, as the config files are read at start. */
    public static volatile Consumer<ModConfig> configLoader;

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, modId, fileName);
        configs.add(config);
        Consumer<ModConfig> loader = configLoader;
        if (loader != null) loader.accept(config);
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getExtensionPoint(Class<T> point) {
        return Optional.ofNullable((Supplier<T>) extensionPoints.get(point)).map(Supplier::get);
    }
}
