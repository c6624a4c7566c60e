// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.world.entity.ai.goal;

import java.util.Set;
import java.util.stream.Stream;

public class GoalSelector {
    protected GoalSelector() {
    }

    public void m_148096_() {
    }

    public Set<WrappedGoal> m_148105_() {
        return null;
    }

    public void m_25352_(int p0, Goal p1) {
    }

    public Stream<WrappedGoal> m_25386_() {
        return null;
    }
}
