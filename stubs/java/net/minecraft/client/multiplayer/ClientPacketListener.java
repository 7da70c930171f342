// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The client's link to the server: commands go to the given handler, which runs them there. */
public class ClientPacketListener {
    public final List<PlayerInfo> players = new CopyOnWriteArrayList<>();
    private final Consumer<String> commandHandler;

    public ClientPacketListener(Consumer<String> commandHandler) {
        this.commandHandler = commandHandler;
    }

    public Collection<PlayerInfo> m_105142_() {
        return players;
    }

    /** The command is given without its leading slash. */
    public void m_246623_(String command) {
        commandHandler.accept(command);
    }
}
