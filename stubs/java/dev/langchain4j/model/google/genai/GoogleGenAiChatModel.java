// Stand-in for langchain4j's Google GenAI chat model (the host's model): a plain placeholder written from how this project calls it, not the original.
package dev.langchain4j.model.google.genai;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.exception.AuthenticationException;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * No Gemini service is called: the model answers from its request (an emotion tag, its name, how
 * many messages it got and the user's last line) and writes that request to
 * genai-last-request.txt in the run directory.
 */
public class GoogleGenAiChatModel implements ChatModel {
    public static final String LAST_REQUEST_FILE = "genai-last-request.txt";

    private final String apiKey;
    private final String modelName;
    private final String thinkingLevel;
    private final Duration timeout;
    private final Integer maxRetries;

    private GoogleGenAiChatModel(Builder builder) {
        this.apiKey = builder.apiKey;
        this.modelName = builder.modelName;
        this.thinkingLevel = builder.thinkingLevel;
        this.timeout = builder.timeout;
        this.maxRetries = builder.maxRetries;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public ChatResponse doChat(ChatRequest request) {
        if (apiKey == null || apiKey.isBlank()) {
            throw new AuthenticationException("API key not valid. Please pass a valid API key.");
        }
        List<ChatMessage> messages = request.messages();
        writeLastRequest(messages);
        String lastLine = "";
        for (ChatMessage message : messages) {
            if (message instanceof UserMessage user) lastLine = textOf(user);
        }
        String text = "[" + emotion(lastLine) + "] " + modelName + " read " + messages.size()
                + " messages. You said: " + lastLine;
        return ChatResponse.builder().aiMessage(AiMessage.from(text)).modelName(modelName).build();
    }

    private static String emotion(String line) {
        if (line.endsWith("?")) return "curious";
        if (line.endsWith("!")) return "excited";
        return "happy";
    }

    private void writeLastRequest(List<ChatMessage> messages) {
        StringBuilder out = new StringBuilder()
                .append("model: ").append(modelName).append('\n')
                .append("apiKey: ").append(apiKey).append('\n')
                .append("thinkingLevel: ").append(thinkingLevel).append('\n')
                .append("timeout: ").append(timeout).append('\n')
                .append("maxRetries: ").append(maxRetries).append('\n')
                .append("messages: ").append(messages.size()).append('\n');
        for (ChatMessage message : messages) {
            out.append("--- ").append(message.type()).append('\n').append(textOf(message)).append('\n');
        }
        try {
            Files.writeString(FMLPaths.GAMEDIR.get().resolve(LAST_REQUEST_FILE), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String textOf(ChatMessage message) {
        if (message instanceof SystemMessage system) return system.text();
        if (message instanceof UserMessage user) return user.hasSingleText() ? user.singleText() : user.contents().toString();
        if (message instanceof AiMessage ai) return ai.text();
        if (message instanceof ToolExecutionResultMessage result) return result.text();
        return message.toString();
    }

    public static class Builder {
        private String apiKey;
        private String modelName;
        private String thinkingLevel;
        private Duration timeout;
        private Integer maxRetries;

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder modelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        public Builder thinkingLevel(String thinkingLevel) {
            this.thinkingLevel = thinkingLevel;
            return this;
        }

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder maxRetries(Integer maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public GoogleGenAiChatModel build() {
            return new GoogleGenAiChatModel(this);
        }
    }
}
