/*
 * Forge event handlers and chat commands that connect player sessions, chat and item placement to
 * the suite's services. Login, and the end of each server tick, let ServerSessionMode.observe
 * report a switch to multiplayer, which is then passed to ProfileService. Logout and server stop
 * clear per-player chat and held-entity state, and several events refresh unowned items.
 * Right-clicking a block with a suite item stores a copy of the stack in a thread-local.
 * applyPlacement reads that copy when a Verity entity joins the level and copies owner and profile
 * tags onto the entity. clearPlacement removes the copy afterwards.
 */
package com.lanrafen.veritysuite.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.lanrafen.veritysuite.api.SuiteVerityAccess;
import com.lanrafen.veritysuite.config.SuiteConfig;
import com.lanrafen.veritysuite.network.TargetedChatPayload;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import varmite.verity.entity.verity.VerityEntity;

@Mod.EventBusSubscriber(modid = "smileys_verity_suite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SuiteServerEvents {
    /**
     * Holds the stack copy from the current suite-item right-click on this thread.
     * capturePlacement sets it and clearPlacement removes it, so a Verity entity that joins
     * between those two handlers sees it.
     */
    private static final ThreadLocal<Placement> PENDING_PLACEMENT = new ThreadLocal<>();

    private SuiteServerEvents() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Config migration and both brain syncs run before the session check and before
            // ProfileService.onLogin handles the player. The local brain is copied to the
            // integrated server only when the server is not multiplayer.
            SuiteConfig.migrateLegacy();
            if (!ProfileService.isMultiplayerServer(player.f_8924_)) {
                SuiteConfig.syncLocalBrainToIntegratedServer();
            }
            SuiteConfig.syncNativeBrainSettings();
            if (ServerSessionMode.observe(player.f_8924_, player.f_8924_.m_6846_().m_11309_())) {
                ProfileService.onSessionBecameMultiplayer(player.f_8924_);
            }
            ProfileService.onLogin(player);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the end phase is handled, so the session check runs once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Repeats the login check on every tick, so ProfileService learns of a switch to
        // multiplayer even when no login event triggers it.
        if (ServerSessionMode.observe(server, server.m_6846_().m_11309_())) {
            ProfileService.onSessionBecameMultiplayer(server);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Both clears are keyed by the player's UUID, so a player who logs back in starts
            // without the entries removed here.
            ChatService.clearOwner(player.m_20148_());
            HeldVerityRegistry.clear(player.m_20148_());
        }
    }

    /**
     * LOWEST priority lets every other respawn listener run first. The unowned-item refresh then
     * runs before the login handling is repeated for the new player entity.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ProfileService.refreshUnownedItems(player);
            ProfileService.onLogin(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExpiredItem(ItemExpireEvent event) {
        // Only server levels are handled. The nearest player within 256 blocks of the expiring
        // item has their unowned items refreshed, and nothing happens if no player is found.
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        net.minecraft.world.entity.player.Player nearest = level.m_45930_(event.getEntity(), 256);
        if (nearest instanceof ServerPlayer player) {
            ProfileService.refreshUnownedItems(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Skips the start phase, client-side levels, and every tick where the player's counter is
        // not a multiple of 20. At the normal tick rate this refreshes each player about once a
        // second.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || event.player.f_19797_ % 20 != 0) {
            return;
        }
        if (event.player instanceof ServerPlayer player) {
            ProfileService.refreshUnownedItems(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityPickup(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().m_5776_() || !(event.getTarget() instanceof VerityEntity) || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PlayerVerityRecord record = SuiteWorldData.get(player.m_284548_()).record(player.m_20148_());
        // Refreshes only when the player's record has a valid profile and the clicked Verity
        // belongs to this player. An ownerless entity yields null, which never equals the player's
        // UUID.
        if (record.hasValidProfile() && player.m_20148_().equals(((VerityEntity) event.getTarget()).getOwnerUUID().orElse(null))) {
            ProfileService.refreshUnownedItems(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Empties the services' chat queues and held-entity entries, and drops the session mode
        // kept for this server, when it stops.
        ChatService.clearQueues();
        HeldVerityRegistry.clearAll();
        ServerSessionMode.clear(event.getServer());
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // /chat public and /chat private set the mode directly. /chat mode <word> accepts any word
        // but treats only "private", in any case, as private. For example, "PRIVATE" gives
        // private, while "Public" and "xyz" both give public.
        dispatcher.register(Commands.m_82127_("chat")
                .then(Commands.m_82127_("public").executes(context -> setMode(context.getSource(), PlayerVerityRecord.ChatMode.PUBLIC)))
                .then(Commands.m_82127_("private").executes(context -> setMode(context.getSource(), PlayerVerityRecord.ChatMode.PRIVATE)))
                .then(Commands.m_82127_("mode")
                        .then(Commands.m_82129_("mode", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    builder.suggest("public");
                                    builder.suggest("private");
                                    return builder.buildFuture();
                                })
                                .executes(context -> {
                                    String value = StringArgumentType.getString(context, "mode");
                                    return setMode(context.getSource(), "private".equalsIgnoreCase(value) ? PlayerVerityRecord.ChatMode.PRIVATE : PlayerVerityRecord.ChatMode.PUBLIC);
                                }))));
        // /verityid reset resets the caller, and /verityid reset <player> needs permission level
        // 2. /verityid set <id> and /verityid <id> both submit the same id.
        dispatcher.register(Commands.m_82127_("verityid")
                .then(Commands.m_82127_("reset")
                        .executes(context -> resetProfile(context.getSource(), null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .requires(source -> source.m_6761_(2))
                                .executes(context -> resetProfile(context.getSource(), EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(context -> submitProfile(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(context -> submitProfile(context.getSource(), StringArgumentType.getString(context, "id")))));
    }

    /**
     * Returns 1 when the source is a player. Otherwise it sends an error message and returns 0.
     */
    private static int setMode(CommandSourceStack source, PlayerVerityRecord.ChatMode mode) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            ChatService.setMode(player, mode);
            return 1;
        }
        source.m_81352_(Component.m_237113_("Only players can change Verity chat mode."));
        return 0;
    }

    private static int submitProfile(CommandSourceStack source, String id) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            ProfileService.submit(player, id);
            return 1;
        }
        // Non-player sources get 0 without any message, unlike setMode and resetProfile.
        return 0;
    }

    private static int resetProfile(CommandSourceStack source, ServerPlayer target) {
        // With no target argument, a player resets their own ID. A non-player source without a
        // target is rejected just below.
        if (target == null && source.m_81373_() instanceof ServerPlayer player) {
            target = player;
        }
        if (target == null) {
            source.m_81352_(Component.m_237113_("Only players can reset a Verity ID."));
            return 0;
        }
        if (ProfileService.resetProfile(target)) {
            // The lambda needs an effectively final copy because target may have been reassigned
            // above.
            final ServerPlayer resetTarget = target;
            source.m_288197_(() -> Component.m_237113_("Reset Verity ID for " + resetTarget.m_36316_().getName() + "."), true);
            return 1;
        }
        return 0;
    }

    /** Messages starting with {@code @} are routed to Verity instead of public chat; when the server is not
     * multiplayer, all plain chat is routed to Verity. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerChat(ServerChatEvent event) {
        String raw = event.getRawText();
        if (raw == null) {
            return;
        }
        // Trimming first means " @hi" is still routed to Verity and a message of only spaces is
        // ignored. Text starting with "/" is left to normal handling.
        String message = raw.trim();
        if (message.isEmpty() || message.startsWith("/")) {
            return;
        }
        if (message.startsWith("@")) {
            event.setCanceled(true);
            // The trimmed text is passed on with the @ still in place.
            ChatService.handle(event.getPlayer(), new TargetedChatPayload(message, "", true));
            return;
        }
        if (ProfileService.isMultiplayerServer(event.getPlayer().f_8924_)) {
            return;
        }
        event.setCanceled(true);
        // Plain messages on a non-multiplayer server go to handlePlain rather than handle, the
        // only difference from the @ path.
        ChatService.handlePlain(event.getPlayer(), new TargetedChatPayload(message, "", true));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void capturePlacement(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_() || event.getEntity() == null) {
            return;
        }
        ItemStack stack = event.getEntity().m_21120_(event.getHand());
        if (!SuiteTags.isSuiteItem(stack)) {
            return;
        }
        // Suite items owned by another player cannot be placed; unowned ones take the user's profile.
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID stackOwner = SuiteTags.owner(stack);
            if (stackOwner != null && !stackOwner.equals(player.m_20148_())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                return;
            }
            PlayerVerityRecord record = SuiteWorldData.get(player.m_284548_()).record(player.m_20148_());
            // Only unowned stacks are stamped, and only when the player's profile is valid. A
            // stack the player already owns keeps its tags.
            if (stackOwner == null && record.hasValidProfile()) {
                SuiteTags.apply(stack, record);
            }
        }
        // A copy is stored so later changes to the held stack, such as it being used up, do not
        // alter what applyPlacement reads. The copy is taken after tagging, so it carries the
        // owner just applied.
        PENDING_PLACEMENT.set(new Placement(event.getEntity().m_20148_(), stack.m_41777_()));
    }

    @SubscribeEvent
    public static void applyPlacement(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        // Two independent steps: an entity that already has an owner is hydrated from that owner's
        // record, and then any pending placement overwrites the owner and profile data from the
        // stack.
        if (event.getEntity() instanceof VerityEntity verity) {
            verity.getOwnerUUID()
                    .ifPresent(owner -> {
                        PlayerVerityRecord record = SuiteWorldData.get((ServerLevel) event.getLevel()).record(owner);
                        ProfileService.hydrateEntity(verity, record);
                        ProfileService.markPlaced(verity);
                    });
            // Any Verity entity that joins while a placement is pending on this thread takes the
            // stack's data.
            Placement placement = PENDING_PLACEMENT.get();
            if (placement != null && SuiteTags.isSuiteItem(placement.stack())) {
                UUID owner = SuiteTags.owner(placement.stack());
                // A stack without an owner leaves the entity as it was hydrated above.
                if (owner == null) {
                    return;
                }
                verity.setOwnerUUID(owner);
                verity.getPersistentData().m_128362_(SuiteTags.OWNER, owner);
                verity.getPersistentData().m_128359_(SuiteTags.PROFILE_ID, placement.stack().m_41784_().m_128461_(SuiteTags.PROFILE_ID));
                String json = placement.stack().m_41784_().m_128461_(SuiteTags.PROFILE_JSON);
                String nonce = placement.stack().m_41784_().m_128461_(SuiteTags.NONCE);
                String identity = placement.stack().m_41784_().m_128461_(SuiteTags.PROFILE_IDENTITY);
                String rules = placement.stack().m_41784_().m_128461_(SuiteTags.PROFILE_RULES);
                // A missing key reads as an empty string. Blank values are skipped, so the entity
                // keeps any value it already had for that key.
                if (!json.isBlank()) {
                    verity.getPersistentData().m_128359_(SuiteTags.PROFILE_JSON, json);
                }
                if (!nonce.isBlank()) {
                    verity.getPersistentData().m_128359_(SuiteTags.NONCE, nonce);
                }
                if (!identity.isBlank()) {
                    verity.getPersistentData().m_128359_(SuiteTags.PROFILE_IDENTITY, identity);
                }
                if (!rules.isBlank()) {
                    verity.getPersistentData().m_128359_(SuiteTags.PROFILE_RULES, rules);
                }
                String name = placement.stack().m_41784_().m_128461_(SuiteTags.PROFILE_NAME);
                // Only entities implementing SuiteVerityAccess receive the id, name, voice and
                // hue. A missing hue reads as 0.
                if (verity instanceof SuiteVerityAccess access) {
                    access.suiteSetProfile(
                            placement.stack().m_41784_().m_128461_(SuiteTags.PROFILE_ID),
                            name,
                            placement.stack().m_41784_().m_128461_(SuiteTags.PROFILE_VOICE),
                            placement.stack().m_41784_().m_128451_(SuiteTags.PROFILE_HUE));
                }
                // A blank name leaves the entity's name untouched. Otherwise the name is set and
                // made visible.
                if (!name.isBlank()) {
                    verity.m_6593_(Component.m_237113_(name));
                    verity.m_20340_(true);
                }
                // An entity that already had an owner reaches markPlaced twice, once in the
                // hydration step and once here.
                ProfileService.markPlaced(verity);
            }
        }
    }

    /**
     * Lowest priority clears only after other handlers and the placement have run, and a cancelled
     * click is cleared too, so a stale stack cannot reach a later entity spawn.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void clearPlacement(PlayerInteractEvent.RightClickBlock event) {
        PENDING_PLACEMENT.remove();
    }

    private record Placement(UUID player, ItemStack stack) {
    }
}
