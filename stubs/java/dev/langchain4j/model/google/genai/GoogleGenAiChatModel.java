// Stand-in for langchain4j's Google GenAI chat model (the host's model): a plain placeholder written from how this project calls it, not the original.
package dev.langchain4j.model.google.genai;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.google.gson.JsonObject;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.exception.AuthenticationException;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.json.JsonBooleanSchema;
import dev.langchain4j.model.chat.request.json.JsonIntegerSchema;
import dev.langchain4j.model.chat.request.json.JsonNumberSchema;
import dev.langchain4j.model.chat.request.json.JsonSchemaElement;
import dev.langchain4j.model.chat.response.ChatResponse;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * No Gemini service is called: the model answers from its request (an emotion tag, its name, how
 * many messages it got and the user's last line, or what the tools it called returned) and writes
 * that request to genai-last-request.txt in the run directory. It thinks for a while at the higher
 * thinking levels. Which tool it calls is decided at the console ({@link #callToolNext}).
 */
public class GoogleGenAiChatModel implements ChatModel {
    public static final String LAST_REQUEST_FILE = "genai-last-request.txt";
    private static final Queue<ToolCall> NEXT_TOOL_CALLS = new ConcurrentLinkedQueue<>();

    private final String apiKey;
    private final String modelName;
    private final String thinkingLevel;
    /**
     * Timeout and maxRetries are only copied into the request file; nothing here times out or
     * retries.
     */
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
        // A null or blank key fails before anything is written; any other key passes, since
        // nothing here checks it against a service.
        if (apiKey == null || apiKey.isBlank()) {
            throw new AuthenticationException("API key not valid. Please pass a valid API key.");
        }
        List<ChatMessage> messages = request.messages();
        writeLastRequest(messages);
        think();
        String lastLine = "";
        for (ChatMessage message : messages) {
            if (message instanceof UserMessage user) lastLine = textOf(user);
        }
        ChatMessage last = messages.get(messages.size() - 1);
        // A queued call is taken only when the last message is the user's, and is dropped if the
        // request offers no tool of that name.
        ToolCall call = last instanceof UserMessage ? NEXT_TOOL_CALLS.poll() : null;
        for (ToolSpecification tool : request.toolSpecifications()) {
            if (call != null && tool.name().equals(call.name())) {
                ToolExecutionRequest execution = ToolExecutionRequest.builder().id(UUID.randomUUID().toString())
                        .name(call.name()).arguments(arguments(tool, call.arguments())).build();
                return ChatResponse.builder().aiMessage(AiMessage.from(execution)).modelName(modelName).build();
            }
        }
        List<String> results = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && messages.get(i) instanceof ToolExecutionResultMessage result; i--) {
            results.add(0, result.toolName() + " returned: " + result.text());
        }
        // The reply is built from the request, e.g. a last user line Hi? to model m with 3
        // messages gives [curious] m read 3 messages. You said: Hi?
        String text = "[" + emotion(lastLine) + "] " + modelName + " read " + messages.size() + " messages. "
                + (results.isEmpty() ? "You said: " + lastLine : String.join("; ", results));
        return ChatResponse.builder().aiMessage(AiMessage.from(text)).modelName(modelName).build();
    }

    /** At the next turn the model calls this tool, if its request offers it, with these arguments in order. */
    public static void callToolNext(String name, List<String> arguments) {
        NEXT_TOOL_CALLS.add(new ToolCall(name, List.copyOf(arguments)));
    }

    /** The arguments as JSON, named and typed after the tool's parameters. */
    private static String arguments(ToolSpecification tool, List<String> values) {
        JsonObject json = new JsonObject();
        Map<String, JsonSchemaElement> parameters = tool.parameters() == null ? Map.of() : tool.parameters().properties();
        int index = 0;
        for (Map.Entry<String, JsonSchemaElement> parameter : parameters.entrySet()) {
            if (index >= values.size()) break;
            String value = values.get(index++);
            JsonSchemaElement type = parameter.getValue();
            if (type instanceof JsonIntegerSchema) json.addProperty(parameter.getKey(), Long.parseLong(value));
            else if (type instanceof JsonNumberSchema) json.addProperty(parameter.getKey(), Double.parseDouble(value));
            else if (type instanceof JsonBooleanSchema) json.addProperty(parameter.getKey(), Boolean.parseBoolean(value));
            else json.addProperty(parameter.getKey(), value);
        }
        return json.toString();
    }

    /** Higher thinking levels take longer to answer. */
    private void think() {
        // The delay depends only on thinkingLevel: 1500 ms for high, 500 for low, and none for any
        // other value or null.
        long millis = "high".equals(thinkingLevel) ? 1500 : "low".equals(thinkingLevel) ? 500 : 0;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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
        if (message instanceof AiMessage ai) return ai.hasToolExecutionRequests() ? ai.toolExecutionRequests().toString() : ai.text();
        if (message instanceof ToolExecutionResultMessage result) return result.text();
        return message.toString();
    }

    private record ToolCall(String name, List<String> arguments) {}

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
