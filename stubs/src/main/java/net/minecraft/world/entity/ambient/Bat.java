// Stand-in for Minecraft 1.18.2 (entities, area B): written from how this mod calls it.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class Bat extends Mob {
    protected Bat() {
    }

    public void m_20256_(Vec3 p0) {
    }

    public void m_27456_(boolean p0) {
    }
}
