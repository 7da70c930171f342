// Stand-in for the game's input: console verbs for what a player does with a Verity in the world (`use`, `drop`, `pickup`, `slot`, `hurt`).
package stubs.launcher.game;

import java.util.Map;

final class WorldVerbs {
    private WorldVerbs() {}

    static void register(Map<String, Game.Verb> verbs) {
    }
}
