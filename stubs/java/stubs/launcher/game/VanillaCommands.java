// Stand-in for Minecraft's own commands that a player needs here: /give, with an item's tags written as SNBT
// after its id (`/give Bob verity:verity{VerityName:"Ava",SuiteOwner:[I;1,2,3,4]}`).
package stubs.launcher.game;

import java.util.UUID;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

final class VanillaCommands {
    /** An item id such as verity:verity with its optional {tags}, up to the next space outside them. */
    private static final ArgumentType<String> ITEM = reader -> {
        String rest = reader.getRemaining();
        int end = 0;
        int depth = 0;
        char quote = 0;
        for (; end < rest.length() && (depth > 0 || quote != 0 || rest.charAt(end) != ' '); end++) {
            char c = rest.charAt(end);
            // A backslash does not escape a quote here, unlike the game's SNBT, where \" inside a
            // quoted string is part of the string.
            if (quote != 0) quote = c == quote ? 0 : quote;
            else if (c == '"' || c == '\'') quote = c;
            else if (c == '{') depth++;
            else if (c == '}') depth--;
        }
        reader.setCursor(reader.getCursor() + end);
        return rest.substring(0, end);
    };

    private VanillaCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> commands) {
        // The count is capped at 64 here, whereas vanilla /give accepts any count of at least one.
        commands.register(Commands.m_82127_("give").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("item", ITEM)
                                .executes(context -> give(context, 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 64))
                                        .executes(context -> give(context, IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "target");
        String argument = context.getArgument("item", String.class);
        int tags = argument.indexOf('{');
        String id = tags < 0 ? argument : argument.substring(0, tags);
        ResourceLocation location = ResourceLocation.parse(id);
        Item item = ForgeRegistries.ITEMS.containsKey(location) ? ForgeRegistries.ITEMS.getValue(location) : null;
        if (item == null) throw new CommandSyntaxException("Unknown item '" + id + "'");
        ItemStack stack = new ItemStack(item, count);
        if (tags >= 0) new Snbt(argument.substring(tags)).compound(stack.m_41784_());
        target.m_150109_().m_36054_(stack);
        context.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + id + "] to " + target.m_36316_().getName()), true);
        return 1;
    }

    /** Reads the SNBT of an item's tags: quoted or bare strings, ints and UUIDs as [I;a,b,c,d]. */
    private static final class Snbt {
        private final String text;
        private int at;

        Snbt(String text) {
            this.text = text;
        }

        void compound(CompoundTag tag) throws CommandSyntaxException {
            expect('{');
            if (text.startsWith("}", at)) {
                at++;
                return;
            }
            while (true) {
                String key = token();
                expect(':');
                value(tag, key);
                if (!text.startsWith(",", at)) break;
                at++;
            }
            expect('}');
        }

        private void value(CompoundTag tag, String key) throws CommandSyntaxException {
            if (text.startsWith("[I;", at)) {
                at += 3;
                String[] ints = until(']').split(",");
                expect(']');
                // The game's SNBT reads int arrays of any length, nested compounds and lists, but
                // this reader accepts only four-int arrays besides strings and ints.
                if (ints.length != 4) throw new CommandSyntaxException("Only four-int arrays (UUIDs) are read: " + key);
                tag.m_128362_(key, new UUID((long) Integer.parseInt(ints[0].strip()) << 32 | Integer.parseInt(ints[1].strip()) & 0xFFFFFFFFL,
                        (long) Integer.parseInt(ints[2].strip()) << 32 | Integer.parseInt(ints[3].strip()) & 0xFFFFFFFFL));
            } else if (text.startsWith("\"", at) || text.startsWith("'", at)) {
                tag.m_128359_(key, token());
            } else {
                String word = token();
                // Only plain integers become int tags. Other bare words such as 1b, 2.5 or true
                // are stored as strings, where the game's SNBT reads them as byte, double and byte
                // tags.
                if (word.matches("-?\\d+")) tag.m_128405_(key, Integer.parseInt(word));
                else tag.m_128359_(key, word);
            }
        }

        private String token() throws CommandSyntaxException {
            if (at < text.length() && (text.charAt(at) == '"' || text.charAt(at) == '\'')) {
                char quote = text.charAt(at++);
                String quoted = until(quote);
                at++;
                return quoted;
            }
            int start = at;
            while (at < text.length() && ":,{}[]".indexOf(text.charAt(at)) < 0) at++;
            if (start == at) throw new CommandSyntaxException("Expected a key or value at " + start + " in " + text);
            return text.substring(start, at);
        }

        private String until(char end) throws CommandSyntaxException {
            int found = text.indexOf(end, at);
            if (found < 0) throw new CommandSyntaxException("Expected '" + end + "' in " + text);
            String part = text.substring(at, found);
            at = found;
            return part;
        }

        private void expect(char c) throws CommandSyntaxException {
            if (!text.startsWith(String.valueOf(c), at)) throw new CommandSyntaxException("Expected '" + c + "' at " + at + " in " + text);
            at++;
        }
    }
}
