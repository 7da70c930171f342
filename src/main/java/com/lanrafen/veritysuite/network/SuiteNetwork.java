/*
 * Builds the mod's SimpleChannel and registers the six suite payloads on it, then calls
 * VoiceCloneNetwork.register; register must run during setup before any of these payloads is sent.
 */
package com.lanrafen.veritysuite.network;

import com.velmeren.veritycartesia.network.VoiceCloneNetwork;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class SuiteNetwork {
    /**
     * Client and server must both report this exact string to connect; change it whenever a
     * payload layout or the registration order changes.
     */
    public static final String PROTOCOL = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("smileys_verity_suite", "main"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    private SuiteNetwork() {
    }

    public static void register() {
        // Ids follow registration order, so ProfilePromptPayload gets 0 and ChatResponsePayload
        // gets 5; reordering or inserting a line shifts every later id and breaks peers that used
        // the old order.
        int id = 0;
        CHANNEL.registerMessage(id++, ProfilePromptPayload.class, ProfilePromptPayload::encode,
                ProfilePromptPayload::decode, ProfilePromptPayload::handle);
        CHANNEL.registerMessage(id++, ProfileSubmitPayload.class, ProfileSubmitPayload::encode,
                ProfileSubmitPayload::decode, ProfileSubmitPayload::handle);
        CHANNEL.registerMessage(id++, ProfileSyncPayload.class, ProfileSyncPayload::encode,
                ProfileSyncPayload::decode, ProfileSyncPayload::handle);
        CHANNEL.registerMessage(id++, TargetedChatPayload.class, TargetedChatPayload::encode,
                TargetedChatPayload::decode, TargetedChatPayload::handle);
        CHANNEL.registerMessage(id++, ChatLinePayload.class, ChatLinePayload::encode,
                ChatLinePayload::decode, ChatLinePayload::handle);
        CHANNEL.registerMessage(id++, ChatResponsePayload.class, ChatResponsePayload::encode,
                ChatResponsePayload::decode, ChatResponsePayload::handle);
        VoiceCloneNetwork.register();
    }
}
