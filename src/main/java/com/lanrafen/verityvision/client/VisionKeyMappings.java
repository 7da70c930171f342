/*
 * Defines the two key bindings as static fields that VisionKeyHandler reads, and registers them
 * when the mod event bus fires RegisterKeyMappingsEvent; both share one category translation key.
 */
package com.lanrafen.verityvision.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Registers the capture and delete-capture keybinds under their own category
 * in the Controls menu. They default to G and H.
 */
@Mod.EventBusSubscriber(modid = "smileys_verity_suite", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class VisionKeyMappings {

    public static final String CATEGORY = "key.category.verity_vision";

    /**
     * IN_GAME places the binding in Forge's in-game conflict context; the first argument is the
     * translation key for its label.
     */
    public static final KeyMapping CAPTURE = new KeyMapping("key.verity_vision.capture",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, CATEGORY);

    public static final KeyMapping DELETE_CAPTURE = new KeyMapping("key.verity_vision.delete_capture",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, CATEGORY);

    private VisionKeyMappings() {}

    /**
     * Registration has to happen in this event for the bindings to appear in Controls and to
     * receive input.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(CAPTURE);
        event.register(DELETE_CAPTURE);
    }
}
