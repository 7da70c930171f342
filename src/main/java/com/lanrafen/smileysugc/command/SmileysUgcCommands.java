/*
 * Registers a two-branch command tree on each command-registration event: one branch clears the
 * calling player's chat history through UgcHistoryService, the other activates a profile by ID.
 * Activation depends on ProfileService.isMultiplayerServer. On a multiplayer server the ID goes to
 * ProfileService.submit. Otherwise HttpUgcApiClient fetches the profile asynchronously, and the
 * result is applied and recorded when the future completes. Each handler returns 0 when it refuses
 * and a nonzero count otherwise.
 */
package com.lanrafen.smileysugc.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.lanrafen.smileysugc.api.HttpUgcApiClient;
import com.lanrafen.smileysugc.network.UgcHistoryService;
import com.lanrafen.veritysuite.server.ProfileService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * UGC-specific commands: {@code /smileysugc history clear} and
 * {@code /smileysugc activate <id>}.
 */
@Mod.EventBusSubscriber(modid = "smileys_verity_suite")
public final class SmileysUgcCommands {
    private SmileysUgcCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The argument name "id" must match the name later read by StringArgumentType.getString in
        // the executor; StringArgumentType.string() accepts one word or a quoted string.
        dispatcher.register(Commands.m_82127_("smileysugc")
                .then(Commands.m_82127_("history")
                        .then(Commands.m_82127_("clear")
                                .executes(ctx -> clearHistory(ctx.getSource()))))
                .then(Commands.m_82127_("activate")
                        .then(Commands.m_82129_("id", StringArgumentType.string())
                                .executes(ctx -> activate(ctx.getSource(), StringArgumentType.getString(ctx, "id"))))));
    }

    private static int clearHistory(CommandSourceStack source) {
        // The level only acts as a guard: when levelOf yields null, the command stops with 0
        // before any history is touched.
        ServerLevel level = levelOf(source);
        if (level == null) {
            source.m_81352_(Component.m_237113_("No server level."));
            return 0;
        }
        ServerPlayer player = source.m_230896_();
        // A source with no player, such as the console, reports 0. Otherwise the value is what
        // UgcHistoryService.clear returns, which is 1 once it has delegated to ChatService.
        int removed = player == null ? 0 : UgcHistoryService.clear(player);
        source.m_288197_(() -> Component.m_237113_("Cleared " + removed + " chat history messages."), true);
        return removed;
    }

    /**
     * Activates a profile by ID. On a multiplayer server the ID is submitted
     * to the server for validation. Otherwise the profile is fetched through
     * the HTTP API client and applied locally.
     */
    private static int activate(CommandSourceStack source, String id) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
        // Checked before any HTTP call, so a multiplayer server never takes the local self-apply
        // path below and only reports that validation has started.
        if (ProfileService.isMultiplayerServer(player.f_8924_)) {
            ProfileService.submit(player, id);
            source.m_288197_(() -> Component.m_237113_("Validating Verity ID " + id + " on the server..."), false);
            return 1;
        }
        // Singleplayer: resolve via the UGC HTTP API client, then self-apply.
        HttpUgcApiClient.get().fetchProfile(id).whenComplete((profile, error) -> player.m_20194_().execute(() -> {
            if (error != null) {
                source.m_81352_(Component.m_237113_("Activate failed: " + error.getMessage()));
                return;
            }
            ProfileService.acceptLocalProfile(player, profile);
            HttpUgcApiClient.get().recordActivation(profile.id());
            source.m_288197_(() -> Component.m_237113_("Activated " + profile.id() + " (" + profile.customName() + ")."), true);
        }));
        // Sent right away, so the player sees this progress line before the activated or failed
        // message from the callback; the returned 1 does not reflect how the fetch ends.
        source.m_288197_(() -> Component.m_237113_("Fetching profile " + id + "..."), false);
        return 1;
    }

    private static ServerLevel levelOf(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        // The player's own level takes precedence; otherwise the source's m_81372_() result is
        // returned, and clearHistory treats a null result as having no level.
        if (player != null && player.m_9236_() instanceof ServerLevel serverLevel) {
            return serverLevel;
        }
        return source.m_81372_();
    }
}
