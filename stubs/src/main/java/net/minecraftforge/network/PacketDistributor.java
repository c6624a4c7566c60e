// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import standin.Host;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The host has one player, so a target only needs to know whether that player is among its recipients. */
public class PacketDistributor<T> {
    private final Predicate<T> reachesHostPlayer;

    private PacketDistributor(Predicate<T> reachesHostPlayer) {
        this.reachesHostPlayer = reachesHostPlayer;
    }

    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(none -> Host.player != null);

    public static final PacketDistributor<PacketDistributor.TargetPoint> NEAR = new PacketDistributor<>(point -> point.reaches(Host.player));

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> player != null && player == Host.player);

    /** Every player is near every loaded chunk in the host's small world. */
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK = new PacketDistributor<>(chunk -> Host.player != null);

    public PacketDistributor.PacketTarget noArg() {
        return new PacketTarget(reachesHostPlayer.test(null));
    }

    public PacketDistributor.PacketTarget with(Supplier<T> p0) {
        return new PacketTarget(reachesHostPlayer.test(p0.get()));
    }

    public static class PacketTarget {
        private final boolean includesHostPlayer;

        PacketTarget(boolean includesHostPlayer) {
            this.includesHostPlayer = includesHostPlayer;
        }

        /** Host-side: whether the host's player receives what is sent to this target. */
        public boolean includesHostPlayer() {
            return includesHostPlayer;
        }
    }

    public static class TargetPoint {
        private final double x;
        private final double y;
        private final double z;
        private final double radius;

        /** The host has one level, so the dimension is not compared. */
        public TargetPoint(double p0, double p1, double p2, double p3, ResourceKey<Level> p4) {
            x = p0;
            y = p1;
            z = p2;
            radius = p3;
        }

        boolean reaches(ServerPlayer player) {
            if (player == null) {
                return false;
            }
            double dx = player.m_20185_() - x;
            double dy = player.m_20186_() - y;
            double dz = player.m_20189_() - z;
            return dx * dx + dy * dy + dz * dz < radius * radius;
        }
    }
}
