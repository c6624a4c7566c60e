// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/** A mob's goals by priority; each tick it stops, starts and ticks them. */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    /** Host-side: a mob's goal selector (Mob.f_21345_) or target selector (Mob.f_21346_). */
    public GoalSelector() {
    }

    /** Stops the running goals and removes every goal. */
    public void m_148096_() {
        for (WrappedGoal goal : new ArrayList<>(availableGoals)) {
            goal.m_8041_();
        }
        availableGoals.clear();
        lockedFlags.clear();
    }

    /** The goals themselves (not a copy): clearing it removes them. */
    public Set<WrappedGoal> m_148105_() {
        return availableGoals;
    }

    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public Stream<WrappedGoal> m_25386_() {
        return availableGoals.stream().filter(WrappedGoal::isRunning);
    }

    /**
     * Host-side, once per mob tick: stops the running goals that cannot continue, starts the goals that
     * can start (by priority; a goal takes its controls from a running goal of a higher priority number,
     * which stops), then ticks the running goals.
     */
    public void tick() {
        List<WrappedGoal> goals = new ArrayList<>(availableGoals);
        for (WrappedGoal goal : goals) {
            if (goal.isRunning() && !goal.m_8045_()) {
                goal.m_8041_();
            }
        }
        lockedFlags.values().removeIf(holder -> !holder.isRunning() || !holds(holder));

        // Sorting by priority differs from Minecraft, which tries goals in insertion order.
        goals.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
        for (WrappedGoal goal : goals) {
            if (!goal.isRunning() && holds(goal) && canTakeFlags(goal) && goal.m_8036_()) {
                for (Goal.Flag flag : goal.getFlags()) {
                    WrappedGoal holder = lockedFlags.put(flag, goal);
                    if (holder != null && holder != goal) {
                        holder.m_8041_();
                    }
                }
                goal.m_8056_();
            }
        }

        for (WrappedGoal goal : goals) {
            if (goal.isRunning() && holds(goal)) {
                goal.m_8037_();
            }
        }
    }

    private boolean canTakeFlags(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            // Minecraft also requires the holder to be interruptable; here any running goal of a
            // higher priority number yields.
            if (holder != null && holder.isRunning() && holder.m_26012_() <= goal.m_26012_()) {
                return false;
            }
        }
        return true;
    }

    /** Whether this very wrapper is still among the goals (the mod may clear them between ticks). */
    private boolean holds(WrappedGoal goal) {
        for (WrappedGoal available : availableGoals) {
            if (available == goal) {
                return true;
            }
        }
        return false;
    }
}
