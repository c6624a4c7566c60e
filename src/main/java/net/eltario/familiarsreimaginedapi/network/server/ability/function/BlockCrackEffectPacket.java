/*
 * Carries a list of block positions with a crack level and a duration, and on the receiving client
 * hands the whole packet to BlockBreakEffectClient.handleClientSide. The wire layout is a count,
 * then each position, then the crack level, then the duration as a long. decode reads these back
 * in the same order into a new list sized to the count. The getters expose the fields to the
 * client handler.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability.function;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.network.server.ability.function.client.BlockBreakEffectClient;

public class BlockCrackEffectPacket {

    /**
     * Holds the caller's list itself, not a copy, and getPositions returns that same list.
     */
    private final List<BlockPos> positions;
    private final int crackLevel;
    private final long duration;

    public BlockCrackEffectPacket(List<BlockPos> positions, int crackLevel, long duration) {
        this.positions = positions;
        this.crackLevel = crackLevel;
        this.duration = duration;
    }

    public List<BlockPos> getPositions() {
        return positions;
    }

    public int getCrackLevel() {
        return crackLevel;
    }

    public long getDuration() {
        return duration;
    }

    public static void encode(BlockCrackEffectPacket msg, FriendlyByteBuf buf) {
        // The count goes first so decode knows how many positions to read. An empty list writes
        // only a zero count, followed by the level and the duration.
        buf.m_130130_(msg.positions.size());
        for (BlockPos pos : msg.positions) {
            buf.m_130064_(pos);
        }
        buf.m_130130_(msg.crackLevel);
        buf.writeLong(msg.duration);
    }

    public static BlockCrackEffectPacket decode(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        // Presized from the received count. With a count of 0 the loop is skipped and the list
        // stays empty.
        List<BlockPos> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(buf.m_130135_());
        }
        int crackLevel = buf.m_130242_();
        long duration = buf.readLong();
        return new BlockCrackEffectPacket(list, crackLevel, duration);
    }

    public static void handle(BlockCrackEffectPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Marked handled before the work is queued. The queued task still runs later on the main
        // thread.
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            // Only a client-side receipt runs the effect. If the packet arrives on the server, the
            // queued task does nothing.
            if (ctx.getDirection().getReceptionSide() == LogicalSide.CLIENT) {
                BlockBreakEffectClient.handleClientSide(msg);
            }
        });
    }
}
