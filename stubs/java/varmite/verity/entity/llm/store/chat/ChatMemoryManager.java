// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.entity.llm.store.chat;

import dev.langchain4j.store.memory.chat.InMemoryChatMemoryStore;

/** One store holds every conversation, keyed by memory id. */
public class ChatMemoryManager {
    private static final InMemoryChatMemoryStore GLOBAL_STORE = new InMemoryChatMemoryStore();

    public static InMemoryChatMemoryStore getGlobalStore() {
        return GLOBAL_STORE;
    }
}
