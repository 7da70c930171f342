/*
 * Registers the command "verityvoice clear <player>", which deletes one player's stored voice
 * mimic through VoiceCloneHandler and reports the outcome to whoever ran it.
 */
package com.velmeren.veritycartesia.command;

import com.velmeren.veritycartesia.network.VoiceCloneHandler;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Admin-only commands for clearing stored per-player voice clones. */
@Mod.EventBusSubscriber(modid = "smileys_verity_suite")
public final class VoiceCommands {
    private VoiceCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The tree is the literal "verityvoice", then the literal "clear", then a single-player
        // argument named "player". The requires check sits on the root, so it gates every
        // subcommand below it.
        dispatcher.register(
                Commands.m_82127_("verityvoice")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("clear")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> clearClone(
                                                ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player")))))
        );
    }

    /**
     * The return value is the command's result count. It is 0 when clearCloneForPlayer reports
     * that nothing was stored and 1 when a mimic was removed, so the count tells the caller
     * whether anything changed.
     */
    private static int clearClone(CommandSourceStack source, ServerPlayer target) {
        boolean hadClone = VoiceCloneHandler.clearCloneForPlayer(target);
        if (!hadClone) {
            source.m_81352_(Component.m_237113_(
                    "Smiley's Better Voice: " + target.m_36316_().getName()
                            + " has no stored voice mimic in this world."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_(
                "Cleared Smiley's Better Voice mimic for "
                        + target.m_36316_().getName() + "."), true);
        return 1;
    }
}
