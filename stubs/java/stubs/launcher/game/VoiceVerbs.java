// Stand-in for the game's input: console verbs for push-to-talk into the host's speech path (`mic <wav>`).
package stubs.launcher.game;

import java.util.Map;

final class VoiceVerbs {
    private VoiceVerbs() {}

    static void register(Map<String, Game.Verb> verbs) {
    }
}
