// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** A goal in a selector, with its priority (lower runs first) and whether it runs now. */
public class WrappedGoal extends Goal {
    private final int priority;
    private final Goal goal;
    private boolean running;

    /** Host-side: made by GoalSelector.m_25352_. */
    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public int m_26012_() {
        return priority;
    }

    public Goal m_26015_() {
        return goal;
    }

    /** Host-side: true between start and stop. */
    public boolean isRunning() {
        return running;
    }

    @Override
    public void m_7021_(EnumSet<Goal.Flag> flags) {
        goal.m_7021_(flags);
    }

    @Override
    public EnumSet<Goal.Flag> getFlags() {
        return goal.getFlags();
    }

    @Override
    public boolean m_8036_() {
        return goal.m_8036_();
    }

    @Override
    public void m_8037_() {
        goal.m_8037_();
    }

    /** Stops the goal if it runs. */
    @Override
    public void m_8041_() {
        if (running) {
            running = false;
            goal.m_8041_();
        }
    }

    @Override
    public boolean m_8045_() {
        return goal.m_8045_();
    }

    /** Starts the goal if it does not run yet. */
    @Override
    public void m_8056_() {
        if (!running) {
            running = true;
            goal.m_8056_();
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && goal.equals(((WrappedGoal) other).goal);
    }

    @Override
    public int hashCode() {
        return goal.hashCode();
    }
}
