// Stand-in for Minecraft 1.18.2 (world, items, effects and gameplay events, area C): written from how this mod calls it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

public abstract class Level {
    protected Level() {
    }

    public Random f_46441_;

    public boolean f_46443_;

    public MinecraftServer m_142572_() {
        return null;
    }

    public Player m_46003_(UUID p0) {
        return null;
    }

    public long m_46467_() {
        return 0;
    }

    public ResourceKey<Level> m_46472_() {
        return null;
    }

    public LevelChunk m_46745_(BlockPos p0) {
        return null;
    }

    public boolean m_5776_() {
        return false;
    }

    public List<Entity> m_6249_(Entity p0, AABB p1, Predicate<? super Entity> p2) {
        return null;
    }

    public void m_6263_(Player p0, double p1, double p2, double p3, SoundEvent p4, SoundSource p5, float p6, float p7) {
    }

    public DifficultyInstance m_6436_(BlockPos p0) {
        return null;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> p0, AABB p1, Predicate<? super T> p2) {
        return null;
    }

    public Entity m_6815_(int p0) {
        return null;
    }

    public List<Player> m_6907_() {
        return null;
    }

    public void m_7785_(double p0, double p1, double p2, SoundEvent p3, SoundSource p4, float p5, float p6, boolean p7) {
    }

    public boolean m_7967_(Entity p0) {
        return false;
    }

    public BlockState m_8055_(BlockPos p0) {
        return null;
    }
}
