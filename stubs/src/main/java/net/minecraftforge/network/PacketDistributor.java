// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import java.util.function.Supplier;

public class PacketDistributor<T> {
    protected PacketDistributor() {
    }

    public static PacketDistributor<Void> ALL;

    public static PacketDistributor<PacketDistributor.TargetPoint> NEAR;

    public static PacketDistributor<ServerPlayer> PLAYER;

    public static PacketDistributor<LevelChunk> TRACKING_CHUNK;

    public PacketDistributor.PacketTarget noArg() {
        return null;
    }

    public PacketDistributor.PacketTarget with(Supplier<T> p0) {
        return null;
    }

    public static class PacketTarget {
        protected PacketTarget() {
        }
    }

    public static class TargetPoint {
        protected TargetPoint() {
        }

        public TargetPoint(double p0, double p1, double p2, double p3, ResourceKey<Level> p4) {
        }
    }
}
