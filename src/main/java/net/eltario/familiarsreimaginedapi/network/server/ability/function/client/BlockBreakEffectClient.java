/*
 * Client-side handler for a BlockCrackEffectPacket: it takes the packet's position list and crack
 * level and passes them, with the current client level, to BlockCrackEffectHandler.render.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability.function.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.eltario.familiarsreimaginedapi.familiars.handler.effect.BlockCrackEffectHandler;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.BlockCrackEffectPacket;

public class BlockBreakEffectClient {
    public static void handleClientSide(BlockCrackEffectPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level loaded there is nothing to draw into, so the packet is dropped.
        if (level == null) return;
        List<BlockPos> positions = msg.getPositions();
        int crackLevel = msg.getCrackLevel();
        BlockCrackEffectHandler.render(level, positions, crackLevel);
    }
}
