// Stand-in for Minecraft 1.18.2 (platform and data, area A): written from how this mod calls it.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.LogicalSide;
import standin.Host;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class MinecraftServer {
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList();
    private ServerLevel overworld;
    private boolean running = true;
    private final List<Scheduled> pending = new ArrayList<>();
    /** Host-side: the server ticks run so far; the launcher counts them. */
    public int tickCount;

    /** Host-side: a server whose world folder is worldDir (the launcher uses Host.runDir/saves/world). */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /** The host has one thread: a TickTask waits for its tick, any other task runs at once, as the server. */
    public void execute(Runnable p0) {
        if (p0 instanceof TickTask task) {
            // Holds the task for getTick() ticks; Minecraft reads that number as the tick the task
            // was made in and runs it once time allows.
            pending.add(new Scheduled(tickCount + task.getTick(), task));
        } else {
            Host.runAs(LogicalSide.SERVER, p0);
        }
    }

    /** Host-side: one server tick of queued work: runs the TickTasks that are due, in the order queued. */
    public void runTasks() {
        List<Scheduled> due = new ArrayList<>();
        pending.removeIf(entry -> entry.tick() <= tickCount && due.add(entry));
        for (Scheduled entry : due) {
            Host.runAs(LogicalSide.SERVER, entry.task());
        }
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    /** Host-side: the level the launcher made for this server. */
    public void setOverworld(ServerLevel level) {
        overworld = level;
    }

    /** True while the server runs (the host's integrated single-player server), false after stop(). */
    public boolean m_129792_() {
        return running;
    }

    /** Whether the profile is the world's owner: the host's one player. */
    public boolean m_7779_(GameProfile p0) {
        return Host.player != null && Host.player.m_142081_().equals(p0.getId());
    }

    /** A folder of the world: LevelResource.f_78182_ the world folder itself, f_78176_ its playerdata. */
    public Path m_129843_(LevelResource p0) {
        return worldDir.resolve(p0.getId()).normalize();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public void m_6937_(Runnable p0) {
        execute(p0);
    }

    /** Host-side: stops the server and saves the level's changed SavedData into the world's data folder. */
    public void stop() {
        running = false;
        DimensionDataStorage storage = overworld == null ? null : overworld.m_8895_();
        if (storage != null) {
            storage.save();
        }
    }

    private record Scheduled(int tick, Runnable task) {
    }
}
