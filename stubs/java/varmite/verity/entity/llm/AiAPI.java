// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.entity.llm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.sound.sampled.AudioFormat;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.agent.tool.ToolSpecifications;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.service.tool.DefaultToolExecutor;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import varmite.verity.VerityConfig;
import varmite.verity.entity.llm.actions.Tools;
import varmite.verity.entity.llm.builder.LLMBuilder;
import varmite.verity.entity.llm.builder.PromptBuilder;
import varmite.verity.entity.llm.store.chat.ChatMemoryManager;
import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.environment.items.VerityVariants;
import varmite.verity.event.WorldSpawnData;

public class AiAPI {
    public static final String PROMPT_RESOURCE = "/prompts/verity.xml";
    private static final int MEMORY_WINDOW = 20;
    /** Sample level, of full scale, below which 16-bit audio counts as silence. */
    private static final double SILENCE = 0.02;
    private static final List<String> AI_TUTORIAL = List.of(
            "Verity remembers what you tell her.",
            "Ask her to drop items, change her face or come to you.");
    private static final List<ToolSpecification> TOOLS = ToolSpecifications.toolSpecificationsFrom(Tools.class);

    public static boolean cancelCurrentSpeech = false;

    /**
     * The host's voice can't be had here: a line is shown on the console and keeps the Verity
     * talking for about as long as it would take.
     */
    public static void playTTS(String text, Player player, VerityEntity verity) {
        System.out.println("[host voice] " + text);
        cancelCurrentSpeech = false;
        if (verity != null) verity.startTalking(Math.max(20, text.length() * 2));
    }

    public static String getSystemPrompt(long currentDay, float currentKarma) {
        Map<String, String> values = new HashMap<>();
        values.put("NAME", VerityConfig.VERITY_CUSTOM_NAME.get());
        values.put("current_formatted_date", "Day " + currentDay);
        values.put("KARMA", String.format(Locale.ROOT, "%.1f", currentKarma));
        values.put("EXPRESSIONS", VerityVariants.EXPRESSIONS.stream().map(face -> "[" + face + "]")
                .collect(Collectors.joining(" ")));
        values.put("RELATIONSHIP", relationship(currentKarma));
        values.put("CUSTOM_PERSONALITY", "");
        return PromptBuilder.loadAndFillXml(AiAPI.class, PROMPT_RESOURCE, values);
    }

    /**
     * No speech recogniser can be had here: the transcript of 16-bit PCM says how long the player
     * spoke, and is empty for silence.
     */
    public static String transcribeAudio(byte[] pcmData, AudioFormat format) {
        boolean bigEndian = format.isBigEndian();
        double[] levels = IntStream.range(0, pcmData.length / 2)
                .mapToDouble(i -> sample(pcmData, i, bigEndian)).toArray();
        double rms = Math.sqrt(Arrays.stream(levels).map(level -> level * level).average().orElse(0.0));
        if (rms < SILENCE) return "";
        long voiced = Arrays.stream(levels).filter(level -> Math.abs(level) >= SILENCE).count();
        double seconds = voiced / (double) (format.getSampleRate() * format.getChannels());
        return String.format(Locale.ROOT, "(%.1f seconds of speech)", seconds);
    }

    public static String ask(VerityEntity verity, ServerPlayer player, String message, long currentDay, float currentKarma) {
        MessageWindowChatMemory memory = MessageWindowChatMemory.builder()
                .id("verity-chat-memory")
                .maxMessages(MEMORY_WINDOW)
                .chatMemoryStore(ChatMemoryManager.getGlobalStore())
                .build();
        WorldSpawnData data = player == null ? null : WorldSpawnData.get(player.m_284548_());
        float karma = data == null ? currentKarma : data.verityKarma;
        boolean firstTurn = memory.messages().stream().noneMatch(previous -> previous instanceof AiMessage);
        memory.add(SystemMessage.from(getSystemPrompt(currentDay, karma)));
        memory.add(UserMessage.from(message));
        ChatModel model = new LLMBuilder().build();
        Tools tools = new Tools(player);
        AiMessage answer = model.chat(request(memory)).aiMessage();
        while (answer.hasToolExecutionRequests()) {
            memory.add(answer);
            for (ToolExecutionRequest call : answer.toolExecutionRequests()) {
                memory.add(ToolExecutionResultMessage.from(call, runTool(tools, call)));
            }
            answer = model.chat(request(memory)).aiMessage();
        }
        memory.add(answer);
        if (firstTurn && player != null) {
            player.f_8924_.execute(() -> AI_TUTORIAL.forEach(line -> player.m_213846_(Component.m_237113_(line))));
        }
        return answer.text();
    }

    /** The model is offered every tool; what it asks for runs on a Tools made for the asking player. */
    private static ChatRequest request(MessageWindowChatMemory memory) {
        return ChatRequest.builder().messages(memory.messages()).toolSpecifications(TOOLS).build();
    }

    /** A tool touches the world, so it runs on the server thread while the model waits for its result. */
    private static String runTool(Tools tools, ToolExecutionRequest call) {
        DefaultToolExecutor executor = new DefaultToolExecutor(tools, call);
        if (tools.player == null) return executor.execute(call, null);
        return CompletableFuture.supplyAsync(() -> executor.execute(call, null), tools.player.f_8924_::execute).join();
    }

    private static String relationship(float karma) {
        if (karma >= 15.0F) return "You adore the player.";
        if (karma >= 5.0F) return "You like the player.";
        return "You distrust the player.";
    }

    private static double sample(byte[] pcm, int index, boolean bigEndian) {
        int high = pcm[2 * index + (bigEndian ? 0 : 1)];
        int low = pcm[2 * index + (bigEndian ? 1 : 0)] & 0xFF;
        return ((high << 8) | low) / 32768.0;
    }
}
