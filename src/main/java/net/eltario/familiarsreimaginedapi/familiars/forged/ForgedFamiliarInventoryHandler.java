/*
 * Keeps each player's forged-familiar item containers in a static in-memory cache and copies them
 * to and from the player's persistent NBT. onPreLogin makes an empty cache entry, onDataLoaded
 * feeds the stored tag to loadData, onSetup and getOrCreateInventory create or resize containers
 * to the metadata's size, onSaveData writes the cache back through saveData, and onCleanup drops
 * the entry. Only familiars whose metadata exists and reports hasInventory are saved, loaded or
 * created by these paths.
 */
package net.eltario.familiarsreimaginedapi.familiars.forged;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IFamiliarDataHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IFamiliarEntityHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IFamiliarLoginHandler;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IFamiliarLogoutHandler;

public class ForgedFamiliarInventoryHandler implements
    IFamiliarDataHandler,
    IFamiliarEntityHandler,
    IFamiliarLoginHandler,
    IFamiliarLogoutHandler {

    private static final String INVENTORY_KEY_PREFIX = "ForgedFamiliarInventory_";

    /**
     * Outer key is the player UUID, inner key the familiar id; the plain HashMap is shared by
     * every instance.
     */
    private static final Map<UUID, Map<ResourceLocation, SimpleContainer>> inventoryCache = new HashMap<>();

    @Override
    public void saveData(ServerPlayer player, CompoundTag tag) {
        // With no cache entry, or an empty one, nothing is written and tag stays untouched.
        Map<ResourceLocation, SimpleContainer> playerInventories = inventoryCache.get(player.m_142081_());
        if (playerInventories == null || playerInventories.isEmpty()) {
            return;
        }

        CompoundTag allInventories = new CompoundTag();

        for (Map.Entry<ResourceLocation, SimpleContainer> entry : playerInventories.entrySet()) {
            ResourceLocation familiarId = entry.getKey();
            SimpleContainer container = entry.getValue();
            ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);

            // Familiars without metadata or without an inventory are left out of the saved data
            // though they stay cached.
            if (metadata == null || !metadata.hasInventory()) {
                continue;
            }

            ListTag itemsList = new ListTag();
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                ItemStack stack = container.m_8020_(slot);
                // Only non-empty stacks are stored, each with its slot index, so items in slots 0
                // and 4 yield a two-element list.
                if (!stack.m_41619_()) {
                    CompoundTag itemTag = new CompoundTag();
                    itemTag.m_128344_("Slot", (byte) slot);
                    stack.m_41739_(itemTag);
                    itemsList.add(itemTag);
                }
            }

            if (!itemsList.isEmpty()) {
                allInventories.m_128365_(familiarId.toString(), itemsList);
            }
        }

        if (!allInventories.m_128456_()) {
            tag.m_128365_("ForgedFamiliarInventories", allInventories);
        }
    }

    @Override
    public void loadData(ServerPlayer player, CompoundTag tag) {
        if (!tag.m_128441_("ForgedFamiliarInventories")) {
            return;
        }

        CompoundTag allInventories = tag.m_128469_("ForgedFamiliarInventories");
        Map<ResourceLocation, SimpleContainer> playerInventories = new HashMap<>();

        for (String key : allInventories.m_128431_()) {
            try {
                ResourceLocation familiarId = new ResourceLocation(key);
                ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);

                if (metadata == null || !metadata.hasInventory()) {
                    continue;
                }

                // The container is sized from current metadata, not from the saved list, so saved
                // slots past a smaller size are skipped below.
                SimpleContainer container = new SimpleContainer(metadata.getInventorySize());
                ListTag itemsList = (ListTag) allInventories.m_128423_(key);

                for (int i = 0; i < itemsList.size(); i++) {
                    CompoundTag itemTag = itemsList.m_128728_(i);
                    // The mask turns the signed byte back into 0 to 255, so slot 200 saved as byte
                    // -56 reads back as 200.
                    int slot = itemTag.m_128445_("Slot") & 0xFF;
                    if (slot >= 0 && slot < container.m_6643_()) {
                        container.m_6836_(slot, ItemStack.m_41712_(itemTag));
                    }
                }

                playerInventories.put(familiarId, container);
            } catch (Exception e) {
                FamiliarsModLogger.logError("[ForgedInventoryHandler] Failed to load inventory for: " + key, e);
            }
        }

        // A successful load replaces the player's whole cache entry; when nothing loaded, the
        // existing entry is kept.
        if (!playerInventories.isEmpty()) {
            inventoryCache.put(player.m_142081_(), playerInventories);
        }
    }

    @Override
    public void onSetup(LivingEntity familiar, Player player, UUID playerId, ResourceLocation familiarId) {
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        if (metadata == null || !metadata.hasInventory()) {
            return;
        }

        // Creates the player's map if needed and stores a container of the required size; nothing
        // is returned.
        Map<ResourceLocation, SimpleContainer> playerInventories =
            inventoryCache.computeIfAbsent(playerId, k -> new HashMap<>());
        SimpleContainer container = playerInventories.get(familiarId);

        int requiredSize = metadata.getInventorySize();
        // Resizing copies overlapping slots in order: a 9-slot container with required size 6
        // keeps slots 0 to 5 and loses items in 6 to 8, while size 12 keeps all 9 and adds 3 empty
        // slots.
        if (container != null && container.m_6643_() != requiredSize) {

            SimpleContainer newContainer = new SimpleContainer(requiredSize);
            int copySlots = Math.min(container.m_6643_(), requiredSize);
            for (int i = 0; i < copySlots; i++) {
                newContainer.m_6836_(i, container.m_8020_(i));
            }
            container = newContainer;
            playerInventories.put(familiarId, container);
        } else if (container == null) {

            container = new SimpleContainer(requiredSize);
            playerInventories.put(familiarId, container);
        }
    }

    @Override
    public void onRemove(LivingEntity familiar, Player player) {

    }

    @Override
    public boolean canHandle(LivingEntity familiar) {
        // An empty id string returns false before any parsing is attempted.
        String forgedIdString = familiar.getPersistentData().m_128461_("ForgedFamiliarId");
        if (forgedIdString.isEmpty()) {
            return false;
        }

        try {
            ResourceLocation familiarId = new ResourceLocation(forgedIdString);
            ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
            return metadata != null && metadata.hasInventory();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onPreLogin(ServerPlayer player) {
        inventoryCache.putIfAbsent(player.m_142081_(), new HashMap<>());
    }

    @Override
    public void onDataLoaded(ServerPlayer player) {
        // onSaveData stores the saved tag under the same key, so the inventories are nested one level deeper
        CompoundTag persistentTag = player.getPersistentData().m_128469_("ForgedFamiliarInventories");
        // A stored tag without the inner key is ignored and nothing is logged.
        if (persistentTag.m_128441_("ForgedFamiliarInventories")) {
            loadData(player, persistentTag);
            FamiliarsModLogger.logInfo("[ForgedInventoryHandler] Loaded inventory data for player " +
                player.m_7755_().getString());
        }
    }

    @Override
    public void onPostLogin(ServerPlayer player) {

    }

    @Override
    public void onPreLogout(ServerPlayer player) {

    }

    @Override
    public void onSaveData(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        saveData(player, tag);
        // When nothing was saved for a player with a cache entry, the old persistent tag is removed
        // so emptied inventories stay empty on reload.
        if (!tag.m_128456_()) {
            player.getPersistentData().m_128365_("ForgedFamiliarInventories", tag);
        } else if (inventoryCache.containsKey(player.m_142081_())) {
            player.getPersistentData().m_128473_("ForgedFamiliarInventories");
        }
    }

    @Override
    public void onCleanup(ServerPlayer player) {
        // After this, getInventory returns null for the player until login or setup creates a new
        // entry.
        inventoryCache.remove(player.m_142081_());
    }

    /**
     * Lookup only: never creates or resizes, and returns null for an unknown player or familiar.
     */
    public static SimpleContainer getInventory(UUID playerId, ResourceLocation familiarId) {
        Map<ResourceLocation, SimpleContainer> playerInventories = inventoryCache.get(playerId);
        if (playerInventories != null) {
            return playerInventories.get(familiarId);
        }
        return null;
    }

    /**
     * The given container replaces any cached one as is, with no metadata or size check; null
     * changes nothing.
     */
    public static void saveMenuData(ServerPlayer player, ResourceLocation familiarId, SimpleContainer container) {
        if (container != null) {
            Map<ResourceLocation, SimpleContainer> playerInventories =
                inventoryCache.computeIfAbsent(player.m_142081_(), k -> new HashMap<>());
            playerInventories.put(familiarId, container);
            FamiliarsModLogger.logInfo("[ForgedInventoryHandler] Saved menu data for " + familiarId);
        }
    }

    public static SimpleContainer getOrCreateInventory(UUID playerId, ResourceLocation familiarId) {
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        if (metadata == null || !metadata.hasInventory()) {
            return null;
        }

        Map<ResourceLocation, SimpleContainer> playerInventories =
            inventoryCache.computeIfAbsent(playerId, k -> new HashMap<>());
        SimpleContainer existing = playerInventories.get(familiarId);
        int requiredSize = metadata.getInventorySize();

        // Same resizing as onSetup, but the new container is returned to the caller.
        if (existing != null && existing.m_6643_() != requiredSize) {
            SimpleContainer newContainer = new SimpleContainer(requiredSize);
            int copySlots = Math.min(existing.m_6643_(), requiredSize);
            for (int i = 0; i < copySlots; i++) {
                newContainer.m_6836_(i, existing.m_8020_(i));
            }
            playerInventories.put(familiarId, newContainer);
            return newContainer;
        }

        // Reached when the size already matches or nothing is cached; in the latter case a fresh
        // empty container of the required size is cached and returned.
        return playerInventories.computeIfAbsent(familiarId, k -> {
            SimpleContainer container = new SimpleContainer(requiredSize);
            return container;
        });
    }

}
