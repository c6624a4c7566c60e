/*
 * Keeps quest tags per player and per familiar in a singleton with two maps: one for the server
 * and one public static map for the client. getFamiliarPersistentData picks the map by side and
 * creates missing entries, and the setter and key-clearing methods edit the tag it returns. On the
 * server, player saves go through addToPlayerSave and loadFromPlayerSave, which wrap
 * serializeQuestData and deserializeQuestData under the "QuestPersistentData" key. The sync
 * methods send one QuestDataSyncPacket per familiar to the player's connection.
 */
package net.eltario.familiarsreimaginedapi.familiars.quest;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.sync.QuestDataSyncPacket;

/**
 * Manages player-specific persistent data for all familiar quests.
 * Data is stored server-side and synced to clients on demand.
 */
public class QuestWorldDataManager {
    private static final Logger LOGGER = Logger.getLogger(QuestWorldDataManager.class.getName());
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final QuestWorldDataManager INSTANCE = new QuestWorldDataManager();
    
    // Server-side data: PlayerUUID -> FamiliarID -> CompoundTag
    private final Map<UUID, Map<ResourceLocation, CompoundTag>> serverQuestData = new ConcurrentHashMap<>();
    
    // Client-side data: Same structure, synced from server
    public static final Map<UUID, Map<ResourceLocation, CompoundTag>> clientQuestData = new ConcurrentHashMap<>();
    
    private QuestWorldDataManager() {
        // Singleton
    }
    
    public static QuestWorldDataManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Gets persistent data for a specific familiar.
     */
    public CompoundTag getFamiliarPersistentData(Player player, ResourceLocation familiarId) {
        UUID playerId = player.m_142081_();
        CompoundTag familiarData;
        
        // The m_5776_ check on the player's level picks the map, so the same call reads client
        // data on one side and server data on the other.
        if (player.f_19853_.m_5776_()) {
            // Client side
            Map<ResourceLocation, CompoundTag> playerData = clientQuestData.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
            // Missing entries are created and stored, so even a plain read leaves an empty tag in
            // the map for this player and familiar.
            familiarData = playerData.computeIfAbsent(familiarId, k -> new CompoundTag());
        } else {
            // Server side
            Map<ResourceLocation, CompoundTag> playerData = serverQuestData.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
            familiarData = playerData.computeIfAbsent(familiarId, k -> new CompoundTag());
        }
        
        // The stored tag itself is returned, so edits made by callers land directly in the map.
        return familiarData;
    }
    
    /**
     * Sets a progress value for a familiar's quest.
     */
    public void setFamiliarPersistentData(Player player, ResourceLocation familiarId, String key, int value) {
        CompoundTag familiarData = getFamiliarPersistentData(player, familiarId);
        // Writes through the live tag, so an existing value under the same key is replaced.
        familiarData.m_128405_(key, value);
    }
    
    /**
     * Clears the given quest progress keys.
     */
    public void clearFamiliarKeys(Player player, ResourceLocation familiarId, String... keys) {
        CompoundTag familiarData = getFamiliarPersistentData(player, familiarId);
        for (String key : keys) {
            familiarData.m_128473_(key);
        }
    }
    
    /**
     * Handles player disconnect - cleanup data.
     */
    public void onPlayerDisconnect(UUID playerId) {
        // Remove player data to free memory
        serverQuestData.remove(playerId);
    }
    
    /**
     * Serializes all quest data for a player (used for player save).
     */
    public CompoundTag serializeQuestData(UUID playerId) {
        CompoundTag rootTag = new CompoundTag();
        
        // Uses get rather than computeIfAbsent, so a player with no server entry gets a root tag
        // without "FamiliarQuests".
        Map<ResourceLocation, CompoundTag> playerData = serverQuestData.get(playerId);
        if (playerData != null) {
            CompoundTag familiarsTag = new CompoundTag();
            playerData.forEach((familiarId, data) -> {
                int keyCount = data.m_128431_().size();
                int snbtLen = data.toString().length();
                System.out.println("[QuestWorldDataManager] SAVE familiar=" + familiarId + " keys=" + keyCount + " snbt_len=" + snbtLen + " keys_list=" + data.m_128431_());
                // Each familiar's tag is stored under the string form of its id, such as
                // "modid:name", which deserializeQuestData parses back with new ResourceLocation.
                familiarsTag.m_128365_(familiarId.toString(), data.m_6426_());
            });
            rootTag.m_128365_("FamiliarQuests", familiarsTag);
        }
        
        return rootTag;
    }
    
    /**
     * Deserializes quest data for a player.
     */
    public void deserializeQuestData(UUID playerId, CompoundTag tag) {
        // Without "FamiliarQuests" nothing changes, and any current server entry stays. With it,
        // the player's whole map is replaced, which drops familiars missing from the tag.
        if (tag.m_128441_("FamiliarQuests")) {
            CompoundTag familiarsTag = tag.m_128469_("FamiliarQuests");
            Map<ResourceLocation, CompoundTag> playerData = new ConcurrentHashMap<>();
            
            familiarsTag.m_128431_().forEach(key -> {
                ResourceLocation familiarId = new ResourceLocation(key);
                CompoundTag data = familiarsTag.m_128469_(key);
                playerData.put(familiarId, data);
            });
            
            serverQuestData.put(playerId, playerData);
        }
    }
    
    /**
     * Adds quest data to player NBT for saving.
     */
    public void addToPlayerSave(UUID playerId, CompoundTag rootTag) {
        CompoundTag questDataTag = serializeQuestData(playerId);
        // The key is written even when serializeQuestData returned an empty root, so every save
        // carries it.
        rootTag.m_128365_("QuestPersistentData", questDataTag);
    }
    
    /**
     * Loads quest data from player NBT.
     */
    public void loadFromPlayerSave(UUID playerId, CompoundTag rootTag) {
        if (rootTag.m_128441_("QuestPersistentData")) {
            deserializeQuestData(playerId, rootTag.m_128469_("QuestPersistentData"));
        }
    }
    
    /**
     * Clears all server-side quest data.
     */
    public void clearAllData() {
        // Only the server map is cleared; clientQuestData is left as it is.
        serverQuestData.clear();
    }
    
    /**
     * Initializes player quest data (creates empty maps)
     */
    public void initializePlayerData(UUID playerId) {
        // Existing data is left untouched; only a player with no entry gets an empty map.
        serverQuestData.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
    }
    
    /**
     * Syncs all quest data to client
     */
    public void syncAllDataToClient(ServerPlayer player) {
        UUID playerId = player.m_142081_();
        // A player with no server entry is not added here, and nothing is sent.
        Map<ResourceLocation, CompoundTag> playerData = serverQuestData.get(playerId);
        if (playerData != null) {
            playerData.forEach((familiarId, data) -> {
                int keyCount = data.m_128431_().size();
                int snbtLen = data.toString().length();
                System.out.println("[QuestWorldDataManager] SYNC familiar=" + familiarId + " keys=" + keyCount + " snbt_len=" + snbtLen + " keys_list=" + data.m_128431_());
                // Sends one packet per familiar, all to the same player's connection.
                ModNetworking.INSTANCE.sendTo(
                    new QuestDataSyncPacket(familiarId, data),
                    player.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT
                );
            });
        }
    }
    
    /**
     * Syncs specific familiar quest data to client
     */
    public void syncDataToClient(ServerPlayer player, ResourceLocation familiarId) {
        UUID playerId = player.m_142081_();
        Map<ResourceLocation, CompoundTag> playerData = serverQuestData.get(playerId);
        if (playerData != null) {
            // Only an existing tag is sent; unlike getFamiliarPersistentData, this creates
            // nothing.
            CompoundTag data = playerData.get(familiarId);
            if (data != null) {
                ModNetworking.INSTANCE.sendTo(
                    new QuestDataSyncPacket(familiarId, data),
                    player.f_8906_.m_6198_(),
                    NetworkDirection.PLAY_TO_CLIENT
                );
            }
        }
    }
}
