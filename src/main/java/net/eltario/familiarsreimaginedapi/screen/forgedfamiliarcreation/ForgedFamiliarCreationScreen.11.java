package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.eltario.familiarsreimaginedapi.familiars.forged.AggressionLevel;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.MovementType;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.screen.components.MultiLineEditBox;

public class ForgedFamiliarCreationScreen extends Screen {
    
    // Selected forged familiar ID
    private ResourceLocation selectedForgedFamiliar = null;
    private EntityType<?> selectedEntityType = null;
    /**
     * Cleared on every new selection so that the next entity chosen is scaled again.
     */
    private EntityType<?> lastAutoScaledEntity = null;
    
    // UI components
    private EditBox displayNameBox;
    private MultiLineEditBox descriptionBox;
    private Button rarityButton;
    private Button createButton;
    
    // Form data
    private FamiliarRarity selectedRarity = FamiliarRarity.COMMON;

    // Advanced configuration values for editing existing familiars
    private float currentScale = 0.7f;
    private float currentMenuScale = 1.0f;
    private int currentButtonScale = 15;
    private int currentButtonYOffset = 0;
    private int currentYOffset = 0;
    private boolean currentUsePositionSync = true;
    private boolean currentShowNameTag = true;
    private ResourceLocation currentAmbientSoundId = null;
    
    // Stat values (-1 means not set)
    private double currentHealth = -1.0;
    private double currentSpeed = -1.0;
    private double currentDamage = -1.0;
    private double currentAttackSpeed = -1.0;
    private double currentArmor = -1.0;
    private double currentKnockback = -1.0;
    private double currentFallDamage = -1.0;
    private double currentInvulnerable = -1.0;
    private double currentFireImmunity = -1.0;
    private double currentNoGravity = -1.0;
    private double currentCombat = -1.0;
    /**
     * Starts at 0.0, meaning off, rather than the -1 "not set" used by the stats above.
     */
    private double currentUseDefaultEquipment = 0.0;
    private AggressionLevel currentAggressionLevel = AggressionLevel.PASSIVE;
    private String currentSelectedAttackGoal = "";
    private String currentCustomEquipmentSlot = "NONE";
    private Map<String, ItemStack> customEquipmentItems = new HashMap<>();
    private MovementType currentMovementType = MovementType.WALKING;
    
    // Inventory settings
    private boolean currentHasInventory = false;
    private int currentInventorySlots = 9;
    
    // Riding & interaction settings
    private boolean currentIsPickable = false;
    private float currentPickableOffsetX = 0.0f;
    private float currentPickableOffsetY = 1.5f;
    private float currentPickableOffsetZ = 0.0f;
    private boolean currentIsRideable = false;
    private float currentRideableOffsetX = 0.0f;
    private float currentRideableOffsetY = 0.0f;
    private float currentRideableOffsetZ = 0.0f;
    /**
     * True once the user edits the matching offsets by hand. Both flags are cleared on every load
     * and every new-creation reset.
     */
    private boolean pickableManuallySet = false;
    private boolean rideableManuallySet = false;
    
    private String preservedDisplayName = "";
    private String preservedDescription = "";
    
    // Delete confirmation state
    private boolean showDeleteConfirmation = false;
    /**
     * Zero means no confirmation is pending. It is reset together with showDeleteConfirmation
     * whenever the selection changes.
     */
    private long deleteConfirmationTime = 0L;
    
    /**
     * Handle clicking on a forged familiar in the explorer
     * @param familiarId The ResourceLocation of the clicked familiar
     */
    private void selectForgedFamiliar(ResourceLocation familiarId) {
        // Store the selected ID
        selectedForgedFamiliar = familiarId;
        // A forged familiar and a plain entity type are not selected at the same time. Choosing
        // one clears the other.
        selectedEntityType = null; // Clear entity type when selecting forged familiar
        lastAutoScaledEntity = null; // Reset auto-scale tracking for new selection
        
        // Close any open preview panels
        closePickablePreviewPanel();
        closeRideablePreviewPanel();
        
        // Reset delete confirmation state when switching selections
        showDeleteConfirmation = false;
        deleteConfirmationTime = 0;
        
        // Unregister old preview entity before clearing metadata
        unregisterPreviewEntity();
        
        // Clear cached entity to force recreation
        ForgedFamiliarCreationRenderHelper.clearEntityCache();
        
        // Defer registration to a queued client task
        Minecraft.m_91087_().m_6937_(() -> {
        	
            // Register preview entity for rendering
            registerPreviewEntity();
        });
        
        // Get metadata from registry
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        // With no metadata for the ID, the selection still changes but every form field keeps the
        // previous familiar's values, and the rarity and Create button texts are not refreshed.
        if (metadata != null) {
            // Fill in form fields
            displayNameBox.m_94144_(metadata.getDisplayName());
            preservedDisplayName = metadata.getDisplayName();
            
            descriptionBox.setValue(metadata.getDescription());
            preservedDescription = metadata.getDescription();
            currentScale = metadata.getScale();
            currentMenuScale = metadata.getMenuScale();
            currentButtonScale = metadata.getButtonScale();
            currentButtonYOffset = metadata.getButtonYOffset();
            currentYOffset = metadata.getYOffset();
            selectedRarity = metadata.getRarity();
            currentUsePositionSync = metadata.isUsingPositionSync();
            currentMovementType = metadata.getMovementType();
            currentShowNameTag = metadata.shouldShowNameTag();
            currentAmbientSoundId = metadata.getAmbientSoundId();
            
            // Load equipment stats from metadata
            currentHealth = metadata.getHealth();
            currentSpeed = metadata.getSpeed();
            currentDamage = metadata.getDamage();
            currentAttackSpeed = metadata.getAttackSpeed();
            currentArmor = metadata.getArmor();
            currentKnockback = metadata.getKnockback();
            currentFallDamage = metadata.getFallDamage();
            currentInvulnerable = metadata.getInvulnerable();
            currentFireImmunity = metadata.getFireImmunity();
            currentNoGravity = metadata.getNoGravity();
            currentCombat = metadata.getCombat();
            // The boolean is stored as 1.0 or 0.0 to fit the double-valued stat fields. Unlike
            // those stats, it has no -1 "not set" state.
            currentUseDefaultEquipment = metadata.shouldUseDefaultEquipment() ? 1.0 : 0.0;
            currentAggressionLevel = metadata.getAggressionLevel();
            currentSelectedAttackGoal = metadata.getSelectedAttackGoal();
            
            // Load riding & interaction settings
            currentIsPickable = metadata.isPickable();
            currentPickableOffsetX = metadata.getPickableOffsetX();
            currentPickableOffsetY = metadata.getPickableOffsetY();
            currentPickableOffsetZ = metadata.getPickableOffsetZ();
            
            currentIsRideable = metadata.isRideable();
            currentRideableOffsetX = metadata.getRideableOffsetX();
            currentRideableOffsetY = metadata.getRideableOffsetY();
            currentRideableOffsetZ = metadata.getRideableOffsetZ();
            
            // Load inventory settings
            currentHasInventory = metadata.hasInventory();
            currentInventorySlots = metadata.getInventorySize();
            
            // Reset manual editing flags since we're loading existing settings
            pickableManuallySet = false;
            rideableManuallySet = false;
            
            // Load custom equipment
            customEquipmentItems.clear();
            // Clearing before copying keeps items from the previously selected familiar out of
            // slots this one does not define.
            customEquipmentItems.putAll(metadata.getCustomEquipment());
            
            // Determine which equipment slot has items for the dropdown
            currentCustomEquipmentSlot = "NONE";
            // The slot order sets the priority: the first slot holding a non-empty stack is shown
            // in the dropdown, so MAINHAND wins over armour. If every slot is missing, null or
            // empty, the dropdown stays at "NONE".
            for (String slot : new String[]{"MAINHAND", "HEAD", "CHEST", "LEGS", "FEET"}) {
                if (customEquipmentItems.containsKey(slot)) {
                    ItemStack stack = customEquipmentItems.get(slot);
                    if (stack != null && !stack.m_41619_()) {
                        currentCustomEquipmentSlot = slot;
                        break;
                    }
                }
            }
            
            // Scan for attack goals AFTER loading currentSelectedAttackGoal
            scanEntityAttackGoals(metadata.getEntityTypeId());
            
            // Update rarity button text
            rarityButton.m_93666_(new TextComponent(getRarityLetter(selectedRarity)));
            
            // Update Create button text to "Save"
            updateCreateButtonText();
        }
    }
    
    /**
     * Updates the Create button text based on whether we're in create or edit mode
     */
    private void updateCreateButtonText() {
        // Edit mode is detected only by selectedForgedFamiliar being non-null, so call this after
        // that field is set or cleared.
        if (createButton != null) {
            String buttonText = (selectedForgedFamiliar != null) ? "Save" : "Create";
            createButton.m_93666_(new TextComponent(buttonText));
        }
    }
    
    /**
     * Prepare the creator for new familiar creation (clears form)
     */
    private void prepareForNewFamiliarCreation() {
        // Step 1: Unregister old preview entity
        unregisterPreviewEntity();
        
        // Step 2: Clear selections
        selectedForgedFamiliar = null;
        selectedEntityType = null;
        
        // Step 3: Close any open preview panels
        closePickablePreviewPanel();
        closeRideablePreviewPanel();
        
        // Step 4: Clear delete confirmation state
        showDeleteConfirmation = false;
        deleteConfirmationTime = 0;
        
        // Step 5: Reset form fields
        displayNameBox.m_94144_("Name...");
        descriptionBox.setValue("Description...");
        
        // Step 6: Reset preserved values
        preservedDisplayName = "Name...";
        preservedDescription = "Description...";
        
        // Step 7: Reset configuration values
        currentScale = 0.7f;
        currentMenuScale = 1.0f;
        currentYOffset = 0;
        selectedRarity = FamiliarRarity.COMMON;
        currentUsePositionSync = true;
        currentShowNameTag = true;
        currentAmbientSoundId = null;  // Reset ambient sound to no selection
        
        // Reset auto-scale tracking
        lastAutoScaledEntity = null;
        
        // Step 7.5: Reset pickable/rideable offsets to defaults
        currentPickableOffsetX = 0.0f;
        currentPickableOffsetY = 1.5f;
        currentPickableOffsetZ = 0.0f;
        
        currentRideableOffsetX = 0.0f;
        currentRideableOffsetY = 0.0f;
        currentRideableOffsetZ = 0.0f;
        
        // Reset manual editing flags for new creation
        pickableManuallySet = false;
        rideableManuallySet = false;
        
        // Step 7.6: Reset inventory settings
        currentInventorySlots = 9; // Default: 9 slots
        
        // Step 8: Update rarity button
        if (rarityButton != null) {
        	rarityButton.m_93666_(new TextComponent(getRarityLetter(selectedRarity)));
        }
        
        // Step 9: Update Create button text to "Create"
        updateCreateButtonText();
    }
    
    @Override
    public boolean m_7043_() {
        return false;
    }
}
