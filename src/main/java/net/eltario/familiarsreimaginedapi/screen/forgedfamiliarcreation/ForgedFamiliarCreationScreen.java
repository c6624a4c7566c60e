package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.eltario.familiarsreimaginedapi.familiars.forged.AggressionLevel;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.MovementType;
import net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.ForgedSoundLibrary;
import net.eltario.familiarsreimaginedapi.screen.components.MultiLineEditBox;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers.FamiliarsMenuRenderMethods;

public class ForgedFamiliarCreationScreen extends Screen {
    private List<EntityType<?>> allEntityTypes = new ArrayList<>();
    private List<ResourceLocation> forgedFamiliarList = new ArrayList<>();
    private ForgedFamiliarScrollPanel forgedScrollPanel;
    private ResourceLocation selectedForgedFamiliar = null;
    private boolean isEntityDropdownOpen = false;
    private List<EntityType<?>> dropdownEntityList = new ArrayList<>();
    private int dropdownScrollOffset = 0;
    private String searchText = "";
    private boolean searchBarFocused = false;
    private boolean isDraggingScrollbar = false;
    private int dragStartY = 0;
    private int dragStartOffset = 0;
    private EntityType<?> selectedEntityType = null;
    private EntityType<?> hoveredDropdownEntity = null;
    private EntityType<?> lastAutoScaledEntity = null;
    private EditBox displayNameBox;
    private MultiLineEditBox descriptionBox;
    private Button rarityButton;
    private Button createButton;
    private FamiliarRarity selectedRarity = FamiliarRarity.COMMON;
    private Button scaleButton;
    private Button menuScaleButton;
    private Button buttonScaleButton;
    private Button buttonYOffsetButton;
    private Button yOffsetButton;
    private Button syncModeButton;
    private Button nameTagButton;
    private Button soundButton;
    private Button renderToggleButton;
    private Button gridSizeButton;
    private Button healthButton;
    private Button speedButton;
    private Button damageButton;
    private Button attackSpeedButton;
    private Button armorButton;
    private Button knockbackButton;
    private Button fallDamageButton;
    private Button invulnerableButton;
    private Button fireImmunityButton;
    private Button noGravityButton;
    private Button combatButton;
    private Button equipmentButton;
    private Button customEquipmentButton;
    private Button pickableButton;
    private Button rideableButton;
    private Button aggressionButton;
    private Button attackGoalButton;
    private Button movementTypeButton;
    private Button inventoryButton;
    private final FamiliarsMenuRenderMethods familiarsMenuRenderMethods;
    private boolean isSoundDropdownOpen = false;
    private List<ForgedSoundLibrary.SoundEntry> dropdownSoundList = new ArrayList<>();
    private int soundDropdownScrollOffset = 0;
    private String soundSearchText = "";
    private boolean soundSearchBarFocused = false;
    private ForgedSoundLibrary.SoundEntry hoveredDropdownSound = null;
    private boolean isDraggingSoundScrollbar = false;
    private int soundDragStartY = 0;
    private int soundDragStartOffset = 0;
    private boolean isAttackGoalDropdownOpen = false;
    private int attackGoalDropdownScrollOffset = 0;
    private String attackGoalSearchText = "";
    private boolean attackGoalSearchBarFocused = false;
    private boolean isDraggingAttackGoalScrollbar = false;
    private int attackGoalDragStartY = 0;
    private int attackGoalDragStartOffset = 0;
    private boolean isPickablePreviewOpen = false;
    private Button pickableXButton;
    private Button pickableYButton;
    private Button pickableZButton;
    private boolean isRideablePreviewOpen = false;
    private Button rideableXButton;
    private Button rideableYButton;
    private Button rideableZButton;
    private boolean isInventoryPreviewOpen = false;
    private Button inventoryAddSlotButton;
    private Button inventoryRemoveSlotButton;
    private float currentScale = 0.7f;
    private float currentMenuScale = 1.0f;
    private int currentButtonScale = 15;
    private int currentButtonYOffset = 0;
    private int currentYOffset = 0;
    private boolean currentUsePositionSync = true;
    private boolean currentShowNameTag = true;
    private ResourceLocation currentAmbientSoundId = null;
    /**
     * A value of -1 marks an attribute as not overridden, so the entity's own default is used; 0
     * and above is an explicit value.
     */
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
     * Unlike the other attribute fields this one starts at 0 rather than the -1 "not set" marker.
     */
    private double currentUseDefaultEquipment = 0.0;
    private AggressionLevel currentAggressionLevel = AggressionLevel.PASSIVE;
    private String currentSelectedAttackGoal = "";
    private List<String> availableAttackGoals = new ArrayList<>();
    /**
     * The string "NONE" means no equipment slot is being edited; custom items are stored per slot
     * name in the map below.
     */
    private String currentCustomEquipmentSlot = "NONE";
    private Map<String, ItemStack> customEquipmentItems = new HashMap<>();
    private boolean isCustomEquipmentDropdownOpen = false;
    private List<Item> dropdownItemList = new ArrayList<>();
    private int customEquipmentDropdownScrollOffset = 0;
    private String customEquipmentSearchText = "";
    private boolean customEquipmentSearchBarFocused = false;
    private boolean isDraggingCustomEquipmentScrollbar = false;
    private int customEquipmentDragStartY = 0;
    private int customEquipmentDragStartOffset = 0;
    private MovementType currentMovementType = MovementType.WALKING;
    private boolean currentHasInventory = false;
    /**
     * Inventory slot count only matters when the inventory flag is on; it starts at 9, one row.
     */
    private int currentInventorySlots = 9;
    private boolean currentIsPickable = false;
    private float currentPickableOffsetX = 0.0f;
    /**
     * The pickable offset defaults to 1.5 blocks up so the familiar sits above the player rather
     * than inside them.
     */
    private float currentPickableOffsetY = 1.5f;
    private float currentPickableOffsetZ = 0.0f;
    private boolean currentIsRideable = false;
    private float currentRideableOffsetX = 0.0f;
    private float currentRideableOffsetY = 0.0f;
    private float currentRideableOffsetZ = 0.0f;
    private boolean showingPlayerPreview = false;
    private boolean pickableManuallySet = false;
    private boolean rideableManuallySet = false;
    private PreviewRiderEntity cachedPreviewRider = null;
    private float rideablePreviewZoom = 1.0f;
    private float rideablePreviewDragX = 0.0f;
    private float rideablePreviewDragY = 0.0f;
    private boolean isDraggingRideablePreview = false;
    private double rideableDragStartX = 0.0;
    private double rideableDragStartY = 0.0;
    private float rideableDragStartOffsetX = 0.0f;
    private float rideableDragStartOffsetY = 0.0f;
    /**
     * Holds the id of the preview entity registered for the rideable preview so the same one can
     * be reused or removed later.
     */
    private UUID registeredPreviewEntityUUID = null;
    private String preservedDisplayName = "";
    private String preservedDescription = "";
    private ResourceLocation preservedSelectedForgedFamiliar = null;
    private float preservedRideableOffsetX = 0.0f;
    private float preservedRideableOffsetY = 0.0f;
    private float preservedRideableOffsetZ = 0.0f;
    private float preservedPickableOffsetX = 0.0f;
    private float preservedPickableOffsetY = 0.0f;
    private float preservedPickableOffsetZ = 0.0f;
    private final Screen parentScreen;
    private boolean changesMade = false;
    private boolean showDeleteConfirmation = false;
    private long deleteConfirmationTime = 0;
    /**
     * A delete needs a second click within 3000 ms of the first; after that the confirmation
     * lapses.
     */
    private static final long DELETE_CONFIRMATION_TIMEOUT = 3000;
    private Button deleteButton;
    /**
     * Step sizes for the plus and minus controls: model scale moves by 0.05, menu scale by 0.1,
     * and the integer settings by 1.
     */
    private static final float SCALE_INCREMENT = 0.05f;
    private static final float MENU_SCALE_INCREMENT = 0.1f;
    private static final int BUTTON_SCALE_INCREMENT = 1;
    private static final int BUTTON_Y_OFFSET_INCREMENT = 1;
    private static final int Y_OFFSET_INCREMENT = 1;

    public ForgedFamiliarCreationScreen() {
        this(null);
    }

    /**
     * A null parent means there is no screen to return to; the no-argument constructor uses this.
     */
    public ForgedFamiliarCreationScreen(Screen parentScreen) {
        super(new TextComponent("Forged Familiars"));
        this.parentScreen = parentScreen;
        // The render helper is bound to the local player at construction, so this screen must only
        // be opened while a player exists.
        this.familiarsMenuRenderMethods = new FamiliarsMenuRenderMethods(Minecraft.m_91087_().f_91074_);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        ClientMenuSettings settings = ClientMenuSettings.getInstance();
        // The grid preset rewrites static fields on the scroll panel class, so the chosen layout
        // applies to every panel instance, not just this one. Unknown preset names fall back to
        // the default 3 per row at size 36.
        switch (settings.currentForgedGridPreset) {
            case "SMALL":
                ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW = 5;
                ForgedFamiliarScrollPanel.FORGED_SQUARE_SIZE = 20;
                break;
            case "MEDIUM":
                ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW = 4;
                ForgedFamiliarScrollPanel.FORGED_SQUARE_SIZE = 26;
                break;
            case "DEFAULT":
            default:
                ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW = 3;
                ForgedFamiliarScrollPanel.FORGED_SQUARE_SIZE = 36;
                break;
        }
        // Padding and centering offsets are the same for every preset and are reset here each time
        // because they are static and could have been changed elsewhere.
        ForgedFamiliarScrollPanel.FORGED_SQUARE_PADDING = 4;
        ForgedFamiliarScrollPanel.GRID_CENTER_OFFSET_X = 8;
        ForgedFamiliarScrollPanel.GRID_CENTER_OFFSET_Y = 0;
        // Screen init runs again on every resize, which rebuilds all widgets; the current field
        // values and offsets are copied out first so the new widgets can be refilled with what the
        // user had typed.
        if (this.displayNameBox != null) {
            this.preservedDisplayName = this.displayNameBox.m_94155_();
        }
        if (this.descriptionBox != null) {
            this.preservedDescription = this.descriptionBox.getValue();
        }
        this.preservedSelectedForgedFamiliar = this.selectedForgedFamiliar;
        this.preservedRideableOffsetX = this.currentRideableOffsetX;
        this.preservedRideableOffsetY = this.currentRideableOffsetY;
        this.preservedRideableOffsetZ = this.currentRideableOffsetZ;
        this.preservedPickableOffsetX = this.currentPickableOffsetX;
        this.preservedPickableOffsetY = this.currentPickableOffsetY;
        this.preservedPickableOffsetZ = this.currentPickableOffsetZ;
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        // The screen is laid out as three columns 202 pixels apart: the familiar list on the left,
        // the editor in the middle and the description and attributes on the right.
        int windowCenterX = centerX - 202;
        int windowCenterY = centerY;
        int windowCenterX2 = centerX + 202;
        // The list is rebuilt from the registry on every init so familiars created or deleted
        // since the last layout appear; sorting by the full id string keeps the order stable
        // between rebuilds.
        this.forgedFamiliarList.clear();
        Map<ResourceLocation, ForgedFamiliarMetadata> forgedFamiliars = ForgedFamiliarRegistry.getValidFamiliars();
        this.forgedFamiliarList.addAll(forgedFamiliars.keySet());
        this.forgedFamiliarList.sort(Comparator.comparing(ResourceLocation::toString));
        int scrollPanelWidth = 138;
        int scrollPanelHeight = 200;
        // For example, with a screen width of 854 the left column centre is 427 - 202 = 225, so
        // the 138 wide panel starts at 225 - 69 + 2 = 158.
        int scrollPanelStartX = windowCenterX - scrollPanelWidth / 2 + 2;
        int scrollPanelStartY = windowCenterY - scrollPanelHeight / 2 + 10;
        this.forgedScrollPanel = new ForgedFamiliarScrollPanel(scrollPanelWidth, scrollPanelHeight, scrollPanelStartX, scrollPanelStartY, this.forgedFamiliarList);
        m_142416_(this.forgedScrollPanel);
        loadEntityTypes();
        int textFieldWidth = 120;
        int leftPanelCenter = centerX - textFieldWidth / 2;
        int textFieldHeight = 16;
        int textFieldX = leftPanelCenter;
        int textFieldY = centerY - 116;
        this.displayNameBox = new EditBox(this.f_96547_, textFieldX, textFieldY, textFieldWidth, textFieldHeight, new TextComponent("Display Name"));
        // The display name is limited to 30 characters; the preserved value is set after the limit
        // so longer text would be cut to fit.
        this.displayNameBox.m_94199_(30);
        this.displayNameBox.m_94144_(this.preservedDisplayName);
        this.displayNameBox.m_94194_(true);
        m_142416_(this.displayNameBox);
        int descriptionBoxWidth = 127;
        int descriptionBoxHeight = 46;
        int descriptionBoxX = windowCenterX2 - descriptionBoxWidth / 2;
        int descriptionBoxY = windowCenterY - 114;
        this.descriptionBox = new MultiLineEditBox(this.f_96547_, descriptionBoxX, descriptionBoxY, descriptionBoxWidth, descriptionBoxHeight, new TextComponent("Description"));
        // The description is capped at 76 characters, which is what fits the 127 by 46 box.
        this.descriptionBox.setMaxLength(76);
        this.descriptionBox.setValue(this.preservedDescription);
        this.descriptionBox.setBordered(true);
        this.descriptionBox.f_93624_ = true;
        m_142416_(this.descriptionBox);
        // Button creation must come before the visibility assignments below, since those
        // dereference the fields these calls fill in.
        createScaleButtons(centerX, centerY);
        createAttributeButtons(centerX, centerY);
        createRarityButton(centerX, centerY);
        createModeToggleButton(centerX, centerY);
        createNameTagButton(centerX, centerY);
        createRenderToggleButton(centerX, centerY);
        createBackButton(centerX, centerY);
        createDeleteButton(centerX, centerY);
        createCreateButton(centerX, centerY);
        // Only these controls are forced visible here; the other buttons keep whatever visibility
        // their creators gave them.
        this.scaleButton.f_93624_ = true;
        this.menuScaleButton.f_93624_ = true;
        this.buttonScaleButton.f_93624_ = true;
        this.buttonYOffsetButton.f_93624_ = true;
        this.yOffsetButton.f_93624_ = true;
        this.gridSizeButton.f_93624_ = true;
        this.rarityButton.f_93624_ = true;
        this.syncModeButton.f_93624_ = true;
        this.nameTagButton.f_93624_ = true;
        this.createButton.f_93624_ = true;
        // A preview that was open before re-init is reopened: the flag is cleared first because
        // the open methods toggle or expect a closed state, so calling them with the flag still
        // true would not reopen the panel.
        if (isPickablePreviewOpen) {
            isPickablePreviewOpen = false;
            // The pickable preview also resets the player-preview mode so it reopens in its
            // default view rather than whatever sub-view was showing.
            showingPlayerPreview = false;
            openPickablePreviewPanel();
        }
        if (isRideablePreviewOpen) {
            isRideablePreviewOpen = false;
            openRideablePreviewPanel();
        }
        if (isInventoryPreviewOpen) {
            isInventoryPreviewOpen = false;
            openInventoryPreviewPanel();
        }
        // On re-init the selected familiar is restored and reselected so its metadata repopulates
        // the screen; if the registry no longer returns metadata for it, the id is kept but
        // nothing is reloaded.
        if (preservedSelectedForgedFamiliar != null) {
            this.selectedForgedFamiliar = preservedSelectedForgedFamiliar;
            this.currentRideableOffsetX = this.preservedRideableOffsetX;
            this.currentRideableOffsetY = this.preservedRideableOffsetY;
            this.currentRideableOffsetZ = this.preservedRideableOffsetZ;
            this.currentPickableOffsetX = this.preservedPickableOffsetX;
            this.currentPickableOffsetY = this.preservedPickableOffsetY;
            this.currentPickableOffsetZ = this.preservedPickableOffsetZ;
            ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(preservedSelectedForgedFamiliar);
            if (metadata != null) {
                // Reselecting reloads the familiar's values, so keep the edited offsets across the call
                float savedRideableX = this.currentRideableOffsetX;
                float savedRideableY = this.currentRideableOffsetY;
                float savedRideableZ = this.currentRideableOffsetZ;
                float savedPickableX = this.currentPickableOffsetX;
                float savedPickableY = this.currentPickableOffsetY;
                float savedPickableZ = this.currentPickableOffsetZ;
                selectForgedFamiliar(preservedSelectedForgedFamiliar);
                this.currentRideableOffsetX = savedRideableX;
                this.currentRideableOffsetY = savedRideableY;
                this.currentRideableOffsetZ = savedRideableZ;
                this.currentPickableOffsetX = savedPickableX;
                this.currentPickableOffsetY = savedPickableY;
                this.currentPickableOffsetZ = savedPickableZ;
            }
        }
    }

    /**
     * All scale controls are 16 pixels square and sit in a row at centerY + 99, except the sound
     * button which sits in the top left by the name field. Only the grid size button is registered
     * here; the others are registered by their creation helper.
     */
    private void createScaleButtons(int centerX, int centerY) {
        int buttonSize = 16;
        this.scaleButton = createXPButton(centerX - 49, centerY + 99, "S", buttonSize);
        this.soundButton = createSoundButton(centerX - 82, centerY - 114, "SND", buttonSize);
        this.menuScaleButton = createXPButton(centerX + 33, centerY + 99, "MS", buttonSize);
        this.buttonScaleButton = createXPButton(centerX + 65, centerY + 99, "BS", buttonSize);
        this.buttonYOffsetButton = createXPButton(centerX + 81, centerY + 99, "BY", buttonSize);
        this.yOffsetButton = createXPButton(centerX + 49, centerY + 99, "Y", buttonSize);
        this.gridSizeButton = createGridSizeButton(centerX - 97, centerY + 99, buttonSize);
        m_142416_(this.gridSizeButton);
    }

    /**
     * Attribute buttons form columns starting 139 pixels right of centre, each row 20 pixels
     * lower. The first column holds five stats, then columns at +67, +87 and +107 hold the rest,
     * so row index times spacing gives the Y, for example armor at startY + 80.
     */
    private void createAttributeButtons(int centerX, int centerY) {
        int buttonSize = 20;
        int startX = centerX + 139;
        int startY = centerY - 63;
        int spacing = 20;
        // The last argument is a packed RGB colour for the button label or tint.
        this.healthButton = createAttributeButton(startX, startY, "HP", buttonSize, 16724787);
        this.speedButton = createAttributeButton(startX, startY + spacing, "Spd", buttonSize, 16776960);
        this.damageButton = createAttributeButton(startX, startY + spacing * 2, "Dmg", buttonSize, 16746496);
        this.attackSpeedButton = createAttributeButton(startX, startY + spacing * 3, "AS", buttonSize, 16711935);
        this.armorButton = createAttributeButton(startX, startY + spacing * 4, "Arm", buttonSize, 8947848);
        this.knockbackButton = createAttributeButton(startX + 67, startY, "KB", buttonSize, 8913151);
        this.fallDamageButton = createAttributeButton(startX + 67, startY + spacing, "FD", buttonSize, 65535);
        this.invulnerableButton = createAttributeButton(startX + 67, startY + spacing * 2, "Inv", buttonSize, 16766720);
        this.fireImmunityButton = createAttributeButton(startX + 67, startY + spacing * 3, "Fire", buttonSize, 16729344);
        this.noGravityButton = createAttributeButton(startX + 67, startY + spacing * 4, "Grav", buttonSize, 8900331);
        this.combatButton = createAttributeButton(startX + 87, startY, "Cmb", buttonSize, 16711680);
        this.aggressionButton = createAggressionButton(startX + 87, startY + spacing, buttonSize);
        this.attackGoalButton = createAttackGoalButton(startX + 87, startY + spacing * 2, buttonSize);
        this.equipmentButton = createAttributeButton(startX + 87, startY + spacing * 3, "Eqp", buttonSize, 12632256);
        this.customEquipmentButton = createCustomEquipmentButton(startX + 87, startY + spacing * 4, buttonSize);
        this.pickableButton = createPickableButton(startX + 107, startY, buttonSize);
        this.rideableButton = createRideableButton(startX + 107, startY + spacing, buttonSize);
        this.movementTypeButton = createMovementTypeButton(startX + 107, startY + spacing * 2, buttonSize);
        this.inventoryButton = createInventoryButton(startX + 107, startY + spacing * 3, buttonSize);
    }
}
