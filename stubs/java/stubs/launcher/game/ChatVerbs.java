// Stand-in for the game's input: console verbs for the host model's tool calls (`tool <name> [args]`).
package stubs.launcher.game;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import dev.langchain4j.agent.tool.ToolSpecifications;
import dev.langchain4j.model.google.genai.GoogleGenAiChatModel;

import varmite.verity.entity.llm.actions.Tools;

final class ChatVerbs {
    private ChatVerbs() {}

    static void register(Map<String, Game.Verb> verbs) {
        verbs.put("tool", ChatVerbs::tool);
    }

    /**
     * Decides what the host's model calls in its next answer: one of the host's tools, with its
     * arguments in order. The host runs it on a Tools made for the player who asked.
     */
    private static void tool(Game game, String rest) {
        List<String> words = Arrays.asList(rest.split("\\s+"));
        String name = words.get(0);
        if (ToolSpecifications.toolSpecificationsFrom(Tools.class).stream().noneMatch(tool -> tool.name().equals(name))) {
            throw new IllegalArgumentException("No tool named " + name);
        }
        GoogleGenAiChatModel.callToolNext(name, words.subList(1, words.size()));
        Game.out().println("[tool] the model calls " + String.join(" ", words) + " in its next answer");
    }
}
