// Stand-in for the game's input: console verbs for drawing one frame (`render`).
package stubs.launcher.game;

import java.util.Map;

final class RenderVerbs {
    private RenderVerbs() {}

    static void register(Map<String, Game.Verb> verbs) {
    }
}
