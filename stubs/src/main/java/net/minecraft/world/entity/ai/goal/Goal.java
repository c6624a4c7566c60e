// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    private final EnumSet<Goal.Flag> flags = EnumSet.noneOf(Goal.Flag.class);

    public Goal() {
    }

    /** Sets the controls the goal takes while it runs; the selector runs one goal per control at a time. */
    public void m_7021_(EnumSet<Goal.Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    /** Host-side: the controls set by m_7021_. */
    public EnumSet<Goal.Flag> getFlags() {
        return flags;
    }

    /** Whether the goal can start. */
    public boolean m_8036_() {
        // Abstract in Minecraft; here never starts unless overridden.
        return false;
    }

    /** Runs each tick while the goal runs. */
    public void m_8037_() {
    }

    /** Runs when the goal stops. */
    public void m_8041_() {
    }

    /** Whether the running goal goes on; by default as long as it could start. */
    public boolean m_8045_() {
        return m_8036_();
    }

    /** Runs when the goal starts. */
    public void m_8056_() {
    }

    public enum Flag {
        /**
         * Minecraft also has JUMP.
         */
        LOOK, MOVE, TARGET;
    }
}
