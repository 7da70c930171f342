// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.event;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import varmite.verity.VerityConfig;
import varmite.verity.VerityMod;
import varmite.verity.client.VerityPreviewTexture;
import varmite.verity.entity.verity.rendering.VerityEntityTexture;

@Mod.EventBusSubscriber(modid = VerityMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ConfigEventHandler {
    /** A reloaded config re-tints the client textures with the configured hue. */
    @SubscribeEvent
    public static void onConfigReload(ModConfigEvent.Reloading event) {
        int hue = VerityConfig.VERITY_HUE.get();
        VerityEntityTexture.applyHue(hue);
        VerityPreviewTexture.applyHue(hue);
    }
}
