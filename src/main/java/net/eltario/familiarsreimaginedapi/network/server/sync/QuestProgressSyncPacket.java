/*
 * Pushes quest progress values for one player from server to client. The buffer constructor and
 * encode mirror each other: player id, update count, then familiar id, quest id and progress for
 * each update. On the client, handle acts only when the local player's id matches: it stores each
 * progress value in ClientQuestProgressHandler, rebuilds any known QuestMetadata with the new
 * current value, shows a progress popup using the target from QuestActionManager, and finally asks
 * an open FamiliarsMenu to refresh each updated quest.
 */
package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestMetadata;
import net.eltario.familiarsreimaginedapi.familiars.quest.client.ClientQuestMetadataHandler;
import net.eltario.familiarsreimaginedapi.familiars.quest.client.ClientQuestProgressHandler;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;
import net.eltario.familiarsreimaginedapi.screen.progressoverlay.QuestProgressOverlay;

public class QuestProgressSyncPacket {
    private final UUID playerId;
    /**
     * The same list drives the progress store, the popup and the menu refresh, in list order.
     */
    private final List<QuestUpdate> updates;
    
    /**
     * Simple record class to store quest update data
     */
    public record QuestUpdate(ResourceLocation familiarId, String questId, int progress) {}
    
    /**
     * Keeps the caller's list object, not a copy, so changes to it before encoding are what gets
     * sent.
     */
    public QuestProgressSyncPacket(UUID playerId, List<QuestUpdate> updates) {
        this.playerId = playerId;
        this.updates = updates;
    }
    
    /**
     * Decoding constructor: reads fields in the order encode writes them; a count of zero gives an
     * empty list.
     */
    public QuestProgressSyncPacket(FriendlyByteBuf buf) {
        this.playerId = buf.m_130259_();
        int size = buf.readInt();
        this.updates = new ArrayList<>();
        
        for (int i = 0; i < size; i++) {
            ResourceLocation familiarId = buf.m_130281_();
            String questId = buf.m_130277_();
            int progress = buf.readInt();
            updates.add(new QuestUpdate(familiarId, questId, progress));
        }
    }
    
    /**
     * The count is written before the entries so the decoding constructor knows how many to read.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(playerId);
        buf.writeInt(updates.size());
        
        for (QuestUpdate update : updates) {
            buf.m_130085_(update.familiarId());
            buf.m_130070_(update.questId());
            buf.writeInt(update.progress());
        }
    }
    
    /**
     * handle is an instance method here, unlike the static handlers in the other packets.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Client-side handling only
            Minecraft mc = Minecraft.m_91087_();
            // Dropped when no local player exists or the packet names a different player, so only
            // the named player's client applies it.
            if (mc.f_91074_ != null && mc.f_91074_.m_142081_().equals(playerId)) {
                for (QuestUpdate update : updates) {
                    // Update client-side progress data
                    ClientQuestProgressHandler.setProgress(
                        update.familiarId(),
                        update.questId(),
                        update.progress()
                    );
                    
                    // Update quest metadata for immediate UI feedback
                    QuestMetadata oldMetadata = ClientQuestMetadataHandler.getQuestMetadata(update.questId());
                    // Metadata is rebuilt only for quests the client already has metadata for; for
                    // others, only the progress store and popup are updated.
                    if (oldMetadata != null) {
                        // Create updated metadata with new current value using synced instance
                        QuestMetadata newMetadata = QuestMetadata.createSyncedInstance(
                            update.questId(), // questId
                            oldMetadata.getCategoryValue(), // category
                            oldMetadata.getColor(), // color
                            update.progress(), // currentInt
                            oldMetadata.getTargetInt(), // targetInt
                            oldMetadata.getTargetString(), // targetString
                            oldMetadata.getUseNoCompletion(), // useNoCompletion
                            oldMetadata.isIntxInt_String(), // intxInt_String
                            oldMetadata.isString_IntxInt() // string_IntxInt
                        );
                        
                        // Update the metadata in the client handler
                        ClientQuestMetadataHandler.setQuestMetadata(update.questId(), newMetadata);
                    }
                    
                    // Show progress update popup for immediate feedback
                    QuestProgressOverlay.showProgress(playerId, update.questId(), update.progress(), 
                                                    QuestActionManager.getInstance().getTargetProgress(update.questId()));
                }
                
                // Force UI update if the FAMILIARS_MENU screen is open
                Screen screen = Minecraft.m_91087_().f_91080_;
                // The menu refresh runs after all updates are stored, so each refreshed quest
                // reads the values just set.
                if (screen instanceof FamiliarsMenu) {
                    FamiliarsMenu menu = (FamiliarsMenu) screen;
                    for (QuestUpdate update : updates) {
                        // Refresh quest metadata for the updated quest
                        menu.getRenderMethods().refreshQuestMetadata(update.questId());
                    }
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
