/*
 * Registers the /verityvisuals face command tree and implements each subcommand as a static
 * handler that reads or changes face state held by FaceVariantMap. Brigadier parses the input,
 * enforces the 0..15 bounds on index arguments and hands plain values to the handlers, which
 * return 1 on success and 0 when they report an error. The preview, cycle and reset commands
 * change a preview override that list and current then report, while set and reset change the
 * variant-to-face mapping. The only state kept here is the cycle counter, which is shared by every
 * caller for as long as the class is loaded.
 */
package com.lanrafen.verityvisuals.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.lanrafen.verityvisuals.client.FaceVariantMap;
import com.lanrafen.verityvisuals.client.render.ComposedFaceTextures;
import com.lanrafen.verityvisuals.render.HelperFaces;

import java.util.Comparator;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import varmite.verity.entity.verity.VerityEntity;

/**
 * Dev preview commands:
 *
 * <ul>
 *     <li>{@code /verityvisuals face preview <0..15>} – paint every visible
 *         Verity with the chosen helper face, regardless of JE variant. This
 *         is the primary tool for visually comparing helper faces against JE
 *         expressions in-game.</li>
 *     <li>{@code /verityvisuals face preview clear} – remove the override.</li>
 *     <li>{@code /verityvisuals face cycle} – step the preview through 0..15.</li>
 *     <li>{@code /verityvisuals face set <je_variant> <index>} – set a
 *         persistent JE→helper mapping and save it to config.</li>
 *     <li>{@code /verityvisuals face list} – dump active mapping.</li>
 *     <li>{@code /verityvisuals face helpers} – dump the 16 HelperFaces names.</li>
 *     <li>{@code /verityvisuals face current} – inspect the nearest Verity.</li>
 *     <li>{@code /verityvisuals face reset} – factory-reset face mappings.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "smileys_verity_suite")
public final class VisualsCommands {
    /** Running cycle counter for {@code /verityvisuals face cycle}. */
    private static int cycleIndex = 0;

    /**
     * Holds only static handlers, so no instance is ever made.
     */
    private VisualsCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Builds a single tree under "verityvisuals face". Under preview, the index argument and
        // the clear keyword are siblings, so both "preview 3" and "preview clear" parse. An index
        // outside 0..15 is rejected by the parser before preview() runs. The variant argument
        // takes one word: JE_VARIANTS only feeds the suggestions, so any word is accepted and
        // passed on to set().
        dispatcher.register(Commands.m_82127_("verityvisuals")
                .then(Commands.m_82127_("face")
                        .then(Commands.m_82127_("list")
                                .executes(ctx -> list(ctx.getSource())))
                        .then(Commands.m_82127_("helpers")
                                .executes(ctx -> helpers(ctx.getSource())))
                        .then(Commands.m_82127_("current")
                                .executes(ctx -> current(ctx.getSource())))
                        .then(Commands.m_82127_("preview")
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0, 15))
                                        .executes(ctx -> preview(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "index"))))
                                .then(Commands.m_82127_("clear")
                                        .executes(ctx -> clearPreview(ctx.getSource()))))
                        .then(Commands.m_82127_("cycle")
                                .executes(ctx -> cycle(ctx.getSource())))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("variant", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(FaceVariantMap.JE_VARIANTS, b))
                                        .then(Commands.m_82129_("index", IntegerArgumentType.integer(0, 15))
                                                .executes(ctx -> set(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "variant"),
                                                        IntegerArgumentType.getInteger(ctx, "index"))))))
                        .then(Commands.m_82127_("reset")
                                .executes(ctx -> reset(ctx.getSource())))));
    }

    private static int list(CommandSourceStack source) {
        Map<String, Integer> map = FaceVariantMap.currentMap();
        StringBuilder sb = new StringBuilder("JE variant → helper face:\n");
        // Walks JE_VARIANTS in its own order rather than the map's keys, so every known variant
        // gets a line whether mapped or not, and map entries under any other key are not listed.
        for (String jeVariant : FaceVariantMap.JE_VARIANTS) {
            if (map.containsKey(jeVariant)) {
                int idx = map.get(jeVariant);
                sb.append("  ").append(jeVariant).append(" → ").append(idx);
                // A composed variant is labelled as runtime-composed in place of the helper face
                // name that other mapped variants show.
                if (ComposedFaceTextures.isComposedVariant(jeVariant)) {
                    sb.append(" (runtime composed from noface + Verity JE)\n");
                } else {
                    sb.append(" (").append(HelperFaces.displayName(idx)).append(")\n");
                }
            } else {
                sb.append("  ").append(jeVariant).append(" → JE stock texture\n");
            }
        }
        // A null value means no preview override is set.
        Integer preview = FaceVariantMap.getPreviewFace();
        if (preview != null) {
            sb.append("Preview override: ").append(HelperFaces.displayName(preview));
        } else {
            sb.append("Preview override: off");
        }
        source.m_288197_(() -> Component.m_237113_(sb.toString().stripTrailing()), false);
        return 1;
    }

    private static int helpers(CommandSourceStack source) {
        StringBuilder sb = new StringBuilder("Helper faces (preview these against JE expressions):\n");
        for (int i = 0; i < HelperFaces.COUNT; i++) {
            sb.append("  ").append(i).append(" = ").append(HelperFaces.displayName(i));
            // The else-if gives each line at most one tag, so an index equal to both SPEAKING and
            // IDLE would be tagged only as speaking.
            if (i == HelperFaces.SPEAKING) sb.append(" (speaking)");
            else if (i == HelperFaces.IDLE) sb.append(" (idle)");
            sb.append('\n');
        }
        source.m_288197_(() -> Component.m_237113_(sb.toString().stripTrailing()), false);
        return 1;
    }

    /**
     * Report which JE variant the nearest Verity is rendering right now, along
     * with its normalized visual variant and the resolved helper face index.
     * This is the diagnostic tool for the workflow
     * "preview until you see the right face, then /verityvisuals face set".
     */
    private static int current(CommandSourceStack source) {
        // The executing entity is null when the command comes from a source without one, such as
        // the server console, so the handler reports an error and returns 0.
        Entity entity = source.m_81373_();
        if (entity == null) {
            source.m_81352_(Component.m_237113_("Run this in-game near a Verity."));
            return 0;
        }
        // The search area is the caller's block position grown by 24 in every direction, a cube
        // rather than a sphere. The predicate accepts every Verity inside it, and the one with the
        // smallest distance value to the caller is picked.
        AABB search = new AABB(entity.m_20183_()).m_82400_(24.0);
        VerityEntity nearest = entity.m_9236_().m_6443_(VerityEntity.class, search, v -> true)
                .stream()
                .min(Comparator.comparingDouble(v -> v.m_20280_(entity)))
                .orElse(null);
        if (nearest == null) {
            source.m_81352_(Component.m_237113_("No Verity within 24 blocks."));
            return 0;
        }
        String jeVariant = nearest.getVariant();
        // Follows the same two steps the mapping uses: the raw JE variant is normalized first,
        // then the visual variant is resolved to a helper index, where a negative result means the
        // stock texture.
        String visual = FaceVariantMap.normalize(jeVariant);
        int resolved = FaceVariantMap.resolveIndex(visual);
        Integer preview = FaceVariantMap.getPreviewFace();
        StringBuilder sb = new StringBuilder();
        sb.append("Nearest Verity JE variant: ").append(jeVariant).append('\n');
        sb.append("Visual variant: ").append(visual).append('\n');
        // Prints both talking fields and the intro tick count together, so they can be compared
        // while the face is on screen.
        sb.append("Talking flags: clientIsTalking=").append(nearest.clientIsTalking)
                .append(" isTalking=").append(nearest.isTalking())
                .append(" introTicks=").append(nearest.clientIntroTicks).append('\n');
        if (resolved < 0) {
            sb.append("Resolved: JE stock texture (").append(visual).append(")\n");
        } else {
            sb.append("Resolved helper face: ").append(resolved)
                    .append(" (").append(HelperFaces.displayName(resolved)).append(")\n");
        }
        // With a preview on, the message points to the clear command. Otherwise it prints a
        // ready-made set command with this Verity's raw JE variant filled in, for the
        // cycle-then-set workflow.
        if (preview != null) {
            sb.append("NOTE: preview override is on (").append(HelperFaces.displayName(preview))
                    .append("). Clear with /verityvisuals face preview clear");
        } else {
            sb.append("Workflow: /verityvisuals face cycle until it matches, then ")
                    .append("/verityvisuals face set ").append(jeVariant).append(" <index>");
        }
        source.m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    private static int preview(CommandSourceStack source, int index) {
        // Sets the override only and leaves cycleIndex alone, so a later cycle continues from its
        // own count rather than from this index.
        FaceVariantMap.setPreviewFace(index);
        source.m_288197_(() -> Component.m_237113_("Previewing " + HelperFaces.displayName(index)
                + " on all Veritys. Use /verityvisuals face preview clear when done."), true);
        return 1;
    }

    private static int clearPreview(CommandSourceStack source) {
        FaceVariantMap.setPreviewFace(null);
        source.m_288197_(() -> Component.m_237113_("Cleared face preview override."), true);
        return 1;
    }

    private static int cycle(CommandSourceStack source) {
        // Advances before use, so the first cycle after class load shows 1, not 0. With a COUNT of
        // 16, an index of 15 becomes (15 + 1) % 16 = 0. The counter is static and never saved, so
        // it is shared by every player and starts again at 0 each time the class is loaded.
        cycleIndex = (cycleIndex + 1) % HelperFaces.COUNT;
        FaceVariantMap.setPreviewFace(cycleIndex);
        // Copied to a local so the message shows this call's value even if another cycle changes
        // the field before the message supplier runs.
        final int shown = cycleIndex;
        source.m_288197_(() -> Component.m_237113_("Cycled preview to " + HelperFaces.displayName(shown)
                + " (" + shown + "/15)"), true);
        return 1;
    }

    private static int set(CommandSourceStack source, String jeVariant, int index) {
        // The variant is passed on exactly as typed, and the index is already limited to 0..15 by
        // the argument type.
        FaceVariantMap.setMapping(jeVariant, index);
        source.m_288197_(() -> Component.m_237113_("Mapped JE '" + jeVariant + "' → "
                + HelperFaces.displayName(index) + " (" + index + "). Saved to config."), true);
        return 1;
    }

    private static int reset(CommandSourceStack source) {
        FaceVariantMap.resetMappings();
        // Clears the preview as well, but not cycleIndex, so the next cycle continues from the old
        // count.
        FaceVariantMap.setPreviewFace(null);
        source.m_288197_(() -> Component.m_237113_("Reset face mappings to defaults."), true);
        return 1;
    }
}
