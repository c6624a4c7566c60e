/*
 * Carries the list of familiars and their menu data to the client and applies it there. A caller
 * builds FamiliarDisplayData records and a map of skin indices. Encode writes them as a
 * count-prefixed stream, and the buffer constructor reads them back field by field in the same
 * order. On arrival, handle defers work to the game thread. There, handleClientSide converts each
 * record into the client cache's own record type, registers familiar and per-slot unlock
 * requirements with the two unlock managers, and pushes the records into whichever familiars menu
 * is open so it can refresh.
 */
package net.eltario.familiarsreimaginedapi.network.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.eltario.familiarsreimaginedapi.familiars.client.ClientFamiliarCache;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenuserversettings.FamiliarsServerSettingsMenu;

public class FamiliarListResponsePacket {
    /**
     * Not final because the decoding constructor assigns both fields in its try and in its catch,
     * so a decoded packet always holds non-null collections; the first constructor stores whatever
     * it is given.
     */
    private List<FamiliarDisplayData> familiars;
    /**
     * Skin index per familiar, keyed by familiar id. It is sent after the familiar list and
     * rebuilt into a HashMap on decode, where a repeated key keeps the last value read.
     */
    private Map<ResourceLocation, Integer> skinIndices;
    
    /**
     * Per-familiar record that travels over the network. Its fields are written and read in
     * declaration order, and the menu skin list travels as a count followed by that many entries.
     */
    public static class FamiliarDisplayData {
        public final ResourceLocation familiarId;
        public final ResourceLocation entityTypeId;
        public final String displayName;
        public final FamiliarRarity rarity;
        public final float scale;
        public final int yOffset;
        public final boolean isUnlocked;
        public final boolean isUnlockedByDefault;
        public final boolean isDisabled;
        public final String packName;
        public final List<ResourceLocation> menuSkins;
        public final String description;
        public final int currentSkinIndex;
        // Unlock information
        public final int familiarXpRequirement;
        public final String familiarQuestRequirement;
        public final int slot1XpRequirement;
        public final String slot1QuestRequirement;
        public final int slot2XpRequirement;
        public final String slot2QuestRequirement;
        public final int slot3XpRequirement;
        public final String slot3QuestRequirement;
        
        public FamiliarDisplayData(ResourceLocation familiarId, ResourceLocation entityTypeId,
                String displayName, FamiliarRarity rarity, float scale, int yOffset,
                boolean isUnlocked, boolean isUnlockedByDefault, boolean isDisabled, String packName, List<ResourceLocation> menuSkins, String description, int currentSkinIndex,
                int familiarXpRequirement, String familiarQuestRequirement,
                int slot1XpRequirement, String slot1QuestRequirement,
                int slot2XpRequirement, String slot2QuestRequirement,
                int slot3XpRequirement, String slot3QuestRequirement) {
            this.familiarId = familiarId;
            this.entityTypeId = entityTypeId;
            this.displayName = displayName;
            this.rarity = rarity;
            this.scale = scale;
            this.yOffset = yOffset;
            this.isUnlocked = isUnlocked;
            this.isUnlockedByDefault = isUnlockedByDefault;
            this.isDisabled = isDisabled;
            this.packName = packName;
            // A null skin list becomes an empty list so encode can always write its size; a
            // non-null list is stored as the same reference.
            this.menuSkins = menuSkins != null ? menuSkins : new ArrayList<>();
            this.description = description;
            this.currentSkinIndex = currentSkinIndex;
            this.familiarXpRequirement = familiarXpRequirement;
            // Null quest requirements become empty strings, so the four requirement strings are
            // never null when encode writes them; the other string fields get no such default.
            this.familiarQuestRequirement = familiarQuestRequirement != null ? familiarQuestRequirement : "";
            this.slot1XpRequirement = slot1XpRequirement;
            this.slot1QuestRequirement = slot1QuestRequirement != null ? slot1QuestRequirement : "";
            this.slot2XpRequirement = slot2XpRequirement;
            this.slot2QuestRequirement = slot2QuestRequirement != null ? slot2QuestRequirement : "";
            this.slot3XpRequirement = slot3XpRequirement;
            this.slot3QuestRequirement = slot3QuestRequirement != null ? slot3QuestRequirement : "";
        }
    }
    
    /**
     * Stores the list and map as given. Encode reads both sizes first, so a null here makes
     * encoding throw, and that exception is caught and logged.
     */
    public FamiliarListResponsePacket(List<FamiliarDisplayData> familiars, Map<ResourceLocation, Integer> skinIndices) {
        this.familiars = familiars;
        this.skinIndices = skinIndices;
    }
    
    public List<FamiliarDisplayData> getFamiliars() {
        return familiars;
    }
    
    /**
     * Returns the stored map itself, so a caller that changes it changes the packet's data.
     */
    public Map<ResourceLocation, Integer> getSkinIndices() {
        return skinIndices;
    }
    
    /**
     * The decoding constructor mirrors this write order exactly. Adding, removing or reordering a
     * write here without the matching read shifts every later field on the reading side. Any
     * exception is logged once under its key and then swallowed.
     */
    public void encode(FriendlyByteBuf buf) {
        FamiliarListResponsePacket msg = this;
        try {
            // Write familiars
            buf.writeInt(msg.familiars.size());
            for (FamiliarDisplayData data : msg.familiars) {
                buf.m_130085_(data.familiarId);
                buf.m_130085_(data.entityTypeId);
                buf.m_130070_(data.displayName);
                // Rarity is sent as its enum constant name and turned back with valueOf, so both
                // sides must share the same constant names.
                buf.m_130070_(data.rarity.name());
                buf.writeFloat(data.scale);
                buf.writeInt(data.yOffset);
                buf.writeBoolean(data.isUnlocked);
                buf.writeBoolean(data.isUnlockedByDefault);
                buf.writeBoolean(data.isDisabled);
                buf.m_130070_(data.packName);
                // The count goes before the entries so the reader knows how many to read; an empty
                // list writes just 0.
                buf.writeInt(data.menuSkins.size());
                for (ResourceLocation skin : data.menuSkins) {
                    buf.m_130085_(skin);
                }
                buf.m_130070_(data.description);
                buf.writeInt(data.currentSkinIndex);
                // Write unlock information
                buf.writeInt(data.familiarXpRequirement);
                buf.m_130070_(data.familiarQuestRequirement);
                buf.writeInt(data.slot1XpRequirement);
                buf.m_130070_(data.slot1QuestRequirement);
                buf.writeInt(data.slot2XpRequirement);
                buf.m_130070_(data.slot2QuestRequirement);
                buf.writeInt(data.slot3XpRequirement);
                buf.m_130070_(data.slot3QuestRequirement);
            }
            // Write skin indices
            buf.writeInt(msg.skinIndices.size());
            for (Map.Entry<ResourceLocation, Integer> entry : msg.skinIndices.entrySet()) {
                buf.m_130085_(entry.getKey());
                buf.writeInt(entry.getValue());
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiar.response.encode.failed",
                "Error encoding FamiliarListResponsePacket", e);
        }
    }
    
    /**
     * Decoding constructor, reading exactly the sequence encode writes. On any failure, such as an
     * unknown rarity name making valueOf throw, the error is logged once and the packet keeps an
     * empty list and an empty map instead of partial data.
     */
    public FamiliarListResponsePacket(FriendlyByteBuf buf) {
        try {
            List<FamiliarDisplayData> familiars = new ArrayList<>();
            // A count of zero or less skips the loop and yields an empty list.
            int count = buf.readInt();
            for (int i = 0; i < count; i++) {
                ResourceLocation familiarId = buf.m_130281_();
                ResourceLocation entityTypeId = buf.m_130281_();
                String displayName = buf.m_130136_(32767);
                FamiliarRarity rarity = FamiliarRarity.valueOf(buf.m_130136_(32767));
                float scale = buf.readFloat();
                int yOffset = buf.readInt();
                boolean isUnlocked = buf.readBoolean();
                boolean isUnlockedByDefault = buf.readBoolean();
                boolean isDisabled = buf.readBoolean();
                String packName = buf.m_130136_(32767);
                int skinCount = buf.readInt();
                List<ResourceLocation> skins = new ArrayList<>();
                for (int j = 0; j < skinCount; j++) {
                    skins.add(buf.m_130281_());
                }
                String description = buf.m_130136_(32767);
                int currentSkinIndex = buf.readInt();
                // Read unlock information
                int familiarXpRequirement = buf.readInt();
                String familiarQuestRequirement = buf.m_130136_(32767);
                int slot1XpRequirement = buf.readInt();
                String slot1QuestRequirement = buf.m_130136_(32767);
                int slot2XpRequirement = buf.readInt();
                String slot2QuestRequirement = buf.m_130136_(32767);
                int slot3XpRequirement = buf.readInt();
                String slot3QuestRequirement = buf.m_130136_(32767);
                familiars.add(new FamiliarDisplayData(familiarId, entityTypeId, displayName,
                    rarity, scale, yOffset, isUnlocked, isUnlockedByDefault, isDisabled, packName, skins, description, currentSkinIndex,
                    familiarXpRequirement, familiarQuestRequirement,
                    slot1XpRequirement, slot1QuestRequirement,
                    slot2XpRequirement, slot2QuestRequirement,
                    slot3XpRequirement, slot3QuestRequirement));
            }
            // Read skin indices
            int skinIndexCount = buf.readInt();
            Map<ResourceLocation, Integer> skinIndices = new HashMap<>();
            for (int i = 0; i < skinIndexCount; i++) {
                ResourceLocation familiarId = buf.m_130281_();
                int index = buf.readInt();
                skinIndices.put(familiarId, index);
            }
            // Both fields are assigned only after every read has succeeded, so a failure midway
            // never leaves a half-built list on the packet.
            this.familiars = familiars;
            this.skinIndices = skinIndices;
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiar.response.decode.failed",
                "Error decoding FamiliarListResponsePacket", e);
            this.familiars = new ArrayList<>();
            this.skinIndices = new HashMap<>();
        }
    }
    
    /**
     * Queues the client work with enqueueWork and marks the packet handled right away, before that
     * work runs. Because the reception-side check sits inside the queued task, a packet received
     * on the server is accepted but does nothing.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        FamiliarListResponsePacket msg = this;
        ctx.get().enqueueWork(() -> {
            // Check if we're on the client side
            if (ctx.get().getDirection().getReceptionSide().isClient()) {
                // Only handle on client side
                handleClientSide(msg);
            }
        });
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * Reads the current screen once and uses it twice: to choose the unlock key and to pick which
     * menu cache to update. Data that arrives while no familiars menu is open still registers
     * unlock requirements, but it fills no menu cache.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClientSide(FamiliarListResponsePacket msg) {
        try {
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            // Determine if we're in the server settings menu
            boolean isServerSettingsMenu = currentScreen instanceof FamiliarsServerSettingsMenu;
            // Use UUID 0 for server settings (shared), player UUID for normal menu
            UUID targetUUID = isServerSettingsMenu ?
                new UUID(0L, 0L) :
                Minecraft.m_91087_().f_91074_.m_142081_();
            // Convert and update cache
            List<ClientFamiliarCache.FamiliarDisplayData> cacheData = new ArrayList<>();
            for (FamiliarDisplayData data : msg.familiars) {
                // Wraps the entity type id in a RegistryObject tied to the Forge entity registry,
                // which is the form the client cache's record takes, instead of resolving the type
                // here.
                RegistryObject<EntityType<?>> entityType = RegistryObject.create(
                    data.entityTypeId,
                    ForgeRegistries.ENTITIES
                );
                
                cacheData.add(new ClientFamiliarCache.FamiliarDisplayData(
                    data.familiarId,
                    entityType,
                    data.displayName,
                    data.rarity,
                    data.scale,
                    data.yOffset,
                    data.isUnlocked,
                    data.isUnlockedByDefault,
                    data.isDisabled,
                    data.packName,
                    data.menuSkins,
                    data.description,
                    data.currentSkinIndex,
                    data.familiarXpRequirement,
                    data.familiarQuestRequirement,
                    data.slot1XpRequirement,
                    data.slot1QuestRequirement,
                    data.slot2XpRequirement,
                    data.slot2QuestRequirement,
                    data.slot3XpRequirement,
                    data.slot3QuestRequirement
                ));
                
                // Register unlock requirements with FamiliarUnlockManager
                // In server settings menu, use defaultUnlocked for unlock state
                // In normal menu, use the actual isUnlocked state from server
                boolean effectiveUnlockState = isServerSettingsMenu ? data.isUnlockedByDefault : data.isUnlocked;
                FamiliarUnlockManager.getInstance().registerUnlockRequirements(
                    targetUUID,
                    data.familiarId,
                    data.familiarQuestRequirement,
                    data.familiarXpRequirement,
                    effectiveUnlockState
                );
                
                // Register ability unlock requirements with AbilitySlotUnlockManager
                ResourceLocation slot1Key = new ResourceLocation(
                    data.familiarId.m_135827_(),
                    data.familiarId.m_135815_() + "_slot1"
                );
                // Each slot key reuses the familiar id's two parts and appends a suffix to the
                // second. For a familiar id built from A and B, the keys are A with B_slot1,
                // B_slot2 and B_slot3. This gives each of the three slots its own entry in the
                // ability manager.
                ResourceLocation slot2Key = new ResourceLocation(
                    data.familiarId.m_135827_(),
                    data.familiarId.m_135815_() + "_slot2"
                );
                ResourceLocation slot3Key = new ResourceLocation(
                    data.familiarId.m_135827_(),
                    data.familiarId.m_135815_() + "_slot3"
                );
                
                // Slots are registered with only their quest and XP requirements and no unlock
                // state, unlike the familiar registration above.
                AbilitySlotUnlockManager.getInstance().registerAbilityUnlockRequirement(
                    targetUUID,
                    slot1Key,
                    data.slot1QuestRequirement,
                    data.slot1XpRequirement
                );
                
                AbilitySlotUnlockManager.getInstance().registerAbilityUnlockRequirement(
                    targetUUID,
                    slot2Key,
                    data.slot2QuestRequirement,
                    data.slot2XpRequirement
                );
                
                AbilitySlotUnlockManager.getInstance().registerAbilityUnlockRequirement(
                    targetUUID,
                    slot3Key,
                    data.slot3QuestRequirement,
                    data.slot3XpRequirement
                );
            }
            // Fill a temporary cache with the received data
            ClientFamiliarCache tempCache = new ClientFamiliarCache();
            tempCache.updateFromPacket(cacheData);
            
            // Set the data in the open menu's cache
            if (currentScreen instanceof FamiliarsMenu menu) {
                // Copy the data directly to the existing cache
                menu.getFamiliarCache().updateFromPacket(cacheData);
                // The refresh comes after the cache update, so the menu redraws from the records
                // just received.
                menu.refreshAfterDataLoad();
            } else if (currentScreen instanceof FamiliarsServerSettingsMenu serverSettingsMenu) {
                // Update cache for server settings menu
                serverSettingsMenu.getFamiliarCache().updateFromPacket(cacheData);
                // Same order as for the familiars menu: update the cache first, then refresh.
                serverSettingsMenu.refreshAfterDataLoad();
            }
            
        } catch (Exception e) {
            // Any failure during conversion or registration is logged once and dropped.
            // Registrations already made for earlier familiars in the loop stay in place, and no
            // menu cache is updated.
            FamiliarsModLogger.logErrorOnce("familiar.response.handle.failed",
                "Error handling FamiliarListResponsePacket", e);
        }
    }
}
