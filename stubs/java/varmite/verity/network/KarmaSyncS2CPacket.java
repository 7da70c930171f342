// Stand-in for the host mod (verity): a plain placeholder written from how this project calls it, not the original.
package varmite.verity.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import varmite.verity.entity.VerityState;

/** Tells a client the karma its Verity has. */
public class KarmaSyncS2CPacket {
    private final int karma;

    public KarmaSyncS2CPacket(int karma) {
        this.karma = karma;
    }

    @Override
    public String toString() {
        return "karma=" + karma;
    }

    public static void encode(KarmaSyncS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.karma);
    }

    public static KarmaSyncS2CPacket decode(FriendlyByteBuf buffer) {
        return new KarmaSyncS2CPacket(buffer.m_130242_());
    }

    public static void handle(KarmaSyncS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> VerityState.clientKarma = packet.karma);
        context.setPacketHandled(true);
    }
}
