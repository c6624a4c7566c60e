// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.LogicalSide;
import standin.Host;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/** The server's overworld. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final ServerChunkCache chunkCache = new ServerChunkCache();
    private DimensionDataStorage dataStorage;

    /** Host-side: the overworld of the server, a new flat world. */
    public ServerLevel(MinecraftServer server) {
        super(server);
    }

    /**
     * The first solid block the ray from the context's start to its end meets, and the face it enters by. A ray
     * that meets none misses: the result is the block at the end, with the face that looks back along the ray.
     */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_);
        int y = (int) Math.floor(from.f_82480_);
        int z = (int) Math.floor(from.f_82481_);
        Direction face = facing(-dx, -dy, -dz);
        // solid() counts every block as a full cube and the context's block and fluid modes are
        // ignored; Minecraft tests each block's shape.
        if (solid(x, y, z)) {
            return new BlockHitResult(from, face, new BlockPos(x, y, z), false);
        }
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        // the part of the ray (0 to 1) at which it crosses the next boundary on each axis, and one block's worth
        double nextX = boundary(from.f_82479_, x, stepX, dx);
        double nextY = boundary(from.f_82480_, y, stepY, dy);
        double nextZ = boundary(from.f_82481_, z, stepZ, dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(dz);
        while (true) {
            double t;
            if (nextX <= nextY && nextX <= nextZ) {
                t = nextX;
                x += stepX;
                nextX += deltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (nextY <= nextZ) {
                t = nextY;
                y += stepY;
                nextY += deltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = nextZ;
                z += stepZ;
                nextZ += deltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0D) {
                break;
            }
            if (solid(x, y, z)) {
                Vec3 hit = new Vec3(from.f_82479_ + dx * t, from.f_82480_ + dy * t, from.f_82481_ + dz * t);
                return new BlockHitResult(hit, face, new BlockPos(x, y, z), false);
            }
        }
        BlockPos end = new BlockPos((int) Math.floor(to.f_82479_), (int) Math.floor(to.f_82480_), (int) Math.floor(to.f_82481_));
        return new BlockHitResult(to, facing(-dx, -dy, -dz), end, true);
    }

    /** Whether no solid block overlaps the box. */
    public boolean m_45772_(AABB box) {
        // Only full-cube solid blocks count; Minecraft also checks block shapes, collidable
        // entities such as boats, and the world border.
        for (int x = (int) Math.floor(box.f_82288_); x <= (int) Math.floor(box.f_82291_); x++) {
            for (int y = (int) Math.floor(box.f_82289_); y <= (int) Math.floor(box.f_82292_); y++) {
                for (int z = (int) Math.floor(box.f_82290_); z <= (int) Math.floor(box.f_82293_); z++) {
                    if (solid(x, y, z) && new AABB(x, y, z, x + 1, y + 1, z + 1).intersects(box)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public List<Mob> m_45976_(Class<Mob> type, AABB box) {
        return m_6443_(type, box, mob -> true);
    }

    /** An explosion that breaks no block: the player hears it when near. */
    public void m_46518_(Player source, double x, double y, double z, float radius, boolean fire, Explosion.BlockInteraction interaction) {
        // Only a sound: no entity is hurt or pushed and no block breaks or burns, unlike
        // Minecraft.
        Player listener = Host.player;
        if (listener != null && listener.f_19853_ == this && listener.m_20275_(x, y, z) <= 16.0D * 16.0D) {
            Host.say("sound", "minecraft:entity.generic.explode");
        }
    }

    /** A visual or sound effect of the world (block breaking and the like); nothing to show here. */
    public void m_46796_(int type, BlockPos pos, int data) {
    }

    /** A sound at the centre of the block. */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, source, volume, pitch);
    }

    public Random m_5822_() {
        return f_46441_;
    }

    public ServerChunkCache m_7726_() {
        return chunkCache;
    }

    /** Every entity of the level. */
    public List<Entity> m_8583_() {
        return liveEntities();
    }

    /** Particles for the players to see: the client of a player within 32 blocks spawns them, spread around the point. */
    public void m_8767_(ParticleOptions particle, double x, double y, double z, int count, double spreadX, double spreadY, double spreadZ, double speed) {
        if (Host.player == null || Host.minecraft == null || Host.player.m_20275_(x, y, z) > 32 * 32) {
            return;
        }
        Host.runAs(LogicalSide.CLIENT, () -> {
            Random random = f_46441_;
            // A count of 0 still gives one random particle here; Minecraft then spawns one at the
            // point, moving by the spread times the speed.
            for (int i = 0; i < Math.max(count, 1); i++) {
                Host.minecraft.f_91061_.m_107370_(particle, x + random.nextGaussian() * spreadX, y + random.nextGaussian() * spreadY,
                        z + random.nextGaussian() * spreadZ, random.nextGaussian() * speed, random.nextGaussian() * speed, random.nextGaussian() * speed);
            }
        });
    }

    public Entity m_8791_(UUID uuid) {
        for (Entity entity : liveEntities()) {
            if (entity.m_142081_().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    /** The saved data of the world, kept in its data/ folder. */
    public DimensionDataStorage m_8895_() {
        if (dataStorage == null) {
            Path root = m_142572_() == null ? null : m_142572_().m_129843_(LevelResource.f_78182_);
            if (root == null) {
                root = Host.runDir.resolve("saves").resolve("world");
            }
            dataStorage = new DimensionDataStorage(root.resolve("data"));
        }
        return dataStorage;
    }

    private boolean solid(int x, int y, int z) {
        return m_8055_(new BlockPos(x, y, z)).m_60767_().m_76333_();
    }

    /** The part of the ray at which it first leaves the block it starts in along one axis. */
    private static double boundary(double start, int block, int step, double delta) {
        if (step == 0) {
            return Double.MAX_VALUE;
        }
        double distance = step > 0 ? block + 1 - start : start - block;
        return distance / Math.abs(delta);
    }

    /** The direction closest to the vector. */
    private static Direction facing(double x, double y, double z) {
        if (Math.abs(y) >= Math.abs(x) && Math.abs(y) >= Math.abs(z)) {
            return y >= 0 ? Direction.UP : Direction.DOWN;
        }
        if (Math.abs(x) >= Math.abs(z)) {
            return x >= 0 ? Direction.EAST : Direction.WEST;
        }
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
