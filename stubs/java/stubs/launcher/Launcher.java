// Stand-in for Forge's loader start: boots Mixin, then starts the game through a transforming class loader.
package stubs.launcher;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) throws Throwable {
        IMixinTransformer transformer = bootMixin();
        TransformingClassLoader loader = new TransformingClassLoader(transformer, Launcher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        LauncherMixinService.gameLoader = loader;
        Class<?> game = loader.loadClass("stubs.launcher.game.Game");
        try {
            game.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Called by the game after start: reports targets that escaped their mixins. */
    public static void audit() {
        MixinEnvironment.getCurrentEnvironment().audit();
        if (LauncherMixinService.ERRORS.get() > 0) {
            throw new IllegalStateException("Mixin reported " + LauncherMixinService.ERRORS.get() + " error(s) at start: see above");
        }
    }

    static IMixinTransformer bootMixin() throws Exception {
        MixinBootstrap.init();
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        // The side is always CLIENT here, whereas Forge sets it from the physical side it
        // launches.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // gotoPhase is not public, so reflection moves Mixin through INIT to DEFAULT before the
        // transformer is made.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        return ((LauncherMixinService) MixinService.getService()).createTransformer();
    }

    /** The configs named in the mod jar's manifest, as Forge reads them. */
    static List<String> mixinConfigs() throws Exception {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = url.openStream()) {
                String value = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (value != null) {
                    for (String name : value.split(",")) if (!name.isBlank()) configs.add(name.trim());
                }
            }
        }
        if (configs.isEmpty()) throw new IllegalStateException("No MixinConfigs in any manifest: build the mod jar first");
        return configs;
    }
}
