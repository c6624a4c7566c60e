// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class ServerLevel extends Level implements ServerLevelAccessor {
    protected ServerLevel() {
    }

    public BlockHitResult m_45547_(ClipContext p0) {
        return null;
    }

    public boolean m_45772_(AABB p0) {
        return false;
    }

    public List<Mob> m_45976_(Class<Mob> p0, AABB p1) {
        return null;
    }

    public void m_46518_(Player p0, double p1, double p2, double p3, float p4, boolean p5, Explosion.BlockInteraction p6) {
    }

    public void m_46796_(int p0, BlockPos p1, int p2) {
    }

    public void m_5594_(Player p0, BlockPos p1, SoundEvent p2, SoundSource p3, float p4, float p5) {
    }

    public Random m_5822_() {
        return null;
    }

    public void m_7471_(BlockPos p0, boolean p1) {
    }

    public BlockEntity m_7702_(BlockPos p0) {
        return null;
    }

    public ServerChunkCache m_7726_() {
        return null;
    }

    public List<Entity> m_8583_() {
        return null;
    }

    public void m_8767_(ParticleOptions p0, double p1, double p2, double p3, int p4, double p5, double p6, double p7, double p8) {
    }

    public Entity m_8791_(UUID p0) {
        return null;
    }

    public DimensionDataStorage m_8895_() {
        return null;
    }
}
