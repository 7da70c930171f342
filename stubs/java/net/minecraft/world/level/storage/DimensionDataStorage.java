// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data by name, read from and written to {@code <directory>/<name>.dat} when a directory is set. */
public class DimensionDataStorage {
    /** Set by the launcher to the world's data folder; while null, data lives in memory only. */
    public static volatile File directory;

    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, key -> {
            File file = file(key);
            if (file == null || !file.isFile()) return factory.get();
            try {
                return loader.apply(NbtIo.m_128937_(file).m_128469_("data"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Writes every changed entry to its file. */
    public synchronized void m_78151_() {
        cache.forEach((name, data) -> {
            File file = file(name);
            if (file == null || !data.m_77764_()) return;
            // No DataVersion entry is written beside data, unlike Minecraft.
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            try {
                file.getParentFile().mkdirs();
                NbtIo.m_128944_(root, file);
                data.m_77760_(false);
            } catch (IOException e) {
                // A failed write throws here; Minecraft logs it and goes on.
                throw new UncheckedIOException(e);
            }
        });
    }

    private static File file(String name) {
        File dir = directory;
        return dir == null ? null : new File(dir, name + ".dat");
    }
}
