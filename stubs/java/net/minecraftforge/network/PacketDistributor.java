// Stand-in for Minecraft Forge 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/** Where a server sends a packet: to one player, or to every player. */
public class PacketDistributor<T> {
    /**
     * Only PLAYER and ALL exist here; Forge has more targets.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("player");
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>("all");

    private final String name;

    private PacketDistributor(String name) {
        this.name = name;
    }

    public PacketTarget with(Supplier<T> argument) {
        return new PacketTarget(this, (ServerPlayer) argument.get());
    }

    public PacketTarget noArg() {
        return new PacketTarget(this, null);
    }

    @Override
    public String toString() {
        return name;
    }

    /** distributor: PLAYER or ALL; player: the receiver for PLAYER, null for ALL. */
    public record PacketTarget(PacketDistributor<?> distributor, ServerPlayer player) {
    }
}
