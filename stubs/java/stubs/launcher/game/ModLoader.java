// Stand-in for Forge's mod discovery: reads mods.toml, finds @Mod and @Mod.EventBusSubscriber classes by
// their bytes (no class is loaded to look at it), constructs each mod and registers its subscribers.
package stubs.launcher.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

final class ModLoader {
    /**
     * Only classes under these three package roots are scanned, whereas Forge scans every class of
     * each mod file.
     */
    private static final String[] ROOTS = {"com/lanrafen", "com/velmeren", "varmite"};
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    record LoadedMod(String id, String className) {}

    private record Subscriber(String className, String modId, boolean modBus, boolean client) {}

    private final Map<String, String> modClasses = new LinkedHashMap<>();
    private final List<Subscriber> subscribers = new ArrayList<>();
    private final ClassLoader classes = ModLoader.class.getClassLoader();

    ModLoader(Consumer<ModConfig> configLoader) {
        ModLoadingContext.configLoader = configLoader;
        try {
            for (String root : ROOTS) {
                for (URL url : Collections.list(classes.getResources(root))) scan(url);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The mods in loading order: each mods.toml's dependencies that are present, then its own mods. */
    List<LoadedMod> mods() {
        List<String> order = new ArrayList<>();
        try {
            for (URL url : Collections.list(classes.getResources("META-INF/mods.toml"))) {
                Config toml;
                try (InputStream in = url.openStream()) {
                    toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                List<Config> own = toml.getOrElse("mods", List.of());
                for (Config mod : own) {
                    String id = mod.get("modId");
                    List<Config> dependencies = toml.getOrElse(List.of("dependencies", id), List.of());
                    for (Config dependency : dependencies) {
                        String depId = dependency.get("modId");
                        // Only direct dependencies that are present move ahead of the mod. A
                        // missing one is skipped without error, and its version range, ordering
                        // and side are not read. Forge, by contrast, refuses to load when a
                        // mandatory dependency is missing.
                        if (modClasses.containsKey(depId) && !order.contains(depId)) order.add(depId);
                    }
                    if (!order.contains(id)) order.add(id);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<LoadedMod> mods = new ArrayList<>();
        for (String id : order) {
            String className = modClasses.get(id);
            if (className == null) throw new IllegalStateException("mods.toml names " + id + " but no @Mod class has that id");
            mods.add(new LoadedMod(id, className));
        }
        return mods;
    }

    /** Constructs the mod as the current mod, then registers its event subscribers for the client. */
    void construct(LoadedMod mod) {
        ModLoadingContext context = ModLoadingContext.activate(mod.id());
        try {
            Class.forName(mod.className(), true, classes).getConstructor().newInstance();
            for (Subscriber subscriber : subscribers) {
                if (!subscriber.modId().equals(mod.id()) || !subscriber.client()) continue;
                ModLoadingContext.activate(mod.id());
                Class<?> type = Class.forName(subscriber.className(), true, classes);
                (subscriber.modBus() ? context.getModEventBus() : MinecraftForge.EVENT_BUS).register(type);
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + mod.id() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + mod.id() + " failed to load", e);
        }
    }

    /** Reads the classes under a class folder; the game runs from the build's class folders, not a jar. */
    private void scan(URL url) throws IOException {
        Path dir;
        try {
            // Only resources in class folders can be read this way, since a resource inside a jar
            // has no path on the default file system. Forge also reads mods packed in jars.
            dir = Path.of(url.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) read(Files.readAllBytes(file));
        }
    }

    private void read(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        String className = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD.equals(descriptor)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name)) modClasses.putIfAbsent((String) value, className);
                        }
                    };
                }
                if (!SUBSCRIBER.equals(descriptor)) return null;
                String[] modId = {""};
                boolean[] modBus = {false};
                List<String> dists = new ArrayList<>();
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("modid".equals(name)) modId[0] = (String) value;
                    }

                    @Override
                    public void visitEnum(String name, String descriptor, String value) {
                        if ("bus".equals(name)) modBus[0] = "MOD".equals(value);
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String ignored, String descriptor, String value) {
                                dists.add(value);
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        boolean client = dists.isEmpty() || dists.contains("CLIENT");
                        Subscriber subscriber = new Subscriber(className, modId[0], modBus[0], client);
                        if (!subscribers.contains(subscriber)) subscribers.add(subscriber);
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
