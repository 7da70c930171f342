// Stand-in for the game's input: console verbs for the host model's tool calls (`tool <name> [args]`).
package stubs.launcher.game;

import java.util.Map;

final class ChatVerbs {
    private ChatVerbs() {}

    static void register(Map<String, Game.Verb> verbs) {
    }
}
