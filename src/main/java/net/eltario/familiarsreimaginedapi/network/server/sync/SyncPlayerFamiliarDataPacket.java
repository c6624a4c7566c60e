package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;

/**
 * Full snapshot of one player's familiar data, sent server to client, plus the unlock requirements
 * for each familiar and its three ability slots.
 */
public class SyncPlayerFamiliarDataPacket {
    private final Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> familiarDataMap;
    private final UUID playerId;
    private final Map<ResourceLocation, FamiliarUnlockManager.UnlockRequirement> requirementsMap;

    // Constructor for when we're sending all data from server to client
    public SyncPlayerFamiliarDataPacket(Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> familiarDataMap, UUID playerId) {
        this.familiarDataMap = familiarDataMap;
        this.playerId = playerId;

        // Get the requirements for all familiars and abilities from the unlock manager
        Map<ResourceLocation, FamiliarUnlockManager.UnlockRequirement> reqs = new HashMap<>();

        // Include requirements for all familiars
        for (ResourceLocation id : familiarDataMap.keySet()) {
            // Add familiar requirements
            FamiliarUnlockManager.UnlockRequirement req = FamiliarUnlockManager.getInstance()
                    .getUnlockRequirement(playerId, id);

            // Familiars without a requirement are left out of the map.
            if (req != null) {
                reqs.put(id, req);
            }

            // Also send requirements for all 3 ability slots for this familiar
            for (int slotIndex = 1; slotIndex <= 3; slotIndex++) {
                // Create the slot-specific resource location
                ResourceLocation slotId = new ResourceLocation(id.m_135827_(),
                        id.m_135815_() + "_slot" + slotIndex);

                // Slot IDs keep the familiar's namespace and add "_slotN" to the path. For
                // example, "mymod:fox" gives "mymod:fox_slot1" through "mymod:fox_slot3".
                AbilitySlotUnlockManager.UnlockRequirement slotReq = AbilitySlotUnlockManager.getInstance()
                        .getAbilityUnlockRequirement(playerId, slotId);

                // Slot requirements share the map with familiar requirements, keyed by slot ID,
                // and the receiver tells them apart by "_slot" in the path. The constructor takes
                // the XP level first, then the quest ID.
                if (slotReq != null) {
                    // Convert to the requirement format we can send
                    reqs.put(slotId, new FamiliarUnlockManager.UnlockRequirement(slotReq.xpLevel, slotReq.questId));
                }
            }
        }

        this.requirementsMap = reqs;
    }

    // Encode: Convert class data to FriendlyByteBuf for sending to client
    public static void encode(SyncPlayerFamiliarDataPacket msg, FriendlyByteBuf buf) {
        // Layout is the player UUID, the familiar count, each familiar's fields, then the
        // requirement count and its entries. Decode must read in exactly this order.
        buf.m_130077_(msg.playerId);
        buf.writeInt(msg.familiarDataMap.size());
        msg.familiarDataMap.forEach((key, data) -> {
            buf.m_130085_(key);
            buf.m_130070_(data.getDisplayName());
            // Rarity travels by enum name, so both sides need the same FamiliarRarity constants,
            // or valueOf throws during decode.
            buf.m_130070_(data.getRarity().name());
            buf.writeFloat(data.scale);
            buf.writeInt(data.getYOffset());
            buf.writeBoolean(data.isUnlocked());
            buf.m_130070_(data.getPackName());
            // The skin count comes before the skins so decode knows how many to read.
            buf.writeInt(data.getMenuSkins().size());
            data.getMenuSkins().forEach(skin -> buf.m_130085_(skin));
            buf.m_130070_(data.getDescription());
            // Only the entity type's registry ID is sent, and the client rebuilds a RegistryObject
            // from it.
            buf.m_130085_(data.entityType.getId());
        });

        // Encode the requirements map
        buf.writeInt(msg.requirementsMap.size());
        msg.requirementsMap.forEach((familiarId, requirement) -> {
            buf.m_130085_(familiarId);
            buf.writeInt(requirement.getRequiredXpLevel());
            // A missing quest ID is sent as an empty string
            String questId = requirement.requiredQuestId != null ? requirement.requiredQuestId : "";
            buf.m_130070_(questId);
        });
    }

    // Decode: Convert FriendlyByteBuf back to class data for client
    public static SyncPlayerFamiliarDataPacket decode(FriendlyByteBuf buf) {
        UUID playerId = buf.m_130259_();
        // The count read here sizes the loop directly. A count of zero yields an empty map.
        int size = buf.readInt();
        Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> map = new HashMap<>();

        for (int i = 0; i < size; i++) {
            ResourceLocation key = buf.m_130281_();
            // Each string read is capped at Short.MAX_VALUE (32767).
            String displayName = buf.m_130136_(Short.MAX_VALUE);
            FamiliarRarity rarity = FamiliarRarity.valueOf(buf.m_130136_(Short.MAX_VALUE));
            float scale = buf.readFloat();
            int yOffset = buf.readInt();
            boolean isUnlocked = buf.readBoolean();
            String packName = buf.m_130136_(Short.MAX_VALUE);
            int skinCount = buf.readInt();
            List<ResourceLocation> skins = new ArrayList<>();
            for (int j = 0; j < skinCount; j++) {
                ResourceLocation skin = buf.m_130281_();
                skins.add(skin);
            }
            String description = buf.m_130136_(Short.MAX_VALUE);
            ResourceLocation entityTypeKey = buf.m_130281_();
            // Resolved lazily from the Forge entity registry by ID, so the type must be registered
            // under the same ID on the client.
            RegistryObject<EntityType<?>> entityType = RegistryObject.create(entityTypeKey, ForgeRegistries.ENTITIES);
            FamiliarRegistryAPI.FamiliarData data = new FamiliarRegistryAPI.FamiliarData(entityType, displayName, rarity, scale, yOffset,
                    packName, skins, description);
            // The unlock flag is not a constructor argument, so it is set afterwards.
            data.setUnlocked(isUnlocked);
            map.put(key, data);
        }

        // Store the familiar data
        Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> existingData = FamiliarRegistryAPI.getPlayerRegistry()
                .computeIfAbsent(playerId, k -> new HashMap<>());
        // Decode merges into the client registry here, before handle runs. Entries for familiars
        // missing from the packet are kept. Doing this before the requirement loop lets that loop
        // read the fresh unlock flags.
        existingData.putAll(map);

        // Decode the requirements map
        int reqSize = buf.readInt();
        for (int i = 0; i < reqSize; i++) {
            ResourceLocation resourceId = buf.m_130281_();
            int xpLevel = buf.readInt();
            // An empty string stands for no quest ID
            String rawQuestId = buf.m_130277_();
            String questId = rawQuestId.isEmpty() ? null : rawQuestId;

            // Determine if this is an ability slot or familiar requirement
            // Ability slot IDs end with _slot1, _slot2, or _slot3
            if (resourceId.m_135815_().contains("_slot")) {
                // Register slot-specific requirement
                AbilitySlotUnlockManager.getInstance()
                        .registerAbilityUnlockRequirement(playerId, resourceId, questId, xpLevel);
            } else {
                // Register familiar requirement
                // Get the current unlock state from the familiar data if available
                FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getFamiliarData(playerId, resourceId);
                // A requirement whose familiar is unknown here is registered as locked by default.
                boolean isUnlockedByDefault = familiarData != null ? familiarData.isUnlocked() : false;
                
                FamiliarUnlockManager.getInstance()
                        .registerUnlockRequirements(playerId, resourceId, questId, xpLevel, isUnlockedByDefault);
            }
        }

        // The constructor rebuilds requirementsMap by querying the unlock managers, which now hold
        // what was just registered. handle then re-registers that same data.
        return new SyncPlayerFamiliarDataPacket(map, playerId);
    }

    // Handle: Process the packet on the client side
    public static void handle(SyncPlayerFamiliarDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the main thread and repeats, there, the registry merge and registration that
        // decode already did.
        ctx.get().enqueueWork(() -> {
            try {
                // Store the familiar data
                Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> existingData = FamiliarRegistryAPI.getPlayerRegistry()
                        .computeIfAbsent(msg.playerId, k -> new HashMap<>());
                existingData.putAll(msg.familiarDataMap);

                // Update the requirements in the FamiliarUnlockManager or AbilitySlotUnlockManager
                if (msg.requirementsMap != null) {
                    for (Map.Entry<ResourceLocation, FamiliarUnlockManager.UnlockRequirement> entry : msg.requirementsMap.entrySet()) {
                        ResourceLocation resourceId = entry.getKey();
                        FamiliarUnlockManager.UnlockRequirement requirement = entry.getValue();

                        // Determine if this is an ability slot or familiar requirement
                        // Ability slot IDs end with _slot1, _slot2, or _slot3
                        if (resourceId.m_135815_().contains("_slot")) {
                            // Register slot-specific requirement
                            AbilitySlotUnlockManager.getInstance()
                                    .registerAbilityUnlockRequirement(
                                            msg.playerId,
                                            resourceId,
                                            requirement.requiredQuestId,
                                            requirement.getRequiredXpLevel()
                                    );
                        } else {
                            // Register familiar requirement
                            // Get the current unlock state from the familiar data if available
                            FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getFamiliarData(msg.playerId, resourceId);
                            boolean isUnlockedByDefault = familiarData != null ? familiarData.isUnlocked() : false;
                            
                            FamiliarUnlockManager.getInstance()
                                    .registerUnlockRequirements(
                                            msg.playerId,
                                            resourceId,
                                            requirement.requiredQuestId,
                                            requirement.getRequiredXpLevel(),
                                            isUnlockedByDefault
                                    );
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are logged and swallowed. Entries processed before the failing one stay
                // applied.
                System.err.println("[SyncPlayerFamiliarDataPacket] Error handling packet: " + e.getMessage());
                e.printStackTrace();
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
