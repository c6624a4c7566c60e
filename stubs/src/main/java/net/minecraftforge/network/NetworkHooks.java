// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.TamableAnimal;
import java.util.function.Consumer;

public class NetworkHooks {
    protected NetworkHooks() {
    }

    public static Packet<?> getEntitySpawningPacket(TamableAnimal p0) {
        return null;
    }

    public static void openGui(ServerPlayer p0, MenuProvider p1, Consumer<FriendlyByteBuf> p2) {
    }
}
