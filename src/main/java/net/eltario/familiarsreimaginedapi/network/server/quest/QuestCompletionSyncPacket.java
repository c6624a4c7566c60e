/*
 * Sends one player's completion state for one quest, optionally tied to a familiar, and applies it
 * to the client's QuestActionManager. encode and decode share a fixed field order: player ID,
 * quest ID, a presence flag followed by the familiar ID only when present, then the completed
 * flag. handle marks or unmarks the quest depending on that flag.
 */
package net.eltario.familiarsreimaginedapi.network.server.quest;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;

/**
 * Packet for synchronizing quest completion status between server and client.
 * Supports both global and familiar-specific quest completions.
 */
public class QuestCompletionSyncPacket {
    private final UUID playerId;
    private final String questId;
    private final ResourceLocation familiarId;
    private final boolean completed;
    
    public QuestCompletionSyncPacket(UUID playerId, String questId, ResourceLocation familiarId, boolean completed) {
        this.playerId = playerId;
        this.questId = questId;
        this.familiarId = familiarId;
        this.completed = completed;
    }
    
    /**
     * Shorthand for a completion, with completed always set to true.
     */
    public QuestCompletionSyncPacket(UUID playerId, String questId, ResourceLocation familiarId) {
        this(playerId, questId, familiarId, true);
    }
    
    public static void encode(QuestCompletionSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId);
        buf.m_130070_(msg.questId);
        
        // Write familiar ID if present
        buf.writeBoolean(msg.familiarId != null);
        if (msg.familiarId != null) {
            buf.m_130085_(msg.familiarId);
        }
        
        buf.writeBoolean(msg.completed);
    }
    
    public static QuestCompletionSyncPacket decode(FriendlyByteBuf buf) {
        UUID playerId = buf.m_130259_();
        String questId = buf.m_130277_();
        
        // Stays null when the flag is false, and reaches the handler that way as a quest with no
        // familiar.
        ResourceLocation familiarId = null;
        if (buf.readBoolean()) {
            familiarId = buf.m_130281_();
        }
        
        // Read last, to match encode.
        boolean completed = buf.readBoolean();
        
        return new QuestCompletionSyncPacket(playerId, questId, familiarId, completed);
    }
    
    public static void handle(QuestCompletionSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Handle on client side
            if (ctx.get().getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
                // Update quest manager with completion state
                if (msg.completed) {
                    QuestActionManager.getInstance().markQuestAsCompleted(msg.playerId, msg.questId, msg.familiarId);
                } else {
                    QuestActionManager.getInstance().unmarkQuestAsCompleted(msg.playerId, msg.questId, msg.familiarId);
                }
            }
        });
        
        ctx.get().setPacketHandled(true);
    }
}
