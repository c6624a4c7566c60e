/*
 * Stores a single int, the inventory button position, as world saved data under DATA_NAME. get
 * returns the level's stored instance or makes a new one. m_7176_ writes the value under
 * "InventoryButtonPosition", the same key the tag constructor reads back.
 */
package net.eltario.familiarsreimaginedapi.familiars.util.config;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerConfigSavedData extends SavedData {
    private static final String DATA_NAME = "familiars_server_config";
    
    /**
     * Stays 0 (Default) for a newly created instance.
     */
    private int inventoryButtonPosition = 0;
    
    public ServerConfigSavedData() {
        super();
    }
    
    /**
     * Used by load when a saved tag exists; the key must match the one written in m_7176_.
     */
    public ServerConfigSavedData(CompoundTag tag) {
        this.inventoryButtonPosition = tag.m_128451_("InventoryButtonPosition");
    }
    
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("InventoryButtonPosition", inventoryButtonPosition);
        return tag;
    }
    
    public int getInventoryButtonPosition() {
        return inventoryButtonPosition;
    }
    
    public void setInventoryButtonPosition(int position) {
        this.inventoryButtonPosition = position;
        this.m_77762_(); // Mark as dirty
    }
    
    public static ServerConfigSavedData load(CompoundTag tag) {
        return new ServerConfigSavedData(tag);
    }
    
    /**
     * Passes load for a stored tag and the no-argument constructor for a fresh instance to
     * m_164861_, along with DATA_NAME.
     */
    public static ServerConfigSavedData get(ServerLevel level) {
        DimensionDataStorage storage = level.m_8895_();
        return storage.m_164861_(
            ServerConfigSavedData::load, ServerConfigSavedData::new, DATA_NAME
        );
    }
}
