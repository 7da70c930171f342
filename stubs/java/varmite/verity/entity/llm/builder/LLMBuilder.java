// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.entity.llm.builder;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.google.genai.GoogleGenAiChatModel;

import varmite.verity.VerityConfig;

/** Builds the Gemini model from the host's settings. */
public class LLMBuilder {
    public ChatModel build() {
        GoogleGenAiChatModel.Builder builder = GoogleGenAiChatModel.builder()
                .apiKey(VerityConfig.API_KEY.get())
                .modelName(VerityConfig.AI_MODEL.get());
        if (VerityConfig.AI_THINK.get()) builder.thinkingLevel("high");
        return builder.build();
    }
}
