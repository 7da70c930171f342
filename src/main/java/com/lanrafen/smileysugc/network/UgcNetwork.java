/*
 * Owns a single Forge SimpleChannel for UGC profile and history messages, created once by register
 * and kept in a static field. The send helpers return silently until registration has run, and
 * client-side sends also require canSendToServer. Each payload record carries its own encode,
 * decode and handle methods. Each handler defers its work with enqueueWork and marks the packet
 * handled. Profile JSON travels as a string read back with a 32767 bound and is rebuilt into a
 * VerityProfile on the receiving side.
 */
package com.lanrafen.smileysugc.network;

import com.lanrafen.smileysugc.profile.ProfileApplicator;
import com.lanrafen.smileysugc.profile.VerityProfile;
import com.lanrafen.veritysuite.server.ProfileService;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * UGC custom payloads on the {@code ugc} channel (protocol version "2"):
 * <ul>
 *   <li>client -> server {@link ApplyProfilePayload} (applies a profile
 *       from JSON; refused on multiplayer servers);</li>
 *   <li>client -> server {@link ClearHistoryPayload} (clears the
 *       sender's chat history);</li>
 *   <li>server -> client {@link SyncProfilePayload} (sends a profile to
 *       players' clients).</li>
 * </ul>
 */
public final class UgcNetwork {
    private static final String PROTOCOL = "2";
    /**
     * Null until register runs; every send method checks it and does nothing while it is null.
     */
    private static SimpleChannel channel;
    private static boolean registered;

    private UgcNetwork() {}

    /**
     * Synchronized together with the registered flag, so a repeated call, even from another
     * thread, cannot create a second channel or register the message IDs twice.
     */
    public static synchronized void register() {
        if (registered) return;
        // Both accepted-version predicates match only the exact string "2", so Forge's version
        // check rejects a peer that announces any other protocol.
        channel = NetworkRegistry.newSimpleChannel(
                ResourceLocation.fromNamespaceAndPath("smileys_verity_suite", "ugc"),
                () -> PROTOCOL,
                PROTOCOL::equals,
                PROTOCOL::equals);
        // The discriminators 0, 1 and 2 are part of the wire format; both sides must register the
        // same classes under the same numbers.
        channel.registerMessage(0, ApplyProfilePayload.class,
                ApplyProfilePayload::encode, ApplyProfilePayload::decode, ApplyProfilePayload::handle);
        channel.registerMessage(1, ClearHistoryPayload.class,
                ClearHistoryPayload::encode, ClearHistoryPayload::decode, ClearHistoryPayload::handle);
        channel.registerMessage(2, SyncProfilePayload.class,
                SyncProfilePayload::encode, SyncProfilePayload::decode, SyncProfilePayload::handle);
        registered = true;
    }

    /** Whether the local client can send server-bound payloads. */
    public static boolean canSendToServer() {
        // Checked first, so a dedicated server never reaches the Minecraft client class.
        if (!FMLEnvironment.dist.isClient()) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.m_91403_() != null && minecraft.f_91074_ != null;
    }

    public static void sendApplyProfile(String profileJson) {
        if (channel == null || !canSendToServer()) return;
        channel.sendToServer(new ApplyProfilePayload(profileJson));
    }

    /** Clears the sender's history; server side routes through {@link UgcHistoryService}. */
    public static void sendClearHistory() {
        if (channel == null || !canSendToServer()) return;
        channel.sendToServer(new ClearHistoryPayload());
    }

    /** Pushes the given profile JSON to all online players. */
    public static void broadcastProfileToAll(MinecraftServer server, VerityProfile profile) {
        if (channel == null || server == null || profile == null) return;
        SyncProfilePayload payload = new SyncProfilePayload(profile.toJson());
        // One packet is sent per online player, and they all share the payload built once above.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            channel.send(PacketDistributor.PLAYER.with(() -> player), payload);
        }
    }

    /** Pushes the given profile JSON to all other online players (other than the sender). */
    public static void broadcastProfile(ServerPlayer source, VerityProfile profile) {
        if (channel == null || profile == null) return;
        SyncProfilePayload payload = new SyncProfilePayload(profile.toJson());
        for (ServerPlayer player : source.f_8924_.m_6846_().m_11314_()) {
            // Reference comparison leaves out the source player; unlike broadcastProfileToAll,
            // there is no null check on the server here.
            if (player == source) continue;
            channel.send(PacketDistributor.PLAYER.with(() -> player), payload);
        }
    }

    /** Pushes a profile to a single player (e.g. right after join). */
    public static void sendProfileToPlayer(ServerPlayer player, VerityProfile profile) {
        if (channel == null || player == null || profile == null) return;
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncProfilePayload(profile.toJson()));
    }

    // --- Payloads ---

    record ApplyProfilePayload(String profileJson) {
        static void encode(ApplyProfilePayload msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.profileJson);
        }

        static ApplyProfilePayload decode(FriendlyByteBuf buf) {
            // The 32767 passed here bounds the decoded string; SyncProfilePayload.decode uses the
            // same bound.
            return new ApplyProfilePayload(buf.m_130136_(32767));
        }

        static void handle(ApplyProfilePayload msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            // The profile work is queued through enqueueWork, while setPacketHandled below runs
            // immediately.
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null) return;
                // Multiplayer servers refuse client-supplied JSON and point the player to a
                // server-validated ID; only other servers hand the profile to
                // ProfileService.acceptLocalProfile.
                if (ProfileService.isMultiplayerServer(player.f_8924_)) {
                    player.m_213846_(Component.m_237113_("Multiplayer servers require a server-validated Verity ID. Use /verityid <code>."));
                    return;
                }
                VerityProfile profile = VerityProfile.fromJson(msg.profileJson);
                ProfileService.acceptLocalProfile(player, profile);
            });
            ctx.setPacketHandled(true);
        }
    }

    record ClearHistoryPayload() {
        static void encode(ClearHistoryPayload msg, FriendlyByteBuf buf) {}

        static ClearHistoryPayload decode(FriendlyByteBuf buf) {
            return new ClearHistoryPayload();
        }

        static void handle(ClearHistoryPayload msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                if (player == null) return;
                // The 0 or 1 result is discarded, and no reply is sent back to the client.
                UgcHistoryService.clear(player);
            });
            ctx.setPacketHandled(true);
        }
    }

    /** Carries a profile JSON to a client, which applies it transiently. */
    record SyncProfilePayload(String profileJson) {
        static void encode(SyncProfilePayload msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.profileJson);
        }

        static SyncProfilePayload decode(FriendlyByteBuf buf) {
            return new SyncProfilePayload(buf.m_130136_(32767));
        }

        static void handle(SyncProfilePayload msg, Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                if (ctx.getDirection().getReceptionSide() != LogicalSide.CLIENT) {
                    // Server-bound direction is not used; ignore.
                    return;
                }
                // The client applies the received profile through
                // ProfileApplicator.applyTransient, not through ProfileService.
                ProfileApplicator.applyTransient(
                        VerityProfile.fromJson(msg.profileJson));
            });
            ctx.setPacketHandled(true);
        }
    }
}
