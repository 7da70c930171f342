package com.lanrafen.verityvisuals.client;

import com.lanrafen.verityvisuals.config.VisualsConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import varmite.verity.entity.verity.VerityEntity;

/**
 * Client tick dispatcher for the Verity visuals pipeline.
 *
 * At END of every client tick, while visuals are active:
 *   1. {@link SpeechFaceState#tick()} is advanced.
 *   2. Every loaded {@link VerityEntity} is collected and handed to
 *      {@link EntityVisualState#tickAll}, unless there is no level or the
 *      game is paused.
 */
@Mod.EventBusSubscriber(modid = "smileys_verity_suite", value = Dist.CLIENT)
public final class VisualsClientEvents {
    private VisualsClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Tick events fire in both START and END phases; only END proceeds, so the face state and
        // entity visuals advance once per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        if (!VisualsConfig.active()) return;

        SpeechFaceState.tick();

        Minecraft mc = Minecraft.m_91087_();
        // No level means no entities to walk; when paused, the return also freezes entity visuals,
        // but the speech face state above has already ticked.
        if (mc.f_91073_ == null || mc.m_91104_()) return;

        List<VerityEntity> entities = new ArrayList<>();
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof VerityEntity v) entities.add(v);
        }
        EntityVisualState.tickAll(entities);
    }

    /** While visuals are active a Verity is drawn as the sphere instead of by its own renderer. */
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        if (!(event.getEntity() instanceof VerityEntity verity) || !VisualsConfig.active()) return;
        event.setCanceled(true);
        HelperEntityRenderer.render(verity, event.getPartialTick(), event.getPoseStack(),
                event.getMultiBufferSource(), event.getPackedLight());
    }
}
