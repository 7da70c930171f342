// Stand-in for the game's input: console verbs for what a player does with a Verity in the world
// (`use block`, `use air`).
package stubs.launcher.game;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

final class WorldVerbs {
    private WorldVerbs() {}

    static void register(Map<String, Game.Verb> verbs) {
        verbs.put("use", WorldVerbs::use);
    }

    /** Right-clicks with the held item: on a block in front of the player, or in the air. */
    private static void use(Game game, String target) {
        ServerPlayer player = game.host();
        switch (target) {
            case "block" -> game.server().execute(() -> game.forgeBus().post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND)));
            case "air" -> game.server().execute(() -> game.forgeBus().post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)));
            default -> throw new IllegalArgumentException("use block|air|entity");
        }
    }
}
