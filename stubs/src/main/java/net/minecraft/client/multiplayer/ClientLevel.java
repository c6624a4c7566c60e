// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import java.util.List;

/** The client's level: a client-side view of the server level's world (the same entities, blocks and time). */
public class ClientLevel extends Level {

    /** Host-side: the client view of the server's level. */
    public ClientLevel(ServerLevel shared) {
        super(shared);
    }

    /** The entities to draw: every entity in the world. */
    public List<Entity> m_104735_() {
        return liveEntities();
    }

    /** Adds a particle through the client's particle engine. */
    public void m_7106_(BlockParticleOption p0, double p1, double p2, double p3, double p4, double p5, double p6) {
        Minecraft.m_91087_().f_91061_.m_107370_(p0, p1, p2, p3, p4, p5, p6);
    }
}
