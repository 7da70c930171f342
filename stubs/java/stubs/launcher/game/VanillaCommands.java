// Stand-in for Minecraft's own commands that a player needs here: /give.
package stubs.launcher.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

final class VanillaCommands {
    /** An item id such as verity:verity, up to the next space. */
    private static final ArgumentType<String> ITEM = reader -> {
        String rest = reader.getRemaining();
        int end = rest.indexOf(' ');
        String id = end < 0 ? rest : rest.substring(0, end);
        reader.setCursor(reader.getCursor() + id.length());
        return id;
    };

    private VanillaCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> commands) {
        commands.register(Commands.m_82127_("give").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("item", ITEM)
                                .executes(context -> give(context, 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 64))
                                        .executes(context -> give(context, IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "target");
        String id = context.getArgument("item", String.class);
        ResourceLocation location = ResourceLocation.parse(id);
        Item item = ForgeRegistries.ITEMS.containsKey(location) ? ForgeRegistries.ITEMS.getValue(location) : null;
        if (item == null) throw new CommandSyntaxException("Unknown item '" + id + "'");
        target.m_150109_().m_36054_(new ItemStack(item, count));
        context.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + id + "] to " + target.m_36316_().getName()), true);
        return 1;
    }
}
