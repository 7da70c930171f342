/*
 * Replaces the setVariant call in the ModEvents right-click block handler. The spawned Verity, the
 * variant string, and the event's player and level are passed to PlaceLookHelper instead.
 */
package com.lanrafen.verityvisuals.mixin;

import com.lanrafen.verityvisuals.render.PlaceLookHelper;

import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.event.ModEvents;

/**
 * Applies placed-profile looks when Verity is spawned through the ModEvents
 * right-click path.
 */
@Mixin(value = ModEvents.class, remap = false)
public class ModEventsPlaceLookMixin {

    private static final String SET_VARIANT = "Lvarmite/verity/entity/verity/VerityEntity;setVariant(Ljava/lang/String;)V";

    /**
     * The original setVariant call is not made here, so the variant string reaches the entity only
     * through applyPlacedLook. The event is captured from the target method's own arguments.
     */
    @Redirect(method = "onPlayerBlockInteract", at = @At(
        value = "INVOKE",
        target = "Lvarmite/verity/entity/verity/VerityEntity;setVariant(Ljava/lang/String;)V"
    ), remap = false)
    private static void verityVisuals$blockPlaceLook(VerityEntity spawnedVerity, String variant,
                                                     PlayerInteractEvent.RightClickBlock event) {
        PlaceLookHelper.applyPlacedLook(spawnedVerity, variant, event.getEntity(), event.getLevel());
    }
}
