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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.fml.LogicalSide;
import standin.Host;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * A flat world: grass at y = 63, air everywhere else, except where blocks were changed. It holds the entities added
 * to it, each with an id from one counter for all levels. A client level is a view of a server level's world: the
 * same entities, blocks and time.
 */
public abstract class Level {
    /** The height of the grass floor. */
    private static final int FLOOR_Y = 63;
    private static final AtomicInteger NEXT_ENTITY_ID = new AtomicInteger();
    private static final ResourceKey<Level> OVERWORLD = new ResourceKey<>() {
        @Override
        public String toString() {
            return "ResourceKey[minecraft:dimension / minecraft:overworld]";
        }
    };
    private static final BlockState AIR = new BlockState(new Block(false) {
    }, true);

    /** What a server level and its client views share. */
    private static final class World {
        final Map<Integer, Entity> entities = new LinkedHashMap<>();
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
        final List<Level> views = new ArrayList<>();
        long gameTime;
    }

    private final World world;
    private final MinecraftServer server;

    public Random f_46441_ = new Random();

    public final boolean f_46443_;

    /** Host-side: a client-side level with an empty world of its own. */
    protected Level() {
        this.world = new World();
        this.server = null;
        this.f_46443_ = true;
        world.views.add(this);
    }

    /** Host-side: the server's level of a new, empty world. */
    protected Level(MinecraftServer server) {
        this.world = new World();
        this.server = server;
        this.f_46443_ = false;
        world.views.add(this);
    }

    /** Host-side: a client-side view of the other level's world (its entities, blocks and time). */
    protected Level(Level shared) {
        this.world = shared.world;
        this.server = null;
        this.f_46443_ = true;
        world.views.add(this);
    }

    /** The server the level runs on; null on the client. */
    public MinecraftServer m_142572_() {
        return server;
    }

    public Player m_46003_(UUID uuid) {
        for (Player player : m_6907_()) {
            if (player.m_142081_().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /** Ticks since the world began. */
    public long m_46467_() {
        return world.gameTime;
    }

    /** Host-side: the game time a world loaded from its save goes on from. */
    public void setGameTime(long time) {
        world.gameTime = time;
    }

    public ResourceKey<Level> m_46472_() {
        // Always the overworld in this stub, whatever level this is.
        return OVERWORLD;
    }

    public LevelChunk m_46745_(BlockPos pos) {
        // A new chunk object on every call in this stub; Minecraft returns the chunk loaded there.
        return new LevelChunk(this, new ChunkPos(pos));
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    /** The entities in the box, but the given one, that the predicate accepts. */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (entity != except && inBox(entity, box) && (predicate == null || predicate.test(entity))) {
                found.add(entity);
            }
        }
        return found;
    }

    /** A sound at a position: the player hears it when near, unless the sound is the excepted player's own. */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        Player listener = Host.player;
        if (listener == null || listener.f_19853_ == null || listener.f_19853_.world != world) {
            return;
        }
        boolean heard;
        if (f_46443_) {
            // the client plays the sounds its own player makes
            heard = except != null && except.m_142081_().equals(listener.m_142081_());
        } else {
            double range = 16.0D * Math.max(1.0F, volume);
            heard = except != listener && listener.m_20275_(x, y, z) <= range * range;
        }
        if (heard) {
            saySound(sound);
        }
    }

    public DifficultyInstance m_6436_(BlockPos pos) {
        // The position is ignored here; in Minecraft the value depends on the world's difficulty
        // and time.
        return new DifficultyInstance();
    }

    /** The entities of the class in the box that the predicate accepts. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (type.isInstance(entity) && inBox(entity, box)) {
                T typed = type.cast(entity);
                if (predicate == null || predicate.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    public Entity m_6815_(int id) {
        Entity entity = world.entities.get(id);
        return entity == null || entity.m_146910_() ? null : entity;
    }

    public List<Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    /** A sound played on the client for its own player only. */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        if (f_46443_) {
            saySound(sound);
        }
    }

    /**
     * Adds the entity with a new id, after EntityJoinWorldEvent (cancelling it keeps the entity out); the client
     * views of the world then see it join too. False when the entity was already there or was kept out.
     */
    public boolean m_7967_(Entity entity) {
        if (world.entities.containsValue(entity)) {
            return false;
        }
        entity.f_19853_ = this;
        // The id is given here on each add; Minecraft gives an entity its id when it is built.
        entity.setId(NEXT_ENTITY_ID.incrementAndGet());
        EntityJoinWorldEvent event = new EntityJoinWorldEvent(entity, this);
        Host.FORGE_BUS.post(event);
        if (event.isCanceled()) {
            return false;
        }
        world.entities.put(entity.m_142049_(), entity);
        entity.onAddedToWorld();
        for (Level view : new ArrayList<>(world.views)) {
            if (view != this && view.f_46443_) {
                Host.runAs(LogicalSide.CLIENT, () -> Host.FORGE_BUS.post(new EntityJoinWorldEvent(entity, view)));
            }
        }
        return true;
    }

    /** The block at the position: what was put there, else grass at y = 63 and air elsewhere. */
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = world.blocks.get(pos);
        if (state != null) {
            return state;
        }
        return pos.m_123342_() == FLOOR_Y ? Blocks.f_50440_.m_49966_() : AIR;
    }

    /** Removes the block (and its block entity): the position holds air. */
    public void m_7471_(BlockPos pos, boolean isMoving) {
        // Always air in this stub; Minecraft leaves behind a fluid that filled the block, such as
        // water.
        world.blocks.put(pos.m_7949_(), AIR);
        world.blockEntities.remove(pos);
    }

    /** The block entity at the position, or null. */
    public BlockEntity m_7702_(BlockPos pos) {
        return world.blockEntities.get(pos);
    }

    /** Host-side: takes the entity out of the world (a player who logs out); false when it was not there. */
    public boolean removeEntity(Entity entity) {
        if (world.entities.remove(entity.m_142049_(), entity)) {
            entity.onRemovedFromWorld();
            return true;
        }
        return false;
    }

    /**
     * Host-side: one game tick of the server level: the game time moves on, every entity (players too) and block
     * entity ticks, and the discarded entities leave. A client level shares the server's world, so its tick does
     * nothing.
     */
    public void tick() {
        if (f_46443_) {
            return;
        }
        world.gameTime++;
        for (Entity entity : liveEntities()) {
            if (!entity.m_146910_()) {
                entity.m_8119_();
            }
        }
        for (BlockEntity blockEntity : new ArrayList<>(world.blockEntities.values())) {
            blockEntity.tick();
        }
        for (Entity entity : new ArrayList<>(world.entities.values())) {
            if (entity.m_146910_()) {
                removeEntity(entity);
            }
        }
    }

    /** Host-side: the entities in the world that have not been removed, in the order they were added. */
    protected List<Entity> liveEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : world.entities.values()) {
            if (!entity.m_146910_()) {
                live.add(entity);
            }
        }
        return live;
    }

    private static boolean inBox(Entity entity, AABB box) {
        AABB own = entity.m_142469_();
        return own != null && own.intersects(box) || box.contains(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }

    private static void saySound(SoundEvent sound) {
        Host.say("sound", sound == null ? "none" : String.valueOf(sound.getRegistryName()));
    }
}
