// Stand-in for what a player looks at: `items` lists what the player at the console carries
// (inventory with the offhand as its last slot, ender chest), each stack with its name and tags, as
// its tooltip would show; `await <text>` lets the game run until the text shows, printed or drawn
// on the open screen (an answer from a server), at most 30 seconds.
package stubs.launcher.game;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

final class ProfileVerbs {
    private ProfileVerbs() {}

    static void register(Map<String, Game.Verb> verbs) {
        verbs.put("items", ProfileVerbs::items);
        verbs.put("await", ProfileVerbs::await);
    }

    private static void await(Game game, String text) {
        long end = System.currentTimeMillis() + 30_000;
        while (Game.printedSinceLastLine().stream().noneMatch(line -> line.contains(text))
                && game.screenText().stream().noneMatch(line -> line.contains(text))) {
            if (System.currentTimeMillis() > end) {
                Game.out().println("[await] \"" + text + "\" did not show in 30 s");
                return;
            }
            game.tick();
        }
    }

    private static void items(Game game, String rest) {
        ServerPlayer player = game.host();
        game.server().execute(() -> {
            show("inventory", player.m_150109_());
            show("ender chest", player.m_36327_());
        });
    }

    private static void show(String where, Container container) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            // This prints the stack's own text and raw tag, not the tooltip lines the game builds.
            if (!stack.m_41619_()) Game.out().println("[item] " + where + " " + slot + ": " + stack + " " + stack.m_41783_());
        }
    }
}
