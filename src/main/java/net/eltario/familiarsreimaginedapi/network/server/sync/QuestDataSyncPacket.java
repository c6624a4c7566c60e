/*
 * Delivers a familiar's quest world data as an NBT compound from server to client, where
 * ClientQuestWorldDataManager stores it under the familiar id. A packet received on the server
 * side is still marked handled but changes nothing.
 */
package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.quest.client.ClientQuestWorldDataManager;

public class QuestDataSyncPacket {
    private final ResourceLocation familiarId;
    private final CompoundTag data;
    
    public QuestDataSyncPacket(ResourceLocation familiarId, CompoundTag data) {
        this.familiarId = familiarId;
        this.data = data;
    }
    
    /**
     * Unlike most packets here, encode is an instance method; it writes the id and then the tag,
     * and decode reads them in that order.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(familiarId);
        buf.m_130079_(data);
    }
    
    public static QuestDataSyncPacket decode(FriendlyByteBuf buf) {
        ResourceLocation familiarId = buf.m_130281_();
        CompoundTag data = buf.m_130260_();
        return new QuestDataSyncPacket(familiarId, data);
    }
    
    public static void handle(QuestDataSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Only the client side applies the data.
            if (ctx.get().getDirection().getReceptionSide().isClient()) {
                ClientQuestWorldDataManager.updateClientData(msg.familiarId, msg.data);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
