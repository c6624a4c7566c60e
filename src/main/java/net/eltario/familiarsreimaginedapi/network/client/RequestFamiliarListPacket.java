/*
 * Handles a client's request for the familiar menu data on the server. The packet carries no
 * payload. Its handler runs on the server work queue and reads the template registry entry. It
 * merges each template familiar with the sender's own unlock state and skin choice and with the
 * template's unlock requirements, then replies with a FamiliarListResponsePacket. After that it
 * sends the sender's quick swap familiars and asks AbilitySlotUnlockManager to sync ability slot
 * unlocks, so one request produces three updates in that order.
 */
package net.eltario.familiarsreimaginedapi.network.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.FamiliarListResponsePacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.QuickSwapSlotSyncPacket;

public class RequestFamiliarListPacket {
    
    public RequestFamiliarListPacket() {
    }
    
    /**
     * Writes nothing, because the request is identified by its packet type alone. The decoding
     * constructor below must read nothing either, or the buffer would fall out of step.
     */
    public void encode(FriendlyByteBuf buf) {
    }
    
    public RequestFamiliarListPacket(FriendlyByteBuf buf) {
    }
    
    /**
     * The work is enqueued rather than run inline, and the packet is marked handled right after
     * queuing. Any exception raised inside the queued work is caught at the end of the lambda.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        final RequestFamiliarListPacket msg = this;
        ctx.get().enqueueWork(() -> {
            try {
                ServerPlayer player = ctx.get().getSender();
                // A null sender gives no player to reply to, so only a warning is logged.
                if (player == null) {
                    FamiliarsModLogger.logWarning("[RequestFamiliarListPacket] Received packet with null sender");
                    return;
                }
                
                UUID playerId = player.m_142081_();
                
                // Get server template familiar data from registry (UUID: 0,0)
                UUID serverTemplateUUID = new UUID(0, 0);
                java.util.Map<net.minecraft.resources.ResourceLocation, net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI.FamiliarData> serverTemplateFamiliarData = 
                    net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI.getPlayerRegistry().get(serverTemplateUUID);
                
                // With no template entry the client still receives a response, holding an empty
                // list and an empty skin map. The quick swap and ability slot syncs are skipped in
                // this case.
                if (serverTemplateFamiliarData == null) {
                    FamiliarsModLogger.logWarning("[RequestFamiliarListPacket] No server template familiar data found");
                    // Send empty response
                    ModNetworking.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new FamiliarListResponsePacket(new java.util.ArrayList<>(), new java.util.HashMap<>())
                    );
                    return;
                }
                
                // Build display data from the server template data
                List<FamiliarListResponsePacket.FamiliarDisplayData> displayList = new ArrayList<>();
                
                for (java.util.Map.Entry<net.minecraft.resources.ResourceLocation, net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI.FamiliarData> entry : serverTemplateFamiliarData.entrySet()) {
                    net.minecraft.resources.ResourceLocation familiarId = entry.getKey();
                    net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI.FamiliarData serverTemplateData = entry.getValue();
                    
                    // Check if player has unlocked this familiar from their own registry
                    net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI.FamiliarData playerData = 
                        net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI.getFamiliarData(playerId, familiarId);
                    // A familiar missing from the player's registry counts as locked and gets skin
                    // index 0 without the registry being asked.
                    boolean isPlayerUnlocked = playerData != null ? playerData.isUnlocked() : false;
                    
                    // Get player's current skin index from their registry
                    int skinIndex = playerData != null ? 
                        net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI.getSkinIndex(playerId, familiarId) : 0;
                    
                    // Get unlock requirements
                    net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager.UnlockRequirement familiarReq = 
                        net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager.getInstance()
                            .getUnlockRequirement(serverTemplateUUID, familiarId);
                    // Familiar and slot requirements are always looked up under the template UUID,
                    // not the player's, so every player sees the same requirements. A missing
                    // requirement becomes 0 XP and an empty quest string, so the response carries
                    // no nulls.
                    int familiarXp = familiarReq != null ? familiarReq.getRequiredXpLevel() : 0;
                    String familiarQuest = familiarReq != null && familiarReq.requiredQuestId != null 
                        ? familiarReq.requiredQuestId : "";
                    
                    // Get ability slot unlock requirements
                    net.minecraft.resources.ResourceLocation slot1Key = 
                        new net.minecraft.resources.ResourceLocation(familiarId.m_135827_(), familiarId.m_135815_() + "_slot1");
                    // Slot requirement keys keep the familiar's namespace and add a suffix to its
                    // path. For example, familiar mod:fox gives mod:fox_slot1, mod:fox_slot2 and
                    // mod:fox_slot3.
                    net.minecraft.resources.ResourceLocation slot2Key = 
                        new net.minecraft.resources.ResourceLocation(familiarId.m_135827_(), familiarId.m_135815_() + "_slot2");
                    net.minecraft.resources.ResourceLocation slot3Key = 
                        new net.minecraft.resources.ResourceLocation(familiarId.m_135827_(), familiarId.m_135815_() + "_slot3");
                    
                    net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager.UnlockRequirement slot1Req = 
                        net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager.getInstance()
                            .getAbilityUnlockRequirement(serverTemplateUUID, slot1Key);
                    net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager.UnlockRequirement slot2Req = 
                        net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager.getInstance()
                            .getAbilityUnlockRequirement(serverTemplateUUID, slot2Key);
                    net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager.UnlockRequirement slot3Req = 
                        net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager.getInstance()
                            .getAbilityUnlockRequirement(serverTemplateUUID, slot3Key);
                    
                    // Each slot is defaulted on its own, so a familiar with a requirement on one
                    // slot and none on the other two still yields all six values.
                    int slot1Xp = slot1Req != null ? slot1Req.xpLevel : 0;
                    String slot1Quest = slot1Req != null && slot1Req.questId != null ? slot1Req.questId : "";
                    int slot2Xp = slot2Req != null ? slot2Req.xpLevel : 0;
                    String slot2Quest = slot2Req != null && slot2Req.questId != null ? slot2Req.questId : "";
                    int slot3Xp = slot3Req != null ? slot3Req.xpLevel : 0;
                    String slot3Quest = slot3Req != null && slot3Req.questId != null ? slot3Req.questId : "";
                    
                    // Determine if familiar is initially unlocked
                    boolean isUnlockedByDefault = serverTemplateData.isUnlocked();
                    
                    // The argument order must match the FamiliarDisplayData constructor.
                    // isPlayerUnlocked comes from the player's registry and isUnlockedByDefault
                    // from the template, which lets the client tell the two apart.
                    FamiliarListResponsePacket.FamiliarDisplayData displayData = new FamiliarListResponsePacket.FamiliarDisplayData(
                        familiarId,
                        serverTemplateData.entityType.getId(),
                        serverTemplateData.getDisplayName(),
                        serverTemplateData.getRarity(),
                        serverTemplateData.scale,
                        serverTemplateData.getYOffset(),
                        isPlayerUnlocked,
                        isUnlockedByDefault,
                        serverTemplateData.isDisabled(),
                        serverTemplateData.getPackName(),
                        serverTemplateData.getMenuSkins(),
                        serverTemplateData.getDescription(),
                        skinIndex,
                        familiarXp,
                        familiarQuest,
                        slot1Xp,
                        slot1Quest,
                        slot2Xp,
                        slot2Quest,
                        slot3Xp,
                        slot3Quest

                    );
                    displayList.add(displayData);
                }
                
                // Get player's current skin indices from their registry
                java.util.Map<net.minecraft.resources.ResourceLocation, Integer> skinIndices = new java.util.HashMap<>();
                // This map is filled apart from the per-entry skinIndex. It calls getSkinIndex for
                // every template familiar, including those absent from the player's registry,
                // where the display entry used 0.
                for (net.minecraft.resources.ResourceLocation familiarId : serverTemplateFamiliarData.keySet()) {
                    skinIndices.put(familiarId, 
                        net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI.getSkinIndex(playerId, familiarId));
                }
                
                // Send packet with display data
                ModNetworking.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new FamiliarListResponsePacket(displayList, skinIndices)
                );
                
                // Send quick swap slot data to client
                java.util.List<net.minecraft.resources.ResourceLocation> quickSwapFamiliars = 
                    net.eltario.familiarsreimaginedapi.familiars.quickswap.QuickSwapManager.getInstance()
                        .getAllQuickSwapFamiliars(playerId);
                
                // Sent straight on the player's connection after the list response. It carries the
                // player's own UUID and all of their quick swap familiars.
                ModNetworking.INSTANCE.sendTo(
                    new QuickSwapSlotSyncPacket(playerId, quickSwapFamiliars),
                    player.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT
                );
                
                // Send ability slot unlock states to client
                net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager
                    .getInstance()
                    .syncAbilitySlotUnlocks(player);
            } catch (Exception e) {
                // Errors go to logErrorOnce under a fixed key. The request then ends with whatever
                // packets had already been sent.
                FamiliarsModLogger.logErrorOnce("request.familiar.list.failed", 
                    "Error handling RequestFamiliarListPacket", e);
            }
        });
        // Set before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
