// Stand-in for Minecraft Forge 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraftforge.registries;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The entries of one registry, by id, in registration order. */
public class ForgeRegistry<V> {
    private final ResourceLocation registryName;
    private final Map<ResourceLocation, V> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    public ForgeRegistry(ResourceLocation registryName) {
        this.registryName = registryName;
    }

    /**
     * Unlike Forge, this registry is never locked, so entries can still be added after loading has
     * ended.
     */
    public void register(ResourceLocation id, V value) {
        if (entries.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registration " + id + " in " + registryName);
    }

    public boolean containsKey(ResourceLocation id) {
        return entries.containsKey(id);
    }

    public V getValue(ResourceLocation id) {
        return entries.get(id);
    }

    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> result = new LinkedHashSet<>();
        synchronized (entries) {
            entries.forEach((id, value) -> result.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.create(registryName, id), value)));
        }
        return result;
    }
}
