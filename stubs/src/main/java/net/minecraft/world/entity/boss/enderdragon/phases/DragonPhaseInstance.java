// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.phys.Vec3;

public interface DragonPhaseInstance {

    /** Where the dragon flies to, or null to hold still. */
    Vec3 m_5535_();

    /** The server tick of the phase. */
    void m_6989_();

    /** How fast the dragon flies, in blocks per tick. */
    float m_7072_();
}
