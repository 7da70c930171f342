/*
 * Owns the single SimpleChannel used for voice cloning and registers its three payload types: one
 * client-to-server submission and two server-to-client replies. Each registration ties a type to
 * its encode, decode and handle methods and fixes the direction it may travel. The sendToPlayer
 * overloads target one ServerPlayer through PacketDistributor.PLAYER.
 */
package com.velmeren.veritycartesia.network;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class VoiceCloneNetwork {

    private static final String PROTOCOL = "1";
    /**
     * Both the client and server acceptance checks require the other side to report exactly "1";
     * any other protocol string is rejected.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("smileys_verity_suite", "voice_clone"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    /**
     * Message ids are handed out in call order starting at 0, so submit, ready and failed get 0, 1
     * and 2. Both sides must call register() in the same order, or packets are decoded as the
     * wrong type.
     */
    private static int nextId;

    private VoiceCloneNetwork() {}

    public static void register() {
        register(VoiceCloneSubmitPayload.class, VoiceCloneSubmitPayload::encode, VoiceCloneSubmitPayload::decode,
                VoiceCloneSubmitPayload::handle, NetworkDirection.PLAY_TO_SERVER);
        register(VoiceCloneReadyPayload.class, VoiceCloneReadyPayload::encode, VoiceCloneReadyPayload::decode,
                VoiceCloneReadyPayload::handle, NetworkDirection.PLAY_TO_CLIENT);
        register(VoiceCloneFailedPayload.class, VoiceCloneFailedPayload::encode, VoiceCloneFailedPayload::decode,
                VoiceCloneFailedPayload::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    private static <T> void register(Class<T> type,
                                     BiConsumer<T, FriendlyByteBuf> encoder,
                                     Function<FriendlyByteBuf, T> decoder,
                                     BiConsumer<T, Supplier<NetworkEvent.Context>> handler,
                                     NetworkDirection direction) {
        CHANNEL.registerMessage(nextId++, type, encoder, decoder, handler, Optional.of(direction));
    }

    public static void sendToPlayer(ServerPlayer player, VoiceCloneReadyPayload payload) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), payload);
    }

    public static void sendToPlayer(ServerPlayer player, VoiceCloneFailedPayload payload) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), payload);
    }
}
