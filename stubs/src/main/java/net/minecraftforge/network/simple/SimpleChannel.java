// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.network.simple;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class SimpleChannel {
    protected SimpleChannel() {
    }

    public <MSG> int registerMessage(int p0, Class<MSG> p1, BiConsumer<MSG, FriendlyByteBuf> p2, Function<FriendlyByteBuf, MSG> p3, BiConsumer<MSG, Supplier<NetworkEvent.Context>> p4) {
        return 0;
    }

    public <MSG> int registerMessage(int p0, Class<MSG> p1, BiConsumer<MSG, FriendlyByteBuf> p2, Function<FriendlyByteBuf, MSG> p3, BiConsumer<MSG, Supplier<NetworkEvent.Context>> p4, Optional<NetworkDirection> p5) {
        return 0;
    }

    public <MSG> void send(PacketDistributor.PacketTarget p0, MSG p1) {
    }

    public <MSG> void sendTo(MSG p0, Connection p1, NetworkDirection p2) {
    }

    public <MSG> void sendToServer(MSG p0) {
    }
}
