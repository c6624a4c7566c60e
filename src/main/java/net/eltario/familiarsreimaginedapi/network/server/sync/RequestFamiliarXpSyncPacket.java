package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;

/**
 * Client-to-server request with no payload. The server answers with one FamiliarXpSyncPacket per
 * familiar requirement and one AbilitySlotXpSyncPacket per ability slot requirement, all read from
 * the server template entry.
 */
public class RequestFamiliarXpSyncPacket {
    /**
     * Encodes this message to the network buffer.
     * This message has no fields as it only serves as a request trigger.
     *
     * @param message The message to encode
     * @param buf     The buffer to write data to
     */
    public static void encode(RequestFamiliarXpSyncPacket message, FriendlyByteBuf buf) {
    }

    /**
     * Decodes this message from the network buffer.
     *
     * @param buf The buffer to read data from
     * @return A new instance of the message
     */
    public static RequestFamiliarXpSyncPacket decode(FriendlyByteBuf buf) {
        // Nothing is read here because encode writes nothing. Any fields added later must be
        // written and read in the same order in both methods.
        return new RequestFamiliarXpSyncPacket();
    }

    /**
     * Handles this message on the server when it is received from a client.
     *
     * @param message  The message received
     * @param ctxSupplier The context supplier to access networking objects
     */
    public static void handle(RequestFamiliarXpSyncPacket message, Supplier<NetworkEvent.Context> ctxSupplier) {
        // The work is queued for the server main thread. getSender is null when no player sent the
        // packet, and then nothing is sent.
        ctxSupplier.get().enqueueWork(() -> {
            ServerPlayer player = ctxSupplier.get().getSender();
            if (player != null) {
                // Get player UUID
                UUID playerId = player.m_142081_();
                
                // Send all familiar XP data to the client
                sendAllFamiliarXpDataToClient(player, playerId);
                
                // Also send ability slot XP data
                sendAllAbilitySlotXpDataToClient(player, playerId);
            }
        });
        // This marks the packet handled at once; the queued work runs later.
        ctxSupplier.get().setPacketHandled(true);
    }
    
    /**
     * Sends all familiar XP requirement data to the client.
     *
     * @param player The player to send data to
     * @param playerId The UUID of the player
     */
    private static void sendAllFamiliarXpDataToClient(ServerPlayer player, UUID playerId) {
        // Any exception stops the remaining familiar entries only. The ability slot sync still
        // runs afterwards because it has its own try.
        try {
            // Get the server template UUID (all zeros)
            UUID serverTemplateUUID = new UUID(0L, 0L);

            // Get all familiar unlock requirements from the server template
            Map<ResourceLocation, net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager.UnlockRequirement> requirements =
                    net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager.getInstance()
                            .playerUnlockRequirements
                            .getOrDefault(serverTemplateUUID, new HashMap<>());

            // Send a packet for each familiar requirement
            for (Map.Entry<ResourceLocation, net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager.UnlockRequirement> entry : requirements.entrySet()) {
                // Each packet carries the template UUID, not the requesting player's, so the
                // client files it as template data.
                ResourceLocation familiarId = entry.getKey();
                net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager.UnlockRequirement requirement = entry.getValue();

                // Get unlock status from the familiar registry
                net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI.FamiliarData familiarData =
                        net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI.getFamiliarData(serverTemplateUUID, familiarId);
                // A familiar with no registry data is reported as locked by default.
                boolean isUnlockedByDefault = familiarData != null ? familiarData.isUnlocked() : false;

                // Send the data to the client
                ModNetworking.INSTANCE.sendTo(
                        new FamiliarXpSyncPacket(
                                serverTemplateUUID,
                                familiarId,
                                requirement.getRequiredXpLevel(),
                                requirement.requiredQuestId != null ? requirement.requiredQuestId : "",
                                isUnlockedByDefault
                        ),
                        player.f_8906_.m_6198_(),
                        NetworkDirection.PLAY_TO_CLIENT
                );
            }
        } catch (Exception e) {
            // Log the error but don't crash
            System.err.println("Error sending familiar XP data to client: " + e.getMessage());
        }
    }
    
    /**
     * Sends all ability slot XP requirement data to the client.
     *
     * @param player The player to send data to
     * @param playerId The UUID of the player
     */
    private static void sendAllAbilitySlotXpDataToClient(ServerPlayer player, UUID playerId) {
        try {
            // Get the server template UUID (all zeros)
            UUID serverTemplateUUID = new UUID(0L, 0L);

            // Get all ability slot requirements from the server template
            Map<ResourceLocation, net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager.UnlockRequirement> requirements =
                    net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager.getInstance()
                            .playerAbilityUnlockRequirements
                            .getOrDefault(serverTemplateUUID, new HashMap<>());
            
            // Send a packet for each ability slot requirement
            for (Map.Entry<ResourceLocation, net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager.UnlockRequirement> entry : requirements.entrySet()) {
                ResourceLocation slotKey = entry.getKey();
                net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager.UnlockRequirement requirement = entry.getValue();
                
                // Parse the familiar ID and slot index from the key
                // Format is "familiar_id_slot1", "familiar_id_slot2", etc.
                String path = slotKey.m_135815_();
                // Keys without "_slot" are skipped and never sent.
                if (path.contains("_slot")) {
                    // lastIndexOf splits on the final "_slot", so a familiar path that itself
                    // contains "_slot" is kept whole.
                    String familiarPath = path.substring(0, path.lastIndexOf("_slot"));
                    ResourceLocation familiarId = new ResourceLocation(slotKey.m_135827_(), familiarPath);
                    // The 1-based suffix after "_slot" (5 characters) becomes a 0-based index, so
                    // "fox_slot2" gives familiar "fox" and slot 1. A non-numeric suffix throws,
                    // and the outer catch then skips all remaining slots.
                    int slotNumber = Integer.parseInt(path.substring(path.lastIndexOf("_slot") + 5)) - 1;
                    
                    // Send the data to the client
                    ModNetworking.INSTANCE.sendTo(
                            new AbilitySlotXpSyncPacket(
                                    serverTemplateUUID,
                                    familiarId,
                                    slotNumber,
                                    requirement.xpLevel,
                                    requirement.questId != null ? requirement.questId : ""
                            ),
                            player.f_8906_.m_6198_(),
                            NetworkDirection.PLAY_TO_CLIENT
                    );
                }
            }
        } catch (Exception e) {
            // Log the error but don't crash
            System.err.println("Error sending ability slot XP data to client: " + e.getMessage());
        }
    }
}
