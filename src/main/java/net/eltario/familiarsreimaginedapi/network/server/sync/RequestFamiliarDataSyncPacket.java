package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.HashMap;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;

/**
 * Packet sent by client to server to request immediate familiar data sync
 * This gives the client the latest unlock requirements and XP data
 */
public class RequestFamiliarDataSyncPacket {
    
    public RequestFamiliarDataSyncPacket() {
        // No data needed for this packet
    }
    
    public void encode(FriendlyByteBuf buf) {
        // No data to encode
    }
    
    public static RequestFamiliarDataSyncPacket decode(FriendlyByteBuf buf) {
        return new RequestFamiliarDataSyncPacket();
    }
    
    /**
     * Any player may request. Only that player's own data is sent, and only to them.
     */
    public static void handle(RequestFamiliarDataSyncPacket message, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                // The three syncs run in order, and each catches its own errors, so a failure in
                // one does not stop the others.
                UUID playerId = player.m_142081_();
                
                // Sync familiar XP requirements
                syncFamiliarXpData(player, playerId);
                
                // Sync ability slot XP requirements
                syncAbilitySlotXpData(player, playerId);
                
                // Sync ability slot unlock status
                syncAbilitySlotUnlocks(player);
            }
        });
        ctx.get().setPacketHandled(true);
    }
    
    private static void syncFamiliarXpData(ServerPlayer player, UUID playerId) {
        try {
            // Get all familiar XP requirements from the unlock manager
            var requirements = FamiliarUnlockManager.getInstance().playerUnlockRequirements
                .getOrDefault(playerId, new HashMap<>());
            
            // A player with no stored requirements gets no packets. Every packet marks the
            // familiar as not unlocked by default, and a null quest id goes out as an empty
            // string.
            for (var entry : requirements.entrySet()) {
                ResourceLocation familiarId = entry.getKey();
                var requirement = entry.getValue();
                
                // Send familiar XP sync packet
                ModNetworking.INSTANCE.sendTo(
                    new FamiliarXpSyncPacket(
                        playerId,
                        familiarId,
                        requirement.getRequiredXpLevel(),
                        requirement.requiredQuestId != null ? requirement.requiredQuestId : "",
                        false // isUnlockedByDefault
                    ),
                    player.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT
                );
            }
        } catch (Exception e) {
            System.err.println("Error syncing familiar XP data: " + e.getMessage());
        }
    }
    
    private static void syncAbilitySlotXpData(ServerPlayer player, UUID playerId) {
        // Get all ability slot XP requirements from the ability slot unlock manager
        try {
            var requirements = AbilitySlotUnlockManager.getInstance().playerAbilityUnlockRequirements
                .getOrDefault(playerId, new HashMap<>());
            
            for (var entry : requirements.entrySet()) {
                ResourceLocation slotKey = entry.getKey();
                var requirement = entry.getValue();
                
                // Parse the slot key to extract familiar ID and slot number
                // Format: "familiarId_slotN"
                String path = slotKey.m_135815_();
                // Keys whose path lacks "_slot" are skipped without a packet.
                if (path.contains("_slot")) {
                    String familiarPath = path.substring(0, path.lastIndexOf("_slot"));
                    // The familiar id keeps the namespace of the slot key.
                    ResourceLocation familiarId = new ResourceLocation(slotKey.m_135827_(), familiarPath);
                    // The text after the last "_slot" (5 characters) is the 1-based slot number.
                    // For example, "wolf_slot2" gives familiar "wolf" and index 1. A non-numeric
                    // suffix throws, and the catch below ends the loop, so later slots are not
                    // sent.
                    int slotNumber = Integer.parseInt(path.substring(path.lastIndexOf("_slot") + 5)) - 1; // Convert to 0-based index
                    
                    // Send ability slot XP sync packet
                    ModNetworking.INSTANCE.sendTo(
                        new AbilitySlotXpSyncPacket(
                            playerId,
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
            System.err.println("Error syncing ability slot XP data: " + e.getMessage());
        }
    }
    
    private static void syncAbilitySlotUnlocks(ServerPlayer player) {
        // Sync actual ability slot unlock status
        try {
            // Unlock status is synced first, then quest metadata.
            AbilitySlotUnlockManager.getInstance().syncAbilitySlotUnlocks(player);
            // Also sync quest metadata after the unlock sync
            AbilitySlotUnlockManager.getInstance().syncQuestMetadataAfterUnlockSync(player);
        } catch (Exception e) {
            System.err.println("Error syncing ability slot unlocks: " + e.getMessage());
        }
    }
}
