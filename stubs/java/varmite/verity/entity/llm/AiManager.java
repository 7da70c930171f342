// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.entity.llm;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import varmite.verity.VerityConfig;
import varmite.verity.entity.verity.VerityEntity;
import varmite.verity.event.WorldSpawnData;

public class AiManager {
    private static final long TICKS_PER_DAY = 24000L;

    /** Asks off the game thread; the answer is shown to every player and spoken on the game thread. */
    public static void queryAI(VerityEntity verity, String message, ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        long day = player.m_9236_().m_46468_() / TICKS_PER_DAY;
        float karma = WorldSpawnData.get(player.m_284548_()).verityKarma;
        String name = VerityConfig.VERITY_CUSTOM_NAME.get();
        CompletableFuture.supplyAsync(() -> AiAPI.ask(verity, player, message, day, karma))
                .exceptionally(error -> "Error: " + error.getMessage())
                .thenAccept(answer -> {
                    Component line = Component.m_237113_("<" + name + "> " + answer);
                    server.execute(() -> {
                        server.m_6846_().m_11314_().forEach(target -> target.m_213846_(line));
                        AiAPI.playTTS(answer, player, verity);
                    });
                });
    }
}
