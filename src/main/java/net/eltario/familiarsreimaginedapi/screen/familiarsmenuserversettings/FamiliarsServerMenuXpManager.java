package net.eltario.familiarsreimaginedapi.screen.familiarsmenuserversettings;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.client.ClientFamiliarCache;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.ability.UnlockAbilitySlotPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.AbilitySlotXpSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.FamiliarXpSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.SyncAbilitySlotStatePacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.SyncFamiliarUnlockStatePacket;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsServerMenuConfig;

/**
 * Manages the XP-requirement and unlock-by-default buttons for one selected familiar and its three
 * ability slots. Button type 0 always means the familiar and types 1-3 mean slots 0-2. Edits are
 * written to the manager entry keyed by the all-zero UUID and then sent to the server. The parent
 * screen must forward init, render and mouse clicks to this class.
 */
public class FamiliarsServerMenuXpManager {

    // Button references for XP display
    Button familiarXpButton;
    /**
     * Slot buttons are kept as three fields rather than an array, so every per-slot switch below
     * must stay in step with them.
     */
    Button slot1XpButton;
    Button slot2XpButton;
    Button slot3XpButton;
    
    // Button references for unlocked/locked state
    Button slot1UnlockedButton;
    Button slot2UnlockedButton;
    Button slot3UnlockedButton;
    Button familiarUnlockedButton;
    
    // Player and screen references
    private final Player player;
    private final Screen parentScreen;
    /**
     * Null means nothing is selected. Every public entry point returns early, or reports false or
     * 0, while it is null.
     */
    ResourceLocation selectedFamiliarId;
    /**
     * Gets Familiar data from the client cache for display purposes.
     * The UI reads from the cache, not the registry.
     */
    private FamiliarRegistryAPI.FamiliarData getFamiliarDataFromCache(ResourceLocation familiarId) {
        // With no cache set, callers get null, so the UI treats the familiar as unknown rather
        // than failing.
        if (familiarCache == null) {
            return null;
        }

        ClientFamiliarCache.FamiliarDisplayData displayData = familiarCache.getFamiliar(familiarId);
        if (displayData == null) {
            return null;
        }

        // Convert display data to FamiliarData for compatibility
        FamiliarRegistryAPI.FamiliarData familiarData = new FamiliarRegistryAPI.FamiliarData(
            displayData.entityType,
            displayData.displayName,
            displayData.rarity,
            displayData.scale,
            displayData.yOffset,
            displayData.packName,
            displayData.menuSkins,
            displayData.description
        );

        // Update unlock state
        familiarData.setUnlocked(displayData.isUnlockedByDefault);
        familiarData.setDisabled(displayData.isDisabled);

        return familiarData;
    }

    // Client-side cache for synchronized data
    private ClientFamiliarCache familiarCache;

    public FamiliarsServerMenuXpManager(Player player, Screen parentScreen) {
        this.player = player;
        this.parentScreen = parentScreen;
    }

    /**
     * Sets the client familiar cache reference for UI reads.
     */
    public void setFamiliarCache(ClientFamiliarCache cache) {
        this.familiarCache = cache;
    }

    /**
     * Gets the Y offset for a specific ability slot based on the slot index.
     *
     * @param slotIndex The ability slot index (0, 1, or 2)
     * @return The Y offset for the slot's XP button
     */
    private int getSlotYOffset(int slotIndex) {
        // Vertical offsets from centerY for slots 0-2, each 53 px apart. Unknown indices fall back
        // to 0.
        return switch (slotIndex) {
            case 0 -> -71;
            case 1 -> -18;
            case 2 -> 35;
            default -> 0;
        };
    }

    /**
     * Helper method to update the XP value based on button type and new value.
     *
     * @param buttonType The type of button (0 = familiar, 1-3 = ability slots)
     * @param newValue The new XP value to set
     */
    private void updateXpValueByType(int buttonType, int newValue) {
        // Types outside 0-3 are ignored and send nothing.
        switch (buttonType) {
            case 0: // Familiar button
                changeXpValueFamiliar(newValue);
                break;
            case 1: // Ability slot 1 button
                changeXpValueSlot(0, newValue);
                break;
            case 2: // Ability slot 2 button
                changeXpValueSlot(1, newValue);
                break;
            case 3: // Ability slot 3 button
                changeXpValueSlot(2, newValue);
                break;
        }
    }

    /**
     * Changes the XP value for the selected familiar.
     * Registers it locally and sends a sync packet to the server.
     */
    private void changeXpValueFamiliar(int newXp) {
        // Check if a familiar is selected
        if (selectedFamiliarId == null) {
            return;
        }

        // Get the server template UUID using NIL_UUID
        UUID serverTemplateUUID = new UUID(0L, 0L);
        
        // Register the XP level in the server unlock manager
        // Use the current quest ID from the server unlock manager if available
        FamiliarUnlockManager.UnlockRequirement currentReq = 
                FamiliarUnlockManager.getInstance().getUnlockRequirement(serverTemplateUUID, selectedFamiliarId);
        // The existing quest ID is kept so that changing the XP does not clear it. An empty string
        // is used when there is no entry yet.
        String questId = "";
        if (currentReq != null && currentReq.requiredQuestId != null) {
            questId = currentReq.requiredQuestId;
        }
        
        // The unlocked-by-default flag is kept as well
        boolean unlockedByDefault = isFamiliarUnlockedByDefault(serverTemplateUUID, selectedFamiliarId);

        // Register the XP level directly
        FamiliarUnlockManager.getInstance().registerUnlockRequirements(
                serverTemplateUUID, selectedFamiliarId, questId, newXp, unlockedByDefault);
        
        // Send FamiliarXpSyncPacket to server
        ModNetworking.INSTANCE.sendToServer(
                new FamiliarXpSyncPacket(
                        serverTemplateUUID, selectedFamiliarId, newXp, questId, unlockedByDefault));
    }

    /**
     * Changes the XP value for a specific ability slot.
     * Registers it locally and sends a sync packet to the server.
     * 
     * @param slotIndex The index of the ability slot (0-2)
     * @param newXp The new XP value to set
     */
    private void changeXpValueSlot(int slotIndex, int newXp) {
        // Check if a familiar is selected
        if (selectedFamiliarId == null) {
            return;
        }

        // Get the server template UUID using NIL_UUID
        UUID serverTemplateUUID = new UUID(0L, 0L);
        
        // Get the ability ID for this slot
        ResourceLocation slotKey = new ResourceLocation(
            selectedFamiliarId.m_135827_(),
            selectedFamiliarId.m_135815_() + "_slot" + (slotIndex + 1)
        );
        
        // Get the current ability requirement from the server unlock manager
        AbilitySlotUnlockManager.UnlockRequirement currentReq = 
                AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(serverTemplateUUID, slotKey);
        
        // Use the current quest ID if available, otherwise empty string
        String questId = "";
        // The existing quest ID is carried over so an XP change leaves it unchanged.
        if (currentReq != null && currentReq.questId != null) {
            questId = currentReq.questId;
        }
        
        // Register the XP level directly in the server unlock manager
        AbilitySlotUnlockManager.getInstance().registerAbilityUnlockRequirement(
                serverTemplateUUID, slotKey, questId, newXp);
        
        // Send AbilitySlotXpSyncPacket to server
        ModNetworking.INSTANCE.sendToServer(
                new AbilitySlotXpSyncPacket(
                        serverTemplateUUID, selectedFamiliarId, slotIndex, newXp, questId));
    }

    /**
     * Creates XP buttons for the familiar and ability slots.
     * This method will be called by the parent screen's init method.
     */
    public void createXpButtons(int centerX, int centerY) {
        // Check if a familiar is selected
        if (selectedFamiliarId == null) {
            return;
        }

        // The initial values are read per player. Once drawn, the buttons read live from the
        // all-zero UUID entry, so this value only seeds the button.
        UUID playerId = player.m_142081_();
        
        // Get the familiar's XP level for this player
        FamiliarUnlockManager.UnlockRequirement familiarReq = 
                FamiliarUnlockManager.getInstance().getUnlockRequirement(playerId, selectedFamiliarId);
        // No requirement counts as 0 XP.
        int familiarXp = familiarReq != null ? familiarReq.getRequiredXpLevel() : 0;
        
        // Create XP button for the familiar
        familiarXpButton = createXpButton(
                centerX + 250, // Position to the right of familiar info
                centerY - 114 - 8, // Moved up by -8 pixels
                familiarXp,
                0 // Familiar button type
        );
        
        // Create XP buttons for each ability slot
        for (int i = 0; i < 3; i++) {
            // A final copy is needed because the index is used below when choosing the stored
            // field.
            final int slotIndex = i;
            
            // Get the ability slot key
            ResourceLocation slotKey = new ResourceLocation(
                selectedFamiliarId.m_135827_(),
                selectedFamiliarId.m_135815_() + "_slot" + (slotIndex + 1)
            );
            
            // Get the ability's XP level for this player
            AbilitySlotUnlockManager.UnlockRequirement slotReq = 
                    AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(playerId, slotKey);
            // No requirement counts as 0 XP.
            int slotXp = slotReq != null ? slotReq.xpLevel : 0;
            
            // The button type is the slot index plus one, so slot 0 becomes type 1.
            Button slotButton = createXpButton(
                    centerX + 250, // Position to the right of ability slot info
                    centerY + getSlotYOffset(slotIndex), // Position based on slot index
                    slotXp,
                    slotIndex + 1 // Ability button type (1-3)
            );
            
            // Store button reference
            switch (slotIndex) {
                case 0: slot1XpButton = slotButton; break;
                case 1: slot2XpButton = slotButton; break;
                case 2: slot3XpButton = slotButton; break;
            }
        }
        
        // Create unlocked/locked toggle buttons
        createUnlockToggleButtons(centerX, centerY);
    }
    
    /**
     * Gets whether an ability slot is unlocked by default, read from the
     * unlock manager's server template entry.
     * 
     * @param playerId The player UUID (not used)
     * @param familiarId The familiar ID
     * @param slotIndex The index of the ability slot (0-2)
     * @return true if the slot is unlocked by default
     */
    private boolean isSlotUnlockedByDefault(UUID playerId, ResourceLocation familiarId, int slotIndex) {
        // The playerId argument is ignored. The state always comes from the all-zero UUID entry.
        UUID serverTemplateUUID = new UUID(0L, 0L);
        boolean isSlotUnlocked = AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(serverTemplateUUID, familiarId, slotIndex);
        return isSlotUnlocked;
    }
    
    /**
     * Creates a styled toggle button matching XP button style.
     * 
     * @param x The x position of the button
     * @param y The y position of the button
     * @param isUnlocked Initial unlock state
     * @param buttonType The button type (0 = familiar, 1-3 = ability slots)
     * @return The created toggle button
     */
    private Button createUnlockToggleButton(int x, int y, boolean isUnlocked, int buttonType) {
        // The 17x17 size matches the XP buttons so the textures line up. The empty onPress means
        // keyboard activation does nothing.
        return new Button(
            x, y,
            17, 17, // Same size as XP buttons
            TextComponent.f_131282_,
            button -> {
                // We'll handle the click in mouseClicked method instead
            }
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // Get current unlock state based on button type
                boolean currentState = getCurrentUnlockState(buttonType);
                
                // Use different textures based on unlock state
                ResourceLocation texture;
                if (currentState) {
                    // U button - unlocked (ON)
                    texture = new ResourceLocation("familiarsreimaginedapi",
                        this.f_93622_ ? "textures/gui/xp_button_hovered.png" : "textures/gui/xp_button.png");
                } else {
                    // L button - locked (OFF)
                    texture = new ResourceLocation("familiarsreimaginedapi",
                        this.f_93622_ ? "textures/gui/xp_button_off_hovered.png" : "textures/gui/xp_button_off.png");
                }
                
                // The shader and texture must be set before blitting, or the last bound texture
                // would be drawn.
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                
                // Draw button background (same size textures as XP buttons)
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                
                // Draw L/U text in center with green/red color
                int textX = this.f_93620_ + this.f_93618_ / 2;
                // The text is centred vertically by assuming a text height of 8 px. For example,
                // (17 - 8) / 2 = 4.
                int textY = this.f_93621_ + (this.f_93619_ - 8) / 2;
                
                // This draws centred text, so textX is the horizontal midpoint.
                m_93208_(poseStack, Minecraft.m_91087_().f_91062_,
                    currentState ? "U" : "L", textX, textY,
                    currentState ? 0x00FF00 : 0xFF0000); // Green for U (unlocked), Red for L (locked)
                
                // Draw tooltip when hovered
                if (this.f_93622_) {
                    // The tooltip is pushed to TOOLTIP_Z_LEVEL so it draws above nearby widgets.
                    // It is popped afterwards so later drawing is not shifted.
                    poseStack.m_85836_();
                    poseStack.m_85837_(0.0, 0.0, FamiliarsServerMenuConfig.TOOLTIP_Z_LEVEL);
                    Minecraft.m_91087_().f_91080_.m_96602_(poseStack, 
                        new TextComponent(currentState ? "Unlocked by Default" : "Locked by Default"), 
                        mouseX, mouseY);
                    poseStack.m_85849_();
                }
            }
            
            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // The click requires the button to be active, visible and hovered, and it only
                // accepts the left or right button. Both buttons flip the state.
                if (this.f_93623_ && this.f_93624_ && this.f_93622_ && 
                    (button == 0 || button == 1)) { // Left or Right click
                    // The new state is the negation of the live state, not of the value the button
                    // was built with.
                    boolean currentState = getCurrentUnlockState(buttonType);
                    boolean newState = !currentState;
                    
                    updateUnlockStateByType(buttonType, newState);
                    
                    // Play sound effect
                    Minecraft.m_91087_().m_91106_().m_120367_(
                        SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                    return true;
                }
                return false;
            }
        };
    }
    
    /**
     * Gets the current unlock-by-default state for a toggle button type.
     */
    private boolean getCurrentUnlockState(int buttonType) {
        // With no selection, the toggle shows as locked.
        if (selectedFamiliarId == null) return false;
        
        UUID playerId = player.m_142081_();
        if (buttonType == 0) {
            // Familiar unlock state - read from the client cache
            return isFamiliarUnlockedByDefault(playerId, selectedFamiliarId);
        } else {
            // Ability slot unlock state (buttonType 1-3 maps to slots 0-2)
            return isSlotUnlockedByDefault(playerId, selectedFamiliarId, buttonType - 1);
        }
    }
    
    /**
     * Creates unlocked/locked toggle buttons for the familiar and ability slots.
     */
    private void createUnlockToggleButtons(int centerX, int centerY) {
        if (selectedFamiliarId == null) {
            return;
        }
        
        UUID playerId = player.m_142081_();
        
        // Create familiar unlock toggle button
        boolean isFamiliarUnlockedByDefault = isFamiliarUnlockedByDefault(playerId, selectedFamiliarId);
        // Placed 17 px below the familiar XP button's y before createXpButton adds its 8 px. The
        // toggle ends up at -97 and the XP button at -114.
        familiarUnlockedButton = createUnlockToggleButton(
            centerX + 250, // Position to the right of familiar info (same as XP button)
            centerY - 114 + 17 , // Shifted down +17px from XP button
            isFamiliarUnlockedByDefault,
            0 // Familiar unlock button type
        );
        
        // Create ability slot unlock toggle buttons
        for (int i = 0; i < 3; i++) {
            // A final copy is used for the switch that stores the button reference.
            final int slotIndex = i;
            
            boolean isSlotUnlockedByDefault = isSlotUnlockedByDefault(playerId, selectedFamiliarId, slotIndex);
            // The toggle is placed 25 px below the offset passed for its slot's XP button. That XP
            // button is itself shifted 8 px down later, so the real gap is 17 px, which equals the
            // button height.
            Button unlockButton = createUnlockToggleButton(
                centerX + 250, // Position to the right of ability slot info (same as XP buttons)
                centerY + getSlotYOffset(slotIndex) + 25, // Shifted down +25px from XP button
                isSlotUnlockedByDefault,
                slotIndex + 1 // Button types 1-3 for slots 0-2
            );
            
            // Store button reference
            switch (slotIndex) {
                // The toggles are stored in the same slot order as the XP buttons.
                case 0: slot1UnlockedButton = unlockButton; break;
                case 1: slot2UnlockedButton = unlockButton; break;
                case 2: slot3UnlockedButton = unlockButton; break;
            }
        }
    }

    /**
     * Checks if mouse clicked on any XP button and handles the click.
     * This method should be called from the parent screen's mouseClicked method.
     * 
     * @param mouseX The x position of the mouse
     * @param mouseY The y position of the mouse
     * @param button The mouse button that was clicked
     * @return true if a button was clicked and handled, false otherwise
     */
    public boolean checkButtonClicks(double mouseX, double mouseY, int button) {
        // First check if any mouse button was clicked on unlocked/locked buttons
        if (familiarUnlockedButton != null && familiarUnlockedButton.m_5953_(mouseX, mouseY)) {
            // When the pointer is over a toggle, its result is returned directly, so no XP button
            // is checked even if the click was not handled.
            return familiarUnlockedButton.m_6375_(mouseX, mouseY, button);
        }
        if (slot1UnlockedButton != null && slot1UnlockedButton.m_5953_(mouseX, mouseY)) {
            return slot1UnlockedButton.m_6375_(mouseX, mouseY, button);
        }
        if (slot2UnlockedButton != null && slot2UnlockedButton.m_5953_(mouseX, mouseY)) {
            return slot2UnlockedButton.m_6375_(mouseX, mouseY, button);
        }
        if (slot3UnlockedButton != null && slot3UnlockedButton.m_5953_(mouseX, mouseY)) {
            return slot3UnlockedButton.m_6375_(mouseX, mouseY, button);
        }
        
        // Only allow left and right clicks for XP buttons (type 0 is familiar, types 1-3 are ability slots)
        if (button == 0 || button == 1) {
            // Check normal XP buttons (types 0-3)
            if (familiarXpButton != null && familiarXpButton.m_5953_(mouseX, mouseY)) {
                // Always handle the click for normal XP buttons
                return familiarXpButton.m_6375_(mouseX, mouseY, button);
            }
            // The first button found under the pointer wins, so overlapping buttons would hide
            // later ones.
            if (slot1XpButton != null && slot1XpButton.m_5953_(mouseX, mouseY)) {
                return slot1XpButton.m_6375_(mouseX, mouseY, button);
            }
            if (slot2XpButton != null && slot2XpButton.m_5953_(mouseX, mouseY)) {
                return slot2XpButton.m_6375_(mouseX, mouseY, button);
            }
            if (slot3XpButton != null && slot3XpButton.m_5953_(mouseX, mouseY)) {
                return slot3XpButton.m_6375_(mouseX, mouseY, button);
            }
        }
        
        return false;
    }

    /**
     * Renders the XP buttons.
     * This method should be called from the parent screen's render method.
     */
    public void renderButtons(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        // Check if a familiar is selected
        if (selectedFamiliarId == null) {
            // Nothing is drawn with no selection, even if the buttons were created for an earlier
            // one.
            return;
        }

        // Render XP buttons
        if (familiarXpButton != null) {
            familiarXpButton.m_6305_(poseStack, mouseX, mouseY, partialTicks);
        }

        if (slot1XpButton != null) {
            slot1XpButton.m_6305_(poseStack, mouseX, mouseY, partialTicks);
        }

        if (slot2XpButton != null) {
            slot2XpButton.m_6305_(poseStack, mouseX, mouseY, partialTicks);
        }

        if (slot3XpButton != null) {
            slot3XpButton.m_6305_(poseStack, mouseX, mouseY, partialTicks);
        }
        
        // Render unlocked/locked buttons
        if (familiarUnlockedButton != null) {
            // The toggles are drawn after the XP buttons so their tooltips appear on top.
            familiarUnlockedButton.m_6305_(poseStack, mouseX, mouseY, partialTicks);
        }
        if (slot1UnlockedButton != null) {
            slot1UnlockedButton.m_6305_(poseStack, mouseX, mouseY, partialTicks);
        }
        if (slot2UnlockedButton != null) {
            slot2UnlockedButton.m_6305_(poseStack, mouseX, mouseY, partialTicks);
        }
        if (slot3UnlockedButton != null) {
            slot3UnlockedButton.m_6305_(poseStack, mouseX, mouseY, partialTicks);
        }
    }
    
    /**
     * Helper method to update the unlock state based on button type.
     * Calls the specific methods without changing XP values.
     */
    private void updateUnlockStateByType(int buttonType, boolean isUnlocked) {
        // Types outside 0-3 are ignored.
        switch (buttonType) {
            case 0 -> setFamiliarUnlockByDefault(isUnlocked); // Familiar unlock button - only changes unlock state
            case 1 -> setSlotUnlockByDefault(0, isUnlocked); // Ability slot 1 unlock button - only changes unlock state
            case 2 -> setSlotUnlockByDefault(1, isUnlocked); // Ability slot 2 unlock button - only changes unlock state
            case 3 -> setSlotUnlockByDefault(2, isUnlocked); // Ability slot 3 unlock button - only changes unlock state
        }
    }
    
    /**
     * Gets whether a familiar is unlocked by default, read from the client cache.
     * 
     * @param playerId The player UUID (not used)
     * @param familiarId The familiar ID
     * @return true if the familiar is unlocked by default
     */
    private boolean isFamiliarUnlockedByDefault(UUID playerId, ResourceLocation familiarId) {
        // The playerId argument is ignored. A missing cache or entry reads as locked.
        if (familiarCache == null) {
            return false;
        }

        // Read current state from client cache
        ClientFamiliarCache.FamiliarDisplayData displayData = familiarCache.getFamiliar(familiarId);
        if (displayData == null) {
            return false;
        }

        return displayData.isUnlockedByDefault;
    }
    
    /**
     * Gets the current XP value for the specified button type from server unlock manager.
     */
    private int getCurrentXpValue(int buttonType) {
        // Reads the all-zero UUID entry, the same one the change methods write, so the button
        // shows the edited value at once.
        if (selectedFamiliarId == null) {
            return 0;
        }
        
        // Get server template UUID using NIL_UUID
        UUID serverTemplateUUID = new UUID(0L, 0L);
        
        if (buttonType == 0) {
            // Familiar XP - get from server familiar unlock manager
            FamiliarUnlockManager.UnlockRequirement req = 
                FamiliarUnlockManager.getInstance().getUnlockRequirement(serverTemplateUUID, selectedFamiliarId);
            return req != null ? req.getRequiredXpLevel() : 0;
        } else {
            // Ability slot XP (buttonType 1-3 maps to slots 0-2)
            ResourceLocation slotKey = new ResourceLocation(
                selectedFamiliarId.m_135827_(),
                selectedFamiliarId.m_135815_() + "_slot" + buttonType
            );
            AbilitySlotUnlockManager.UnlockRequirement req = 
                AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(serverTemplateUUID, slotKey);
            return req != null ? req.xpLevel : 0;
        }
    }

    /**
     * Creates a styled XP button for the familiar or an ability slot.
     *
     * @param x        The x position of the button
     * @param y        The y position of the button
     * @param xpValue  The initial XP value (the displayed value is read live)
     * @param buttonType The type of button (0 = familiar, 1-3 = ability slots)
     * @return The created button
     */
    private Button createXpButton(int x, int y, int xpValue, int buttonType) {
        // Every XP button is drawn 8 px lower than the y passed in. The familiar caller subtracts
        // 8 first so its net position stays at -114.
        y = y + 8;
        return new Button(
                x, y,
                17, 17, // Size of the button
                TextComponent.f_131282_,
                button -> {
                    // This will be called when the button is clicked with Enter or space
                    // We'll handle the click in mouseClicked method instead
                }
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // Use different textures based on hover state
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi",
                        this.f_93622_ ? "textures/gui/xp_button_hovered.png" : "textures/gui/xp_button.png");

                // Set the texture
                RenderSystem.m_157456_(0, texture);

                // Draw the button background
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                // Get the current XP level from server unlock manager
                int currentXpValue = getCurrentXpValue(buttonType);

                // Draw the XP value in the center with green text
                int textX = this.f_93620_ + this.f_93618_ / 2 + 1; // +1 pixel to the right
                // The text is offset from centre, then scaled to 0.75 about that point. Because
                // the draw origin is 0,0 after the translate, the scale does not move the
                // position.
                int textY = this.f_93621_ + this.f_93619_ / 2 - 2; // -2 pixel up to account for scaling

                // Scale the text for better fit
                poseStack.m_85836_();
                poseStack.m_85837_(textX, textY, 0.0);
                poseStack.m_85841_(0.75F, 0.75F, 0.75F);

                m_93208_(poseStack, Minecraft.m_91087_().f_91062_,
                        String.valueOf(currentXpValue), 0, 0, 0x00FF00);

                poseStack.m_85849_();
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93622_) {
                    // Shift is read when the click happens. Shift changes the step from 1 to 10.
                    boolean isShiftDown = Screen.m_96638_();
                    // Increase by 10 if shift is down, otherwise increase by 1
                    int increment = isShiftDown ? 10 : 1;

                    // Left click adds to the value, capped at 999. For example, 995 with shift
                    // gives 999.
                    if (button == 0) { // Left click
                        // Get current value
                        int currentValue = getCurrentXpValue(buttonType);
                        // Calculate new value with max limit of 999
                        int newValue = Math.min(999, currentValue + increment);
                        updateXpValueByType(buttonType, newValue);
                        
                        // Play sound effect
                        Minecraft.m_91087_().m_91106_().m_120367_(
                                SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));

                        return true;
                    } else if (button == 1) { // Right click
                        // Get current value
                        int currentValue = getCurrentXpValue(buttonType);
                        // Calculate new value with min limit of 0
                        int newValue = Math.max(0, currentValue - increment);
                        updateXpValueByType(buttonType, newValue);

                        // Play sound effect
                        Minecraft.m_91087_().m_91106_().m_120367_(
                                SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));

                        return true; // We handled the click
                    }

                    // Other mouse buttons are consumed while hovered
                    return true;
                }
                // The click is ignored when not hovered. checkButtonClicks only calls this after a
                // bounds test.
                return false;
            }

        };
    }

    /**
     * Sets whether a familiar is unlocked by default in the server config.
     *
     * @param isUnlocked The new unlock state for the familiar
     */
    private void setFamiliarUnlockByDefault(boolean isUnlocked) {
        // Check if a familiar is selected
        if (selectedFamiliarId == null) {
            return;
        }

        // Get the server template UUID using NIL_UUID
        UUID serverTemplateUUID = new UUID(0L, 0L);
        
        // Get current XP level from server unlock manager
        FamiliarUnlockManager.UnlockRequirement currentReq =
                FamiliarUnlockManager.getInstance().getUnlockRequirement(serverTemplateUUID, selectedFamiliarId);
        // The existing quest and XP are kept so toggling unlock does not reset them. With no
        // entry, they default to an empty string and 0.
        String questId = currentReq != null && currentReq.requiredQuestId != null ? 
                        currentReq.requiredQuestId : "";
        int xpLevel = currentReq != null ? currentReq.getRequiredXpLevel() : 0;
        
        // Update client cache first for immediate UI feedback
        if (familiarCache != null) {
            // The cache is updated first because the toggle reads familiar state from the cache on
            // the next frame.
            familiarCache.updateFamiliarUnlockByDefaultState(selectedFamiliarId, isUnlocked);
        }
        
        // Register locally for immediate UI feedback
        FamiliarUnlockManager.getInstance().registerUnlockRequirements(
                serverTemplateUUID, selectedFamiliarId, questId, xpLevel, isUnlocked);
        
        // Send packet to server for authoritative persistence
        ModNetworking.INSTANCE.sendToServer(
            new SyncFamiliarUnlockStatePacket(
                serverTemplateUUID, selectedFamiliarId, isUnlocked));
        
        // Also send XP sync packet
        ModNetworking.INSTANCE.sendToServer(
                new FamiliarXpSyncPacket(
                        serverTemplateUUID, selectedFamiliarId, xpLevel, questId, isUnlocked));
    }
    
    /**
     * Sets whether an ability slot is unlocked by default in the server config.
     *
     * @param slotIndex  The index of the ability slot (0-2)
     * @param isUnlocked The new unlock state for the ability slot
     */
    private void setSlotUnlockByDefault(int slotIndex, boolean isUnlocked) {
        // Check if a familiar is selected
        if (selectedFamiliarId == null) {
            return;
        }
        
        // Get the server template UUID using NIL_UUID
        UUID serverTemplateUUID = new UUID(0L, 0L);
        
        // Get the ability ID for this slot
        ResourceLocation slotKey = new ResourceLocation(
            selectedFamiliarId.m_135827_(),
            selectedFamiliarId.m_135815_() + "_slot" + (slotIndex + 1)
        );
        
        // Get the current ability requirement from the server unlock manager
        AbilitySlotUnlockManager.UnlockRequirement currentReq = 
                AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(serverTemplateUUID, slotKey);
        
        // Use the current quest ID if available, otherwise empty string
        String questId = "";
        // The quest and XP are carried over so that re-registering the requirement leaves them
        // unchanged.
        if (currentReq != null && currentReq.questId != null) {
            questId = currentReq.questId;
        }
        
        // Get the current XP level if available, otherwise 0
        int xpLevel = 0;
        if (currentReq != null) {
            xpLevel = currentReq.xpLevel;
        }
        
        // Register the ability unlock requirement directly in the server unlock manager
        AbilitySlotUnlockManager.getInstance().registerAbilityUnlockRequirement(
                serverTemplateUUID, slotKey, questId, xpLevel);
        
        // Set the unlock state directly in the server unlock manager
        AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(
                serverTemplateUUID, selectedFamiliarId, slotIndex, isUnlocked);
        
        // Send SyncAbilitySlotStatePacket to server to sync unlock state
        ModNetworking.INSTANCE.sendToServer(
                new SyncAbilitySlotStatePacket(
                        serverTemplateUUID, selectedFamiliarId, slotIndex, isUnlocked));
        
        // Also send the ability slot XP sync packet
        ModNetworking.INSTANCE.sendToServer(
                new AbilitySlotXpSyncPacket(
                        serverTemplateUUID, selectedFamiliarId, slotIndex, xpLevel, questId));
        
        // If unlocking the slot, also send UnlockAbilitySlotPacket
        if (isUnlocked) {
            // The extra unlock packet is sent only when unlocking. Locking relies on the state
            // packet alone.
            ModNetworking.INSTANCE.sendToServer(
                    new UnlockAbilitySlotPacket(
                            serverTemplateUUID, selectedFamiliarId, slotIndex));
        }
    }

    /**
     * Sets the selected familiar ID.
     *
     * @param familiarId The familiar ID to set
     */
    public void setSelectedFamiliar(ResourceLocation familiarId) {
        // This does not rebuild the buttons. The caller must call createXpButtons again for a new
        // selection.
        this.selectedFamiliarId = familiarId;
    }

    /**
     * Checks if the mouse is over any XP button.
     *
     * @param mouseX The x position of the mouse
     * @param mouseY The y position of the mouse
     * @return true if the mouse is over any XP button, false otherwise
     */
    public boolean isMouseOverAnyButton(double mouseX, double mouseY) {
        // Check normal XP buttons
        if (familiarXpButton != null && familiarXpButton.m_5953_(mouseX, mouseY)) return true;
        // Covers both XP buttons and toggles, so the parent screen can tell when the pointer is
        // over any of them.
        if (slot1XpButton != null && slot1XpButton.m_5953_(mouseX, mouseY)) return true;
        if (slot2XpButton != null && slot2XpButton.m_5953_(mouseX, mouseY)) return true;
        if (slot3XpButton != null && slot3XpButton.m_5953_(mouseX, mouseY)) return true;
        
        // Check unlocked/locked buttons
        if (familiarUnlockedButton != null && familiarUnlockedButton.m_5953_(mouseX, mouseY)) return true;
        if (slot1UnlockedButton != null && slot1UnlockedButton.m_5953_(mouseX, mouseY)) return true;
        if (slot2UnlockedButton != null && slot2UnlockedButton.m_5953_(mouseX, mouseY)) return true;
        if (slot3UnlockedButton != null && slot3UnlockedButton.m_5953_(mouseX, mouseY)) return true;
        
        return false;
    }
}
