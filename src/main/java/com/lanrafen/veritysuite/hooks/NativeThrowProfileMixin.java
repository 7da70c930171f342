/*
 * Carries a suite item's profile onto the VerityEntity that rightClickAir spawns. At the head of
 * the method, on the server side, the stack returned by m_41777_ for a used suite item is stored
 * in a ThreadLocal. The spawn call is then redirected so that a VerityEntity added to a
 * ServerLevel receives ProfileService.copyProfileToEntity from that stack. On return the
 * ThreadLocal is cleared. Two redirects cover the spawn call under both target names, and each
 * still adds the entity.
 */
package com.lanrafen.veritysuite.hooks;

import com.lanrafen.veritysuite.server.ProfileService;
import com.lanrafen.veritysuite.server.SuiteTags;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.event.ModEvents;

@Mixin(value = ModEvents.class, remap = false)
public final class NativeThrowProfileMixin {
    /**
     * Per-thread storage, so rightClickAir calls on different threads never see each other's
     * stack; it is set only between the head and return hooks of one call.
     */
    private static final ThreadLocal<ItemStack> SUITE_THROW_STACK = new ThreadLocal<>();

    private NativeThrowProfileMixin() {
    }

    @Inject(method = "rightClickAir", at = @At("HEAD"), remap = false, require = 0)
    private static void suite$captureThrowStack(PlayerInteractEvent.RightClickItem event, CallbackInfo callback) {
        // Events where m_5776_ is true, and items that are not suite items, store nothing, so
        // copyProfile later returns early.
        if (event != null
                && !event.getLevel().m_5776_()
                && SuiteTags.isSuiteItem(event.getItemStack())) {
            // Stored before the handler body runs, so the profile source is fixed as the click
            // begins.
            SUITE_THROW_STACK.set(event.getItemStack().m_41777_());
        }
    }

    @Inject(method = "rightClickAir", at = @At("RETURN"), remap = false, require = 0)
    private static void suite$clearThrowStack(PlayerInteractEvent.RightClickItem event, CallbackInfo callback) {
        // Clearing on each return keeps a stack from one click from reaching a later spawn on the
        // same thread.
        SUITE_THROW_STACK.remove();
    }

    @Redirect(
            method = "rightClickAir",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean suite$copyThrowProfileMapped(Level level, Entity entity) {
        copyProfile(level, entity);
        // The entity is still added through m_7967_, and its boolean result is handed back to the
        // handler as the original call's result.
        return level.m_7967_(entity);
    }

    @Redirect(
            method = "rightClickAir",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;m_7967_(Lnet/minecraft/world/entity/Entity;)Z"
            ),
            remap = false,
            require = 0
    )
    private static boolean suite$copyThrowProfileSrg(Level level, Entity entity) {
        copyProfile(level, entity);
        return level.m_7967_(entity);
    }

    private static void copyProfile(Level level, Entity entity) {
        ItemStack stack = SUITE_THROW_STACK.get();
        // The stack is null when the click was client-side or not a suite item; the suite check is
        // repeated on the stored stack, and entities other than VerityEntity are left untouched.
        if (stack == null
                || !(level instanceof ServerLevel serverLevel)
                || !(entity instanceof VerityEntity verity)
                || !SuiteTags.isSuiteItem(stack)) {
            return;
        }
        ProfileService.copyProfileToEntity(verity, stack, serverLevel);
    }
}
