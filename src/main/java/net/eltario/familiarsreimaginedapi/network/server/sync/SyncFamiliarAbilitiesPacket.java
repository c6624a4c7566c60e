package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;

/**
 * Server-to-client copy of the full ability configuration: for each familiar, a map from slot name
 * to ability id.
 */
public class SyncFamiliarAbilitiesPacket {
    private final UUID playerId;
    private final Map<ResourceLocation, Map<String, String>> abilitiesMap;

    public SyncFamiliarAbilitiesPacket(UUID playerId, Map<ResourceLocation, Map<String, String>> abilitiesMap) {
        this.playerId = playerId;
        this.abilitiesMap = abilitiesMap;
    }

    /**
     * Encodes this packet into a byte buffer for network transmission.
     *
     * @param packet The packet to encode
     * @param buffer The buffer to write data to
     */
    public static void encode(SyncFamiliarAbilitiesPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.playerId);
        // Wire format: UUID, familiar count, then for each familiar its id, entry count and
        // key/value string pairs. Decode must read in the same order.
        buffer.writeInt(packet.abilitiesMap.size());
        
        for (Map.Entry<ResourceLocation, Map<String, String>> entry : packet.abilitiesMap.entrySet()) {
            buffer.m_130085_(entry.getKey());
            
            Map<String, String> abilities = entry.getValue();
            buffer.writeInt(abilities.size());
            
            for (Map.Entry<String, String> abilityEntry : abilities.entrySet()) {
                buffer.m_130070_(abilityEntry.getKey());
                buffer.m_130070_(abilityEntry.getValue());
            }
        }
    }

    /**
     * Decodes a packet from a byte buffer.
     *
     * @param buffer The buffer to read data from
     * @return The decoded packet
     */
    public static SyncFamiliarAbilitiesPacket decode(FriendlyByteBuf buffer) {
        UUID playerId = buffer.m_130259_();
        int mapSize = buffer.readInt();
        Map<ResourceLocation, Map<String, String>> abilitiesMap = new HashMap<>();
        
        for (int i = 0; i < mapSize; i++) {
            ResourceLocation familiarId = buffer.m_130281_();
            int abilitiesSize = buffer.readInt();
            Map<String, String> abilities = new HashMap<>();
            
            for (int j = 0; j < abilitiesSize; j++) {
                // The slot name is written before the ability id, so the first string is the key.
                // A repeated slot name within one familiar keeps the last value.
                String slot = buffer.m_130277_();
                String abilityId = buffer.m_130277_();
                abilities.put(slot, abilityId);
            }
            
            abilitiesMap.put(familiarId, abilities);
        }
        
        return new SyncFamiliarAbilitiesPacket(playerId, abilitiesMap);
    }

    /**
     * Handles a received packet on the client.
     *
     * @param packet The packet to handle
     * @param ctxSupplier The network context
     */
    public static void handle(SyncFamiliarAbilitiesPacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The decoded map for all familiars is handed to the manager in one call.
        ctx.enqueueWork(() -> {
            // Update the client-side ability configuration
            AbilityActionManager.getInstance().updateFamiliarAbilities(packet.abilitiesMap);
        });
        ctx.setPacketHandled(true);
    }
}
