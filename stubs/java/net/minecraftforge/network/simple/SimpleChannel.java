// Stand-in for Minecraft Forge 1.20.1: a plain placeholder written from how this project calls it, not the original.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** A channel of indexed messages, encoded into a FriendlyByteBuf and handed to a settable transport. */
public class SimpleChannel {
    /** Carries an encoded packet to the other side; it calls {@link #handle} there. */
    public interface Transport {
        /** target is null for a packet from the client to the server. */
        void send(SimpleChannel channel, PacketDistributor.PacketTarget target, Object message, FriendlyByteBuf packet);
    }

    /** Set by a launcher; while null, sent messages go nowhere. */
    public static volatile Transport transport;

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() {
        return name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(index, type, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        Message<M> message = new Message<>(index, type, encoder, decoder, handler, direction);
        byIndex.put(index, message);
        byType.put(type, message);
    }

    public <M> void sendToServer(M message) {
        send(null, message);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Transport current = transport;
        if (current != null) current.send(this, target, message, encode(message));
    }

    /** The message's index as a var-int, then its own encoding. */
    public <M> FriendlyByteBuf encode(M message) {
        @SuppressWarnings("unchecked")
        Message<M> entry = (Message<M>) byType.get(message.getClass());
        if (entry == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf packet = new FriendlyByteBuf();
        // Forge writes the index as a single byte, not a var-int.
        packet.m_130130_(entry.index);
        entry.encoder.accept(message, packet);
        return packet;
    }

    /** Decodes a packet and runs its handler; a message sent the wrong way is dropped. */
    public void handle(FriendlyByteBuf packet, NetworkEvent.Context context) {
        int index = packet.m_130242_();
        Message<?> entry = byIndex.get(index);
        // Forge logs and drops a packet with an unknown index; this throws.
        if (entry == null) throw new IllegalArgumentException("Unknown message index " + index + " on " + name);
        if (entry.direction.isPresent() && entry.direction.get() != context.getDirection()) return;
        entry.decodeAndHandle(packet, context);
    }

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                              Optional<NetworkDirection> direction) {
        void decodeAndHandle(FriendlyByteBuf packet, NetworkEvent.Context context) {
            handler.accept(decoder.apply(packet), () -> context);
        }
    }
}
