// Stand-in for Minecraft 1.18.2 (renderers, particles, sounds, GeckoLib and mob AI, area E): written from how this mod calls it.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;

import java.util.HashMap;
import java.util.Map;

public class LevelRenderer {
    private final Map<Integer, BlockPos> destroyingPositions = new HashMap<>();
    private final Map<Integer, Integer> destroyingProgress = new HashMap<>();

    /** Host-side: the client's level renderer (Minecraft.f_91060_). */
    public LevelRenderer() {
    }

    /** Shows crack stage 0-9 on the block for this breaker id; any other stage removes the cracks. */
    public void m_109774_(int breakerId, BlockPos pos, int progress) {
        if (progress >= 0 && progress < 10) {
            destroyingPositions.put(breakerId, pos);
            destroyingProgress.put(breakerId, progress);
        } else {
            destroyingPositions.remove(breakerId);
            destroyingProgress.remove(breakerId);
        }
    }

    /** Host-side: the crack stage shown for the breaker id, or -1 for none. */
    public int getDestroyProgress(int breakerId) {
        return destroyingProgress.getOrDefault(breakerId, -1);
    }
}
