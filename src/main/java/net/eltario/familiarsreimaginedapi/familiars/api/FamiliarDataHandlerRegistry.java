/*
 * Lets addon handlers, keyed by ResourceLocation, save and load their own per-player data inside
 * one compound tag. saveAllData gives each handler a fresh tag and nests it under the handler id's
 * string form inside "addon_familiar_data". loadAllData reads that same nesting back and hands
 * each handler only its own sub-tag.
 */
package net.eltario.familiarsreimaginedapi.familiars.api;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IFamiliarDataHandler;

public class FamiliarDataHandlerRegistry {
    /**
     * Plain HashMap with no locking, so handler order is unspecified and registering an id a
     * second time replaces the earlier handler.
     */
    private static final Map<ResourceLocation, IFamiliarDataHandler> handlers = new HashMap<>();

    public static void registerHandler(ResourceLocation id, IFamiliarDataHandler handler) {
        handlers.put(id, handler);
    }

    public static void saveAllData(ServerPlayer player, CompoundTag tag) {
        CompoundTag addonData = new CompoundTag();
        for (Map.Entry<ResourceLocation, IFamiliarDataHandler> entry : handlers.entrySet()) {
            CompoundTag handlerData = new CompoundTag();
            entry.getValue().saveData(player, handlerData);
            if (!handlerData.m_128456_()) {
                addonData.m_128365_(entry.getKey().toString(), handlerData);
            }
        }
        if (!addonData.m_128456_()) {
            tag.m_128365_("addon_familiar_data", addonData);
        }
    }

    public static void loadAllData(ServerPlayer player, CompoundTag tag) {
        if (tag.m_128441_("addon_familiar_data")) {
            CompoundTag addonData = tag.m_128469_("addon_familiar_data");
            for (Map.Entry<ResourceLocation, IFamiliarDataHandler> entry : handlers.entrySet()) {
                // This is the same id string saveAllData used as the key, so changing a handler's
                // id leaves its earlier saved data unread.
                String key = entry.getKey().toString();
                if (addonData.m_128441_(key)) {
                    entry.getValue().loadData(player, addonData.m_128469_(key));
                }
            }
        }
    }
}
