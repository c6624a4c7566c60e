// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package net.minecraft.client.multiplayer;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import java.util.List;

public class ClientLevel extends Level {
    protected ClientLevel() {
    }

    public List<Entity> m_104735_() {
        return null;
    }

    public void m_7106_(BlockParticleOption p0, double p1, double p2, double p3, double p4, double p5, double p6) {
    }
}
