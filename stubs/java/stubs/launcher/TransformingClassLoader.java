// Stand-in for Forge's transforming class loader: child-first for the game, host, stand-in and project
// packages, passing each class's bytes through the Mixin transformer.
package stubs.launcher;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Defines each class under a listed prefix itself, from the source loader's bytes after the Mixin
 * transformer has run on them; all other names go to the parent loader first.
 */
final class TransformingClassLoader extends ClassLoader {
    private static final String[] CHILD_FIRST = {
            "com.lanrafen.", "com.velmeren.", "varmite.", "net.minecraft.", "net.minecraftforge.", "com.mojang.",
            "me.shedaniel.", "org.lwjgl.", "dev.langchain4j.model.google.", "stubs.launcher.game."
    };

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;
    private final ClassLoader source;

    TransformingClassLoader(IMixinTransformer transformer, ClassLoader source) {
        super("game", source);
        this.transformer = transformer;
        this.source = source;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!childFirst(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = read(name);
                if (bytes == null) throw new ClassNotFoundException(name);
                bytes = transformer.transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    private static boolean childFirst(String name) {
        for (String prefix : CHILD_FIRST) if (name.startsWith(prefix)) return true;
        return false;
    }

    private byte[] read(String name) throws ClassNotFoundException {
        try (InputStream in = source.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
