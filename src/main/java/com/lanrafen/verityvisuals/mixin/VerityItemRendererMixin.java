/*
 * Intercepts the Verity item renderer's render method. While visuals are active, a HEAD hook hands
 * the draw to HelperItemRenderer and cancels the original. Otherwise the original body runs, and a
 * redirect swaps its config value reads for the profile hue on owned or profiled Suite items. The
 * stack for that check is captured at the start of each call.
 */
package com.lanrafen.verityvisuals.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanrafen.veritysuite.server.SuiteTags;
import com.lanrafen.verityvisuals.client.HelperItemRenderer;
import com.lanrafen.verityvisuals.config.VisualsConfig;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeConfigSpec;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.environment.items.client.VerityItemRenderer;

/**
 * Hooks into Verity's item renderer: while visuals are active the helper item renderer
 * draws the item instead; otherwise Suite-owned items are tinted by their profile hue.
 */
@Mixin(value = VerityItemRenderer.class, remap = false)
public class VerityItemRendererMixin {

    // Stack of the current render call, read by the hue redirect inside the same call.
    @Unique
    private ItemStack suite$currentStack = ItemStack.f_41583_;

    /**
     * With require = 0, this hook and the redirect are skipped quietly if their target is not
     * found, and the field then stays the empty stack.
     */
    @Inject(method = "m_108829_", at = @At("HEAD"), remap = false, require = 0)
    private void suite$captureStack(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay, CallbackInfo ci) {
        suite$currentStack = stack;
    }

    /**
     * No ordinal is given, so every ConfigValue.get() call in the render method is routed here.
     */
    @Redirect(
        method = "m_108829_",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraftforge/common/ForgeConfigSpec$ConfigValue;get()Ljava/lang/Object;"),
        remap = false,
        require = 0
    )
    private Object suite$profileHue(ForgeConfigSpec.ConfigValue<?> value) {
        // The hue is used only for a non-empty Suite item that has an owner or a non-blank profile
        // id.
        if (suite$currentStack != null && !suite$currentStack.m_41619_()
            && SuiteTags.isSuiteItem(suite$currentStack)
            && (SuiteTags.owner(suite$currentStack) != null
               || !SuiteTags.profileId(suite$currentStack).isBlank())) {
            return SuiteTags.hue(suite$currentStack);
        }
        // Any other stack gets the config value's own result.
        return value.get();
    }

    @Inject(method = "m_108829_", at = @At("HEAD"), cancellable = true, remap = false)
    private void verityVisuals$helperItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay, CallbackInfo ci) {
        // With visuals off, the original render body runs, including the hue redirect.
        if (!VisualsConfig.active()) return;
        HelperItemRenderer.render(stack, displayContext, poseStack, bufferSource, packedLight);
        // Cancelling at the head skips the whole original body, so the hue redirect is never
        // reached while visuals are active.
        ci.cancel();
    }
}
