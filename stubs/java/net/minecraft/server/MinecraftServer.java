// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

// An integrated, unpublished server; tasks handed to execute run when the game thread calls runAllTasks.
public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final List<ServerLevel> levels = new ArrayList<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels;
    }

    public ServerLevel m_129783_() {
        return levels.isEmpty() ? null : levels.get(0);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public boolean m_6982_() {
        return false;
    }

    public boolean m_6992_() {
        return false;
    }

    public void execute(Runnable task) {
        // Queued even from the game thread, where Minecraft runs the task at once.
        tasks.add(task);
    }

    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    @Override
    public void m_213846_(Component message) {
        LOGGER.info(message.getString());
    }
}
