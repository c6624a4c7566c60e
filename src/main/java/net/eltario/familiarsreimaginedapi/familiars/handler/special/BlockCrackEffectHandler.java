/*
 * Client-only crack visual for a list of block positions. For each position that is not air, it
 * spawns five block-textured particles at random points inside the block and sets a crack overlay
 * at the given stage.
 */
package net.eltario.familiarsreimaginedapi.familiars.handler.special;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.state.BlockState;

public class BlockCrackEffectHandler {

    public static void render(ClientLevel level, List<BlockPos> positions, int crackLevel) {
        Minecraft mc = Minecraft.m_91087_();
        Random rand = new Random();

        for (BlockPos pos : positions) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) {
                continue;
            }

            // Horizontal speed is Gaussian scaled by 0.2, and upward speed falls between 0 and
            // 0.4.
            for (int i = 0; i < 5; i++) {
                double px = pos.m_123341_() + rand.nextDouble();
                double py = pos.m_123342_() + rand.nextDouble();
                double pz = pos.m_123343_() + rand.nextDouble();
                level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, state), px, py, pz,
                        rand.nextGaussian() * 0.2, rand.nextDouble() * 0.4, rand.nextGaussian() * 0.2);
            }

            // Position-derived id so each block gets its own crack overlay
            int breakerId = (pos.m_123341_() * 73856093) ^ (pos.m_123342_() * 19349663) ^ (pos.m_123343_() * 83492791);
            // The same position always gives the same id, so a repeat call updates that block's
            // crack stage instead of adding another overlay.
            mc.f_91060_.m_109774_(breakerId, pos, crackLevel);
        }
    }
}
