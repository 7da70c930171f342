// Stand-in for Minecraft 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The client's copy of the world. With the integrated server in the same process nothing is copied
 * over a network: beside its own entities (the local player) it shows the server's entities as they
 * are, leaving out the server's copy of each entity it holds itself.
 */
public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }

    public Iterable<Entity> m_104735_() {
        return allEntities();
    }

    @Override
    public List<Entity> allEntities() {
        List<Entity> all = super.allEntities();
        Set<UUID> own = new HashSet<>();
        for (Entity entity : all) own.add(entity.m_20148_());
        for (ServerLevel level : serverLevels()) {
            for (Entity entity : level.allEntities()) {
                if (!own.contains(entity.m_20148_())) all.add(entity);
            }
        }
        return all;
    }

    @Override
    public Entity m_6815_(int id) {
        Entity own = super.m_6815_(id);
        if (own != null) return own;
        for (ServerLevel level : serverLevels()) {
            Entity entity = level.m_6815_(id);
            if (entity != null) return entity;
        }
        return null;
    }

    private static Iterable<ServerLevel> serverLevels() {
        Minecraft minecraft = Minecraft.m_91087_();
        MinecraftServer server = minecraft == null ? null : minecraft.m_91092_();
        return server == null ? List.of() : server.m_129785_();
    }
}
