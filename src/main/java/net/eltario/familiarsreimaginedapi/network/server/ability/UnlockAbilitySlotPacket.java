/*
 * Carries a request to unlock one ability slot of a familiar from client to server, and the
 * confirmation back from server to client. The server handler checks that the sender matches the
 * packet's player and looks up the slot's requirement. It checks the level cost and asks
 * AbilitySlotUnlockManager to unlock the slot. Only when the slot changes from locked to unlocked
 * does it apply the cost, complete the matching quest and send a confirmation packet. On the
 * client, the confirmation marks the slot unlocked, completes the quest and refreshes an open
 * FamiliarsMenu.
 */
package net.eltario.familiarsreimaginedapi.network.server.ability;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;

/**
 * Packet for handling ability slot unlocks with quest completion
 */
public class UnlockAbilitySlotPacket {
    /**
     * Must equal the sender's id on the server and the local player's id on the client, or the
     * packet is ignored.
     */
    private final UUID playerId;
    private final ResourceLocation familiarId;
    private final int slotIndex;
    private final String questId; // Can be null if no quest is associated
    
    /**
     * Derives questId from the requirement of a slot key that appends "_slot" and the one-based
     * slot number, so slotIndex 2 looks up "..._slot3".
     */
    public UnlockAbilitySlotPacket(UUID playerId, ResourceLocation familiarId, int slotIndex) {
        this.playerId = playerId;
        this.familiarId = familiarId;
        this.slotIndex = slotIndex;
        
        // Get quest ID for ability slot requirements
        ResourceLocation slotKey = new ResourceLocation(familiarId.m_135827_(), 
            familiarId.m_135815_() + "_slot" + (slotIndex + 1));
        AbilitySlotUnlockManager.UnlockRequirement requirement = AbilitySlotUnlockManager.getInstance()
            .getAbilityUnlockRequirement(playerId, slotKey);
        
        this.questId = requirement != null ? requirement.questId : null;
    }
    
    /**
     * Reads fields in the same order encode writes them, taking the quest string only when the
     * preceding flag is true.
     */
    public UnlockAbilitySlotPacket(FriendlyByteBuf buf) {
        this.playerId = buf.m_130259_();
        this.familiarId = buf.m_130281_();
        this.slotIndex = buf.readInt();
        this.questId = buf.readBoolean() ? buf.m_130277_() : null;
    }
    
    /**
     * The boolean written before the optional quest string lets a reader know whether a string
     * follows.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(playerId);
        buf.m_130085_(familiarId);
        buf.writeInt(slotIndex);
        buf.writeBoolean(questId != null);
        if (questId != null) {
            buf.m_130070_(questId);
        }
    }
    
    /**
     * Reads only the first three fields and rebuilds through the lookup constructor, so questId
     * comes from a fresh requirement lookup on the receiving side.
     */
    public static UnlockAbilitySlotPacket decode(FriendlyByteBuf buf) {
        return new UnlockAbilitySlotPacket(buf.m_130259_(), buf.m_130281_(), buf.readInt());
    }
    
    public static void handle(UnlockAbilitySlotPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued to run later, so every check and state change happens inside this
        // lambda.
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getDirection().getReceptionSide().isServer()) {
                ServerPlayer player = ctx.get().getSender();
                // A mismatched or missing sender makes the whole request a silent no-op.
                if (player != null && player.m_142081_().equals(msg.playerId)) {
                    // Fixed template UUID used to look up the server-side requirements
                    UUID serverTemplateUUID = new UUID(0, 0);
                    
                    // Check XP requirements
                    ResourceLocation slotKey = new ResourceLocation(msg.familiarId.m_135827_(),
                        msg.familiarId.m_135815_() + "_slot" + (msg.slotIndex + 1));
                    AbilitySlotUnlockManager.UnlockRequirement requirement = AbilitySlotUnlockManager.getInstance()
                        .getAbilityUnlockRequirement(serverTemplateUUID, slotKey);
                    
                    int xpCost = 0;
                    if (requirement != null && requirement.xpLevel > 0) {
                        xpCost = requirement.xpLevel;
                        // A player below the cost is turned away before the manager is touched, so
                        // nothing is unlocked or charged.
                        if (player.f_36078_ < xpCost) {
                            return;
                        }
                    }
                    
                    // Unlock the ability slot, which checks the levels, then take them if it was
                    // locked before and is unlocked now
                    boolean wasUnlocked = AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(msg.playerId, msg.familiarId, msg.slotIndex);
                    AbilitySlotUnlockManager.getInstance().unlockAbilitySlot(player, msg.familiarId, msg.slotIndex);
                    // An already unlocked slot, or an unlock the manager refused, ends here with
                    // no charge, no quest change and no reply.
                    if (wasUnlocked || !AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(msg.playerId, msg.familiarId, msg.slotIndex)) {
                        return;
                    }
                    // Only reached on a real locked-to-unlocked change, so the cost is applied at
                    // most once per unlock; xpCost stays 0 when no requirement or level is set.
                    player.m_6749_(-xpCost);
                    
                    // Mark quest as complete if there's a quest requirement
                    if (msg.questId != null && requirement != null && msg.questId.equals(requirement.questId)) {
                        QuestActionManager.getInstance().markQuestAsCompleted(msg.playerId, msg.questId, msg.familiarId);
                    }
                    
                    // Send back to confirm
                    ModNetworking.INSTANCE.sendTo(new UnlockAbilitySlotPacket(msg.playerId, msg.familiarId, msg.slotIndex),
                        player.f_8906_.m_6198_(), NetworkDirection.PLAY_TO_CLIENT);
                }
            } else {
                // Client side - update UI
                if (Minecraft.m_91087_().f_91074_ != null && 
                    Minecraft.m_91087_().f_91074_.m_142081_().equals(msg.playerId)) {
                    
                    // Unlock the ability slot on client
                    AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(msg.playerId, msg.familiarId, msg.slotIndex, true);
                    
                    // Mark quest as complete on client too
                    if (msg.questId != null) {
                        // The client trusts the server's confirmation and completes the quest
                        // without checking the requirement again.
                        QuestActionManager.getInstance().markQuestAsCompleted(msg.playerId, msg.questId, msg.familiarId);
                    }
                    
                    // Refresh UI if open
                    Screen currentScreen = Minecraft.m_91087_().f_91080_;
                    // The XP buttons are refreshed before the layout is recalculated, and only
                    // when the familiars menu is the open screen.
                    if (currentScreen instanceof FamiliarsMenu familiarsMenu) {
                        familiarsMenu.refreshXpButtons();
                        familiarsMenu.updateLayout();
                    }
                }
            }
        });
        // Set right away, while the queued work may still be pending.
        ctx.get().setPacketHandled(true);
    }
}
