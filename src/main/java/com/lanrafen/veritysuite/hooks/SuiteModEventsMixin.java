/*
 * Changes two handlers in ModEvents. Chat-driven AI queries are dropped on multiplayer servers,
 * and interactions with a VerityEntity are checked against its owner. The HEAD hook on
 * onPlayerInteract runs before the target's own body and can cancel both the Forge event and that
 * body. The TAIL hook runs afterwards and passes the item in the used hand to ProfileService for
 * rebinding.
 */
package com.lanrafen.veritysuite.hooks;

import com.lanrafen.veritysuite.server.HeldVerityRegistry;
import com.lanrafen.veritysuite.server.ProfileService;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import varmite.verity.entity.llm.AiManager;
import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.event.ModEvents;

@Mixin(value = ModEvents.class, remap = false)
public final class SuiteModEventsMixin {
    // On multiplayer servers plain chat no longer triggers the AI.
    @Redirect(method = "onPlayerChat",
            at = @At(value = "INVOKE",
                    target = "Lvarmite/verity/entity/llm/AiManager;queryAI(Lvarmite/verity/entity/verity/VerityEntity;Ljava/lang/String;Lnet/minecraft/server/level/ServerPlayer;)V"),
            remap = false)
    private static void suite$onlyExplicitMultiplayerChat(VerityEntity verity, String prompt, ServerPlayer player) {
        // A null player can't be checked for multiplayer, so the query still runs for it. Any
        // other player on a multiplayer server gets no queryAI call from chat.
        if (player != null && ProfileService.isMultiplayerServer(player.f_8924_)) return;
        AiManager.queryAI(verity, prompt, player);
    }

    @Inject(method = "onPlayerInteract", at = @At("HEAD"), cancellable = true, remap = false)
    private static void suite$trackHeldVerity(PlayerInteractEvent.EntityInteract event, CallbackInfo ci) {
        if (event.getLevel().m_5776_()) return;
        // Only interactions where the used hand's item passes the m_41619_ check and the target is
        // a VerityEntity are handled here.
        if (event.getEntity().m_21120_(event.getHand()).m_41619_()
                && event.getTarget() instanceof VerityEntity entity) {
            UUID owner = entity.getOwnerUUID().orElse(null);
            // Another player's entity is refused. The event is cancelled with FAIL and the target
            // body is skipped, so remember is never reached for it.
            if (owner != null && !owner.equals(event.getEntity().m_20148_())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                ci.cancel();
                return;
            }
            // An unowned entity is recorded under the interacting player's UUID. An owned one is
            // recorded under its owner, who at this point is the same player.
            HeldVerityRegistry.remember(owner == null ? event.getEntity().m_20148_() : owner, entity);
        }
    }

    /**
     * require = 0 lets loading continue when no TAIL point is found. A HEAD cancel for another
     * owner's entity returns before the tail, so no rebinding happens in that case.
     */
    @Inject(method = "onPlayerInteract", at = @At("TAIL"), remap = false, require = 0)
    private static void suite$repairPickedUpItem(PlayerInteractEvent.EntityInteract event, CallbackInfo ci) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof VerityEntity entity)) return;
        ProfileService.rebindPickedUpItem(player, entity, player.m_21120_(event.getHand()));
    }
}
