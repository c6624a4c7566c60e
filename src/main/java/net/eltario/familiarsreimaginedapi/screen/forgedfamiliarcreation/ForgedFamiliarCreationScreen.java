/*
 * Lets a player build and edit forged familiars on the client: a grid of saved entries on the
 * left, a clipped entity preview in the middle and attribute buttons on the right, all reading and
 * writing the screen's current* fields. Picking an entity type from the searchable dropdown seeds
 * those fields from a temporary entity, and picking a grid entry loads them from
 * ForgedFamiliarRegistry. Create or Save turns the fields into ForgedFamiliarMetadata, registers
 * it locally and sends a create or update packet. The click, drag, scroll and key handlers check
 * the open dropdown and preview-panel flags in a fixed order before any widget sees the event.
 */
package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.entity.custom.SimpleFamiliarEntity;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.forged.AggressionLevel;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.MovementType;
import net.eltario.familiarsreimaginedapi.familiars.forged.client.ForgedFamiliarClientUtil;
import net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarSizeCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.ForgedSoundLibrary;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.client.RequestFamiliarListPacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.CreateForgedFamiliarPacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.DeleteForgedFamiliarPacket;
import net.eltario.familiarsreimaginedapi.network.server.forged.UpdateForgedFamiliarPacket;
import net.eltario.familiarsreimaginedapi.network.server.save.SaveServerCustomizationsPacket;
import net.eltario.familiarsreimaginedapi.screen.components.MultiLineEditBox;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers.FamiliarsMenuRenderMethods;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenuserversettings.FamiliarsServerSettingsMenu;

/**
 * Client-side creation screen for a forged familiar. Every attribute button reads and writes the
 * screen's own fields through identity checks against the stored button references, so those
 * fields must be assigned before a button first renders or receives a click.
 *
 * Client screen for authoring forged familiars. Buttons read and write the screen's current*
 * fields directly, and most of them refuse clicks while the entity dropdown is open so that clicks
 * land on the dropdown instead.
 *
 * Creation screen for a forged familiar. Each dropdown and preview panel keeps its own open flag,
 * search text, focus flag, scroll offset and drag-start state, and the click handler below
 * consults them in a fixed priority order.
 *
 * Screen for building a forged familiar. It holds the state of four searchable dropdowns (entity,
 * sound, attack goal, custom equipment) and a zoomable, draggable rideable preview. Each dropdown
 * keeps its own search text, focus flag, scroll offset and thumb-drag anchor.
 */
public class ForgedFamiliarCreationScreen extends Screen {
	// Entity Type management
    private List<EntityType<?>> allEntityTypes = new ArrayList<>();
    // UI Components
    // List of forged familiars that should be displayed in the scroll panel
    private List<ResourceLocation> forgedFamiliarList = new ArrayList<>();
	// UI Element References
    private ForgedFamiliarScrollPanel forgedScrollPanel;
    // Left menu state
	// State tracking
    // Selected forged familiar ID
    private ResourceLocation selectedForgedFamiliar = null;
    // Entity dropdown state
    // Dropdown state
    // Dropdown open state tracking - used to disable hover effects in background elements
    private boolean isEntityDropdownOpen = false;
    /**
     * Refilled with every entry of allEntityTypes each time the add button opens the entity
     * dropdown, after its scroll offset is reset.
     */
    private List<EntityType<?>> dropdownEntityList = new ArrayList<>();
    /**
     * A pixel offset into the filtered entity list, not a row index. Clicks divide (pointer Y
     * minus list top plus this offset) by the 20-pixel row height, so an offset of 45 and a press
     * 10 pixels below the list top select row (10 + 45) / 20 = 2. Typing or deleting a search
     * character resets it to 0, because the filtered list changes length.
     */
    private int dropdownScrollOffset = 0;
    /**
     * Typed filter for the entity dropdown, matched case-insensitively against both the registry
     * id string and the formatted entity name. The render, click, drag and scroll handlers each
     * rebuild the filtered list from it on every call, so no cached filtered list can go stale.
     */
    private String searchText = "";
    /**
     * Characters reach searchText only while this is true and the dropdown is open. A press on the
     * 20-pixel search strip sets it, and keys 257 or 335 clear it while leaving the dropdown open.
     */
    private boolean searchBarFocused = false;
    /**
     * Set when a left press lands on the entity dropdown's thumb. The drag handler moves
     * dropdownScrollOffset only while both this flag and the dropdown's open flag are true, and
     * any mouse release clears it.
     */
    private boolean isDraggingScrollbar = false;
    /**
     * Mouse Y and scroll offset captured when a scrollbar thumb drag starts; the drag moves the
     * offset by the mouse delta from these values rather than accumulating per-event deltas.
     *
     * The pointer Y and scroll offset saved at the start of a thumb drag. The drag handler
     * measures from these.
     */
    private int dragStartY = 0;
    private int dragStartOffset = 0;
	// Entity type selection
    private EntityType<?> selectedEntityType = null;
    /**
     * Entity row under the pointer while the entity dropdown is open, otherwise null. Render sets
     * it twice a frame: once from its own hit test before the widgets draw, then from the render
     * helper's return value. getDefaultAttributeValues gives it top priority, ahead of the chosen
     * type.
     */
    private EntityType<?> hoveredDropdownEntity = null;
    /**
     * Cleared on every new selection so that the next entity chosen is scaled again.
     *
     * Remembers the last entity that had its scale set automatically, so the auto-scale is applied
     * once per newly selected entity.
     */
    private EntityType<?> lastAutoScaledEntity = null;
    // Input fields
    // UI components
    private EditBox displayNameBox;
	// Description box
    private MultiLineEditBox descriptionBox;
    // Buttons
	// Rarity management
    private Button rarityButton;
    /**
     * Its label is chosen when the button is built and is changed afterwards only through
     * updateCreateButtonText.
     */
    private Button createButton;
    // Rarity and delete confirmation
	// Rarity selection
    // Form data
    private FamiliarRarity selectedRarity = FamiliarRarity.COMMON;
    // Adjustment buttons
    private Button scaleButton;
    private Button menuScaleButton;
    private Button buttonScaleButton;
    private Button buttonYOffsetButton;
    private Button yOffsetButton;
    /**
     * Its click flips currentUsePositionSync, the flag that most attribute buttons read to grey
     * themselves out and refuse clicks.
     */
    private Button syncModeButton;
    private Button nameTagButton;
    /**
     * Its f_93623_ flag is recomputed on every render from sync mode and the pickable state, and
     * renderTooltips reads that flag to decide whether to show the sound tooltip.
     */
    private Button soundButton;
    private Button renderToggleButton;
    /**
     * Built by createGridSizeButton, which does not add it to the screen, so createScaleButtons
     * adds it.
     */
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
    /**
     * Built once in the constructor. Used to draw the rarity stars and to pass render-mode changes
     * from the render toggle button.
     */
    private final FamiliarsMenuRenderMethods familiarsMenuRenderMethods;
    // Sound dropdown state
	// Sound selection
	// Sound selection system state
    private boolean isSoundDropdownOpen = false;
    /**
     * Rebuilt by populateSoundDropdownList each time the sound dropdown opens: the current
     * entity's suggested and matching sounds first, then every other library entity sound not
     * already present.
     */
    private List<ForgedSoundLibrary.SoundEntry> dropdownSoundList = new ArrayList<>();
    /**
     * A pixel offset like dropdownScrollOffset, using the same 20-pixel rows, ten visible rows and
     * wheel step of 20 pixels per notch.
     */
    private int soundDropdownScrollOffset = 0;
    private String soundSearchText = "";
    private boolean soundSearchBarFocused = false;
    /**
     * Set from the render helper's return value each frame while the sound dropdown is open.
     * renderTooltips shows its id and then shows no other tooltip that frame.
     */
    private ForgedSoundLibrary.SoundEntry hoveredDropdownSound = null;
    private boolean isDraggingSoundScrollbar = false;
    /**
     * Pointer Y and scroll offset saved when a sound thumb drag starts. The drag handler adds the
     * scaled pointer travel since this point to soundDragStartOffset.
     */
    private int soundDragStartY = 0;
    private int soundDragStartOffset = 0;
    // Attack goal dropdown state
	// Attack goal selection
	// Attack Goal dropdown state
    private boolean isAttackGoalDropdownOpen = false;
    /**
     * Uses 16-pixel rows, unlike the 20-pixel rows of the other dropdowns, so the same pixel
     * offset maps to a different row: an offset of 40 reaches row 2 here but only row 2 at 40 / 20
     * elsewhere only by coincidence, and 48 reaches row 3 here but row 2 elsewhere.
     */
    private int attackGoalDropdownScrollOffset = 0;
    private String attackGoalSearchText = "";
    private boolean attackGoalSearchBarFocused = false;
    /**
     * Set by a left press on the attack goal thumb. Cleared by any release, in the release
     * handler's fixed order after the rideable and entity and sound drags.
     */
    private boolean isDraggingAttackGoalScrollbar = false;
    private int attackGoalDragStartY = 0;
    private int attackGoalDragStartOffset = 0;
    // Preview panel state
	// Pickable preview system state
    private boolean isPickablePreviewOpen = false;
    /**
     * Null whenever the pickable panel is closed. closePickablePreviewPanel removes each button
     * from the screen before nulling it, and every tooltip and hit test checks for null before
     * using it.
     */
    private Button pickableXButton;
    private Button pickableYButton;
    private Button pickableZButton;
	// Rideable preview state
	// Rideable preview system state
    private boolean isRideablePreviewOpen = false;
    /**
     * Same lifecycle as the pickable buttons: built by openRideablePreviewPanel, removed and
     * nulled by closeRideablePreviewPanel. The main click handler tests the pointer against their
     * bounds to let offset clicks through while the panel blocks other clicks.
     */
    private Button rideableXButton;
    private Button rideableYButton;
    private Button rideableZButton;
	// Inventory preview system state
    private boolean isInventoryPreviewOpen = false;
    /**
     * Built when the inventory panel opens and nulled when it closes. The main click handler
     * checks these two before the inventory rectangle, because they sit below it.
     */
    private Button inventoryAddSlotButton;
    private Button inventoryRemoveSlotButton;
    // Current settings
    // Settings state
	// Dynamic transformation values (these track the actual applied values)
    // Advanced configuration values for editing existing familiars
    private float currentScale = 0.7f;
	// Menu scale tracking
    private float currentMenuScale = 1.0f;
    /**
     * Integer scale for the entity icon in the grid. adjustButtonScale keeps it at 1 or more, and
     * the grid icon of the selected entry uses this live value in place of the stored one so edits
     * show before saving.
     */
    private int currentButtonScale = 15;
    /**
     * Vertical shift for the grid icon. Unclamped, so it may go negative, and like the button
     * scale it is shown live only for the selected entry.
     */
    private int currentButtonYOffset = 0;
    /**
     * Vertical shift passed to the preview renderer. Unclamped, and set back to 0 by every
     * auto-scale and by leaving a hovered dropdown row.
     */
    private int currentYOffset = 0;
    // Current state values
    private boolean currentUsePositionSync = true;
    /**
     * Forced to false whenever sync mode is switched on. Saving also stores false while sync is
     * on, whatever this field says.
     */
    private boolean currentShowNameTag = true;
	// Sound selection tracking
    private ResourceLocation currentAmbientSoundId = null;
    // Attribute values
	// Attribute management
    // Stat values (-1 means not set)
    private double currentHealth = -1.0;
    /**
     * Clamped by adjustAttribute to 0-5 and shown with two decimals.
     */
    private double currentSpeed = -1.0;
    /**
     * Clamped to 0-999 and shown with one decimal.
     */
    private double currentDamage = -1.0;
    /**
     * Clamped to 0-5. Without an entity default it falls back to 1.0, not 0.
     */
    private double currentAttackSpeed = -1.0;
    /**
     * Clamped to 0-999. Its stock value falls back to 0 when the entity has no such attribute.
     */
    private double currentArmor = -1.0;
    // Current attribute values (-1 = unset, treated as 0; 1.0/0.0 for boolean attributes)
    private double currentKnockback = -1.0;
    /**
     * The toggles from here down are clamped to 0-1 and read as on from 0.5 upward, so 1.0 is on
     * and both 0.0 and an unset -1 count as off.
     */
    private double currentFallDamage = -1.0;
    private double currentInvulnerable = -1.0;
    private double currentFireImmunity = -1.0;
    private double currentNoGravity = -1.0;
    /**
     * Unlike the other toggles, several buttons read an unset -1 here as on: aggression, attack
     * goal, custom equipment and the combat and equipment tooltips.
     */
    private double currentCombat = -1.0;
    // Equipment settings
    /**
     * Unlike the other attribute fields this one starts at 0 rather than the -1 "not set" marker.
     *
     * Unlike the toggles above, this starts at 0 instead of -1, and it is compared directly
     * without mapping -1 to zero.
     *
     * Starts at 0.0, meaning off, rather than the -1 "not set" used by the stats above.
     */
    private double currentUseDefaultEquipment = 0.0;
    /**
     * Each click of the aggression button moves it one step through PASSIVE, SELF_DEFENSE,
     * GUARDING and AGGRESSIVE, then back to PASSIVE.
     */
    private AggressionLevel currentAggressionLevel = AggressionLevel.PASSIVE;
    /**
     * Empty means melee, "FORCED_RANGED" and "GOAL_SEARCH" are mode markers, and any other value
     * is a goal class name chosen from the attack goal dropdown. The button's left click cycles
     * only through the first three.
     */
    private String currentSelectedAttackGoal = "";
    // Full class names of the goals found on the selected entity
    private List<String> availableAttackGoals = new ArrayList<>();
    // Custom equipment state
    // Custom Equipment state
	// Custom equipment selection
    /**
     * The string "NONE" means no equipment slot is being edited; custom items are stored per slot
     * name in the map below.
     *
     * Key into customEquipmentItems for the slot the equipment dropdown edits. A slot with no
     * entry means nothing is equipped there.
     */
    private String currentCustomEquipmentSlot = "NONE";
    /**
     * Maps slot names to stacks, and the dropdown's empty option removes a key. Saving passes this
     * map only when currentCustomEquipmentSlot is not "NONE"; otherwise an empty map is stored.
     */
    private Map<String, ItemStack> customEquipmentItems = new HashMap<>();
    // Custom Equipment dropdown state
    private boolean isCustomEquipmentDropdownOpen = false;
    /**
     * Starts with a null entry for the empty choice, followed by the items that fit the current
     * slot, sorted by registry id.
     */
    private List<Item> dropdownItemList = new ArrayList<>();
    /**
     * Pixel offset for the item list, with 20-pixel rows like the entity and sound lists.
     */
    private int customEquipmentDropdownScrollOffset = 0;
    private String customEquipmentSearchText = "";
    private boolean customEquipmentSearchBarFocused = false;
    /**
     * Set by a left press on the item list's thumb and cleared by the release handler.
     */
    private boolean isDraggingCustomEquipmentScrollbar = false;
    private int customEquipmentDragStartY = 0;
    private int customEquipmentDragStartOffset = 0;
    // Forged familiar specific movement type
    // Movement settings
    private MovementType currentMovementType = MovementType.WALKING;
    // Inventory settings
    private boolean currentHasInventory = false;
    // Inventory Preview state
    /**
     * Inventory slot count only matters when the inventory flag is on; it starts at 9, one row.
     *
     * Default inventory size. It is restored to 9 whenever a different entity is chosen.
     */
    private int currentInventorySlots = 9;
    // Pickable settings
	// Interaction settings
    // Riding & interaction settings
    private boolean currentIsPickable = false;
	// Pickable (shoulder) offsets used in the player preview
    private float currentPickableOffsetX = 0.0f;
    /**
     * Starts at 1.5 and is put back to 1.5 by initializeAttributeValues and
     * prepareForNewFamiliarCreation, while X and Z return to 0.
     */
    private float currentPickableOffsetY = 1.5f;
    private float currentPickableOffsetZ = 0.0f;
    // Rideable settings
    private boolean currentIsRideable = false;
    /**
     * Rideable offsets all start at 0 and change in 0.05 steps, or steps of 1.0 with Shift,
     * through the rideable panel's buttons.
     */
    private float currentRideableOffsetX = 0.0f;
    private float currentRideableOffsetY = 0.0f;
    private float currentRideableOffsetZ = 0.0f;
    /**
     * Set when the pickable panel opens and cleared when it closes. Together with a selected
     * familiar and a non-null player, it makes render draw the player with the familiar on its
     * shoulder instead of the normal preview.
     */
    private boolean showingPlayerPreview = false;
	// Flags to track if values were manually set (prevent auto-enable)
    /**
     * True once the user edits the matching offsets by hand. Both flags are cleared on every load
     * and every new-creation reset.
     *
     * Set when the user toggles pickable or rideable by hand. Both are cleared when a new entity
     * is chosen, so the size-based defaults can apply again.
     */
    private boolean pickableManuallySet = false;
    private boolean rideableManuallySet = false;
    /**
     * Created on the first rideable preview frame and reused afterwards. Its appearance is copied
     * from the client's player every frame, so skin changes show at once.
     */
    private PreviewRiderEntity cachedPreviewRider = null;
    /**
     * Multiplies the rideable preview's render scale. The wheel clamps it to 0.05-15, and closing
     * the panel resets it to 1.
     */
    private float rideablePreviewZoom = 1.0f;
    /**
     * Pixel shift of the rideable preview from its default spot, set by dragging and reset to 0 on
     * close.
     */
    private float rideablePreviewDragX = 0.0f;
    private float rideablePreviewDragY = 0.0f;
    /**
     * True from a left press inside the rideable preview band until the next release. Drag events
     * move the preview only while this and the panel flag are both true.
     */
    private boolean isDraggingRideablePreview = false;
    /**
     * Pointer position and preview shift saved when a preview drag starts. Each drag event sets
     * the shift to this start offset plus the total pointer travel, so no error builds up across
     * events.
     */
    private double rideableDragStartX = 0.0;
    private double rideableDragStartY = 0.0;
    private float rideableDragStartOffsetX = 0.0f;
    private float rideableDragStartOffsetY = 0.0f;
    /**
     * UUID of the render reference registered with DynamicForgedFamiliarRegistry.
     * unregisterPreviewEntity unregisters only when the helper's cached preview still carries this
     * UUID, and clears it in every case.
     */
    private UUID registeredPreviewEntityUUID = null;
    // Preservation state
    private String preservedDisplayName = "";
    private String preservedDescription = "";
    /**
     * Copy of the selection taken at the start of m_7856_. A non-null value makes the end of
     * m_7856_ reload that familiar.
     */
    private ResourceLocation preservedSelectedForgedFamiliar = null;
    /**
     * Offset copies taken at the start of m_7856_ and put back after the reload, so offsets edited
     * in the panels survive a new layout.
     */
    private float preservedRideableOffsetX = 0.0f;
    private float preservedRideableOffsetY = 0.0f;
    private float preservedRideableOffsetZ = 0.0f;
    private float preservedPickableOffsetX = 0.0f;
    private float preservedPickableOffsetY = 0.0f;
    private float preservedPickableOffsetZ = 0.0f;
    // Screen reference
    private final Screen parentScreen;
    // State tracking
    private boolean changesMade = false;
    // Delete confirmation state
    private boolean showDeleteConfirmation = false;
    /**
     * Time in milliseconds, from System.currentTimeMillis, at which the first delete click armed
     * confirmation. A second click counts only within 3000 ms of it, and render disarms the button
     * once that time has passed.
     */
    private long deleteConfirmationTime = 0;
    private static final long DELETE_CONFIRMATION_TIMEOUT = 3000;
    private Button deleteButton;
    private static final float SCALE_INCREMENT = 0.05f;
    private static final float MENU_SCALE_INCREMENT = 0.1f;
    private static final int BUTTON_SCALE_INCREMENT = 1;
    private static final int BUTTON_Y_OFFSET_INCREMENT = 1;
    private static final int Y_OFFSET_INCREMENT = 1;

    /**
     * With no parent, the back button calls this screen's own m_7379_ instead of switching to
     * another screen.
     */
    public ForgedFamiliarCreationScreen() {
        this(null);
    }

    /**
     * Hands the f_91074_ player of Minecraft.m_91087_() to FamiliarsMenuRenderMethods once, when
     * the screen is constructed.
     */
    public ForgedFamiliarCreationScreen(Screen parentScreen) {
        super(new TextComponent("Forged Familiars"));
        this.parentScreen = parentScreen;
        this.familiarsMenuRenderMethods = new FamiliarsMenuRenderMethods(Minecraft.m_91087_().f_91074_);
    }

    /**
     * Lays out every widget from half of f_96543_ and f_96544_: the grid sits 202 pixels left of
     * centre and the description box 202 right. It first applies the saved grid preset to the
     * scroll panel's static sizes, then snapshots name, description, selection and offsets so they
     * outlive the old widgets, then builds each button. Panels left open are reopened so their
     * buttons are rebuilt at the new positions, and a preserved selection is reloaded.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        ClientMenuSettings settings = ClientMenuSettings.getInstance();
        // Any preset other than SMALL or MEDIUM, including an empty one, uses three per row at 36
        // pixels, the same values createGridSizeButton sets for DEFAULT.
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
        // Padding and grid offsets are the same for every preset, so they are set once after the
        // switch.
        ForgedFamiliarScrollPanel.FORGED_SQUARE_PADDING = 4;
        ForgedFamiliarScrollPanel.GRID_CENTER_OFFSET_X = 8;
        ForgedFamiliarScrollPanel.GRID_CENTER_OFFSET_Y = 0;
        // On the first run both widgets are still null and the empty-string defaults of the
        // preserved fields stand. On later runs the widgets from the previous layout still hold
        // the user's text.
        if (this.displayNameBox != null) {
            this.preservedDisplayName = this.displayNameBox.m_94155_();
        }
        if (this.descriptionBox != null) {
            this.preservedDescription = this.descriptionBox.getValue();
        }
        // Takes the snapshots before any widget or panel is rebuilt, since the reopen and reload
        // steps below can overwrite the live fields.
        this.preservedSelectedForgedFamiliar = this.selectedForgedFamiliar;
        this.preservedRideableOffsetX = this.currentRideableOffsetX;
        this.preservedRideableOffsetY = this.currentRideableOffsetY;
        this.preservedRideableOffsetZ = this.currentRideableOffsetZ;
        this.preservedPickableOffsetX = this.currentPickableOffsetX;
        this.preservedPickableOffsetY = this.currentPickableOffsetY;
        this.preservedPickableOffsetZ = this.currentPickableOffsetZ;
        // Every later position is relative to these centres. windowCenterX is the grid's middle
        // and windowCenterX2 the description box's middle.
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        int windowCenterX = centerX - 202;
        int windowCenterY = centerY;
        int windowCenterX2 = centerX + 202;
        // Reloads the grid entries from the registry's valid familiars, sorted by their id strings
        // so the order does not change between openings.
        this.forgedFamiliarList.clear();
        Map<ResourceLocation, ForgedFamiliarMetadata> forgedFamiliars = ForgedFamiliarRegistry.getValidFamiliars();
        this.forgedFamiliarList.addAll(forgedFamiliars.keySet());
        this.forgedFamiliarList.sort(Comparator.comparing(ResourceLocation::toString));
        int scrollPanelWidth = 138;
        int scrollPanelHeight = 200;
        // For the 138 by 200 panel the origin lies half its width minus 2 left of the grid centre
        // and half its height minus 10 above it: with f_96543_ = 800 the grid centre is 198 and
        // the panel starts at x = 198 - 69 + 2 = 131.
        int scrollPanelStartX = windowCenterX - scrollPanelWidth / 2 + 2;
        int scrollPanelStartY = windowCenterY - scrollPanelHeight / 2 + 10;
        this.forgedScrollPanel = new ForgedFamiliarScrollPanel(scrollPanelWidth, scrollPanelHeight, scrollPanelStartX, scrollPanelStartY, this.forgedFamiliarList);
        m_142416_(this.forgedScrollPanel);
        // Rebuilt on every layout, because the types excluded for the player's own familiars can
        // change between openings.
        loadEntityTypes();
        int textFieldWidth = 120;
        int leftPanelCenter = centerX - textFieldWidth / 2;
        int textFieldHeight = 16;
        int textFieldX = leftPanelCenter;
        int textFieldY = centerY - 116;
        this.displayNameBox = new EditBox(this.f_96547_, textFieldX, textFieldY, textFieldWidth, textFieldHeight, new TextComponent("Display Name"));
        this.displayNameBox.m_94199_(30);
        this.displayNameBox.m_94144_(this.preservedDisplayName);
        this.displayNameBox.m_94194_(true);
        m_142416_(this.displayNameBox);
        int descriptionBoxWidth = 127;
        int descriptionBoxHeight = 46;
        int descriptionBoxX = windowCenterX2 - descriptionBoxWidth / 2;
        int descriptionBoxY = windowCenterY - 114;
        this.descriptionBox = new MultiLineEditBox(this.f_96547_, descriptionBoxX, descriptionBoxY, descriptionBoxWidth, descriptionBoxHeight, new TextComponent("Description"));
        // Descriptions are limited to 76 characters. The box is filled with the preserved text
        // right after the limit is set.
        this.descriptionBox.setMaxLength(76);
        this.descriptionBox.setValue(this.preservedDescription);
        this.descriptionBox.setBordered(true);
        this.descriptionBox.f_93624_ = true;
        m_142416_(this.descriptionBox);
        // Each create* call assigns the button field that the f_93624_ assignments below
        // dereference, so skipping one would throw a NullPointerException at those lines.
        createScaleButtons(centerX, centerY);
        createAttributeButtons(centerX, centerY);
        createRarityButton(centerX, centerY);
        createModeToggleButton(centerX, centerY);
        createNameTagButton(centerX, centerY);
        createRenderToggleButton(centerX, centerY);
        createBackButton(centerX, centerY);
        createDeleteButton(centerX, centerY);
        createCreateButton(centerX, centerY);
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
        // A panel left open by the previous layout owns buttons at old positions. Clearing its
        // flag first makes the toggle-style open method build fresh buttons instead of closing the
        // panel.
        if (isPickablePreviewOpen) {
            isPickablePreviewOpen = false;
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
        // Runs only when a familiar was selected before this layout. The preserved offsets are
        // copied back first, so they are in place even if the registry no longer has an entry.
        if (preservedSelectedForgedFamiliar != null) {
            this.selectedForgedFamiliar = preservedSelectedForgedFamiliar;
            this.currentRideableOffsetX = this.preservedRideableOffsetX;
            this.currentRideableOffsetY = this.preservedRideableOffsetY;
            this.currentRideableOffsetZ = this.preservedRideableOffsetZ;
            this.currentPickableOffsetX = this.preservedPickableOffsetX;
            this.currentPickableOffsetY = this.preservedPickableOffsetY;
            this.currentPickableOffsetZ = this.preservedPickableOffsetZ;
            // When the registry has no entry for the id, the selection and offsets are restored
            // but no other field is reloaded.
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
     * Builds the row of 16-pixel buttons 99 pixels below centre, plus the sound button near the
     * top left. createXPButton and createSoundButton add their buttons to the screen themselves;
     * createGridSizeButton does not, so its button is added here.
     */
    private void createScaleButtons(int centerX, int centerY) {
        int buttonSize = 16;
        // Each button is 16 wide, so x offsets 16 apart touch: Y offset at +49, menu scale at +33,
        // button scale at +65 and button Y offset at +81 form a row, and scale sits alone at -49.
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
     * Lays out 20-pixel buttons at 20-pixel spacing, starting 139 pixels right of and 63 above
     * centre. Five stat buttons fill the first column, and further columns at +67, +87 and +107
     * hold the toggles and cycling buttons. Each helper adds its button to the screen and returns
     * it so the field can be used in identity checks.
     */
    private void createAttributeButtons(int centerX, int centerY) {
        int buttonSize = 20;
        int startX = centerX + 139;
        int startY = centerY - 63;
        int spacing = 20;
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

    // Helper method to create attribute buttons (textured for known attributes, filled with centered label otherwise)
    private Button createAttributeButton(int x, int y, String label, int size, int color) {
        // One anonymous class serves all twelve buttons made by this helper. It tells them apart
        // by comparing this against the screen's button fields, so before its field is assigned a
        // button draws the coloured-fill fallback with its label, and a click only plays the
        // sound.
        Button button = new Button(x, y, size, size, new TextComponent(label), btn -> {
            // No action - we'll handle clicks manually based on disabled state
        }) {
            private final String buttonLabel = label; // store label for use in render
            private final int buttonColor = color; // store color for use in render

            // Picks one of three looks: the off texture when disabled, a "_disabled" texture for a
            // toggle that is currently false, or the normal texture. Hover variants apply only
            // when none of the three dropdowns listed below is open.
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // Check if button should be disabled
                boolean disabled = false;

                // All buttons disabled while position sync is on
                if (currentUsePositionSync) {
                    disabled = true;
                }
                // Equipment button disabled when combat is off
                else if (this == equipmentButton && (currentCombat == -1 ? 0.0 : currentCombat) < 0.5) {
                    disabled = true;
                }

                // Only the entity, sound and attack goal dropdowns suppress hover here. The custom
                // equipment dropdown and the preview panels do not.
                boolean hovered = m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !disabled;

                // Determine which texture to use based on button type and state
                boolean useTexture = (this == healthButton || this == speedButton ||
                                     this == armorButton || this == damageButton ||
                                     this == attackSpeedButton || this == knockbackButton ||
                                     this == fallDamageButton || this == invulnerableButton ||
                                     this == fireImmunityButton || this == noGravityButton ||
                                     this == combatButton || this == equipmentButton);

                // The twelve buttons in the list match one-to-one with texture names, and the
                // final else covers the equipment button.
                if (useTexture) {
                    String buttonName;
                    if (this == healthButton) buttonName = "health_button";
                    else if (this == speedButton) buttonName = "speed_button";
                    else if (this == armorButton) buttonName = "armor_button";
                    else if (this == damageButton) buttonName = "damage_button";
                    else if (this == attackSpeedButton) buttonName = "attack_speed_button";
                    else if (this == knockbackButton) buttonName = "knockback_button";
                    else if (this == fallDamageButton) buttonName = "fall_damage_button";
                    else if (this == invulnerableButton) buttonName = "invulnerable_button";
                    else if (this == fireImmunityButton) buttonName = "fire_immunity_button";
                    else if (this == noGravityButton) buttonName = "no_gravity_button";
                    else if (this == combatButton) buttonName = "combat_button";
                    else buttonName = "equipment_button";

                    String tex;
                    if (disabled) {
                        tex = "xp_button_off.png";
                    } else if (this == knockbackButton && (currentKnockback == -1 ? 0.0 : currentKnockback) < 0.5) {
                        tex = hovered ? "knockback_button_disabled_hovered.png" : "knockback_button_disabled.png";
                    } else if (this == fallDamageButton && (currentFallDamage == -1 ? 0.0 : currentFallDamage) < 0.5) {
                        tex = hovered ? "fall_damage_button_disabled_hovered.png" : "fall_damage_button_disabled.png";
                    } else if (this == invulnerableButton && (currentInvulnerable == -1 ? 0.0 : currentInvulnerable) < 0.5) {
                        tex = hovered ? "invulnerable_button_disabled_hovered.png" : "invulnerable_button_disabled.png";
                    } else if (this == fireImmunityButton && (currentFireImmunity == -1 ? 0.0 : currentFireImmunity) < 0.5) {
                        tex = hovered ? "fire_immunity_button_disabled_hovered.png" : "fire_immunity_button_disabled.png";
                    } else if (this == noGravityButton && (currentNoGravity == -1 ? 0.0 : currentNoGravity) < 0.5) {
                        tex = hovered ? "no_gravity_button_disabled_hovered.png" : "no_gravity_button_disabled.png";
                    } else if (this == combatButton && (currentCombat == -1 ? 0.0 : currentCombat) < 0.5) {
                        // Here an unset combat value also counts as 0, while the aggression,
                        // attack goal and custom equipment buttons count it as 1.
                        tex = hovered ? "combat_button_disabled_hovered.png" : "combat_button_disabled.png";
                    } else if (this == equipmentButton && ((currentCombat == -1 ? 0.0 : currentCombat) < 0.5 || currentUseDefaultEquipment < 0.5 || !currentCustomEquipmentSlot.equals("NONE") && customEquipmentItems.values().stream().anyMatch(stack -> stack != null && !stack.m_41619_()))) {
                        tex = hovered ? "equipment_button_disabled_hovered.png" : "equipment_button_disabled.png";
                    } else {
                        tex = hovered ? buttonName + "_hovered.png" : buttonName + ".png";
                    }
                    // Textures are looked up under textures/gui in the familiarsreimaginedapi
                    // namespace and drawn stretched over the button's full size.
                    ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
                    RenderSystem.m_157427_(GameRenderer::m_172817_);
                    RenderSystem.m_157456_(0, texture);
                    m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                } else {
                    // Fallback for a button not in the texture list: a 0x80-alpha grey when
                    // disabled, the button colour at full alpha on hover and at 0xAA alpha
                    // otherwise. OR-ing in the alpha bits leaves the RGB part of buttonColor
                    // untouched.
                    int fillColor = disabled ? 0x80404040 : (hovered ? (buttonColor | 0xFF000000) : (buttonColor | 0xAA000000));
                    m_93172_(poseStack, this.f_93620_, this.f_93621_, this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_, fillColor);

                    // Centered label
                    m_93208_(poseStack, Minecraft.m_91087_().f_91062_, this.buttonLabel, this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, disabled ? 0x808080 : 0xFFFFFF);
                }
            }

            // Refuses clicks while the entity, sound or attack goal dropdown or the pickable panel
            // is open, or while the button is disabled. Left and right clicks then step a stat up
            // or down, or flip a toggle, and the click is consumed.
            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (isEntityDropdownOpen || isSoundDropdownOpen || isAttackGoalDropdownOpen || isPickablePreviewOpen) return false;

                // Check if button should be disabled
                boolean disabled = false;

                if (currentUsePositionSync) {
                    disabled = true;
                } else if (this == equipmentButton) {
                    boolean combatDisabled = (currentCombat == -1 ? 0.0 : currentCombat) < 0.5;
                    boolean hasCustomEquipment = !currentCustomEquipmentSlot.equals("NONE") &&
                        customEquipmentItems.values().stream().anyMatch(stack -> stack != null && !stack.m_41619_());
                    if (combatDisabled || hasCustomEquipment) {
                        disabled = true;
                    }
                }

                if (disabled) {
                    return false; // Don't handle clicks on disabled buttons
                }

                // m_7972_ is overridden below to accept buttons 0 and 1, so both reach the
                // branches. Button 0 adds the step and button 1 subtracts it.
                if (this.f_93623_ && this.f_93624_ && m_7972_(button)) {
                    boolean clicked = m_93680_(mouseX, mouseY);
                    if (clicked) {
                        boolean isShiftHeld = Screen.m_96638_();
                        boolean isCtrlHeld = Screen.m_96637_();

                        // Handle editable attributes - perform increment/decrement actions
                        if (this == healthButton) {
                            // Ctrl wins over Shift: health steps by 100 with Ctrl, 10 with Shift
                            // and 1 otherwise. Ctrl+Shift+left on unset health of a 20-HP entity
                            // therefore gives 20 + 100 = 120.
                            double delta = isCtrlHeld ? 100.0 : (isShiftHeld ? 10.0 : 1.0);
                            adjustAttribute("health", button == 0 ? delta : -delta);
                        } else if (this == speedButton) {
                            // Speed steps are 0.10, 0.05 or 0.01. With the 0-5 clamp in
                            // adjustAttribute, right clicks from 0.02 by 0.05 stop at 0.
                            double delta = isCtrlHeld ? 0.10 : (isShiftHeld ? 0.05 : 0.01);
                            adjustAttribute("speed", button == 0 ? delta : -delta);
                        } else if (this == damageButton) {
                            double delta = isCtrlHeld ? 5.0 : (isShiftHeld ? 1.0 : 0.5);
                            adjustAttribute("damage", button == 0 ? delta : -delta);
                        } else if (this == attackSpeedButton) {
                            double delta = isCtrlHeld ? 0.5 : (isShiftHeld ? 0.1 : 0.05);
                            adjustAttribute("attackSpeed", button == 0 ? delta : -delta);
                        } else if (this == armorButton) {
                            double delta = isCtrlHeld ? 10.0 : (isShiftHeld ? 1.0 : 0.5);
                            adjustAttribute("armor", button == 0 ? delta : -delta);
                        } else if (this == knockbackButton) {
                            // Toggles send +1 when the value reads as off and -1 otherwise.
                            // adjustAttribute clamps to 0-1, so 0 becomes 1 and 1 becomes 0, and
                            // an unset -1 is first replaced by the entity default before the step.
                            double actualValue = (currentKnockback == -1 ? 0.0 : currentKnockback);
                            // Toggle disabled/enabled on click via adjustAttribute
                            adjustAttribute("knockback", actualValue < 0.5 ? 1.0 : -1.0);
                        } else if (this == fallDamageButton) {
                            double actualValue = (currentFallDamage == -1 ? 0.0 : currentFallDamage);
                            adjustAttribute("fallDamage", actualValue < 0.5 ? 1.0 : -1.0);
                        } else if (this == invulnerableButton) {
                            double actualValue = (currentInvulnerable == -1 ? 0.0 : currentInvulnerable);
                            // Toggle disabled/enabled on click via adjustAttribute
                            adjustAttribute("invulnerable", actualValue < 0.5 ? 1.0 : -1.0);
                        } else if (this == fireImmunityButton) {
                            double actualValue = (currentFireImmunity == -1 ? 0.0 : currentFireImmunity);
                            adjustAttribute("fireImmunity", actualValue < 0.5 ? 1.0 : -1.0);
                        } else if (this == noGravityButton) {
                            double actualValue = (currentNoGravity == -1 ? 0.0 : currentNoGravity);
                            // Toggle disabled/enabled on click via adjustAttribute
                            adjustAttribute("noGravity", actualValue < 0.5 ? 1.0 : -1.0);
                        } else if (this == combatButton) {
                            double actualValue = (currentCombat == -1 ? 0.0 : currentCombat);
                            adjustAttribute("combat", actualValue < 0.5 ? 1.0 : -1.0);
                        } else if (this == equipmentButton) {
                            // Toggle between default and custom equipment
                            currentUseDefaultEquipment = (currentUseDefaultEquipment < 0.5) ? 1.0 : 0.0;
                            if (currentUseDefaultEquipment >= 0.5) {
                                // If switching to default, clear custom equipment
                                currentCustomEquipmentSlot = "NONE";
                            }
                        }

                        // Click sound for left/right click
                        m_7435_(Minecraft.m_91087_().m_91106_());
                        return true;
                    }
                }
                return false;
            }

            // Accepts left and right buttons so that the right click can decrement.
            @Override
            protected boolean m_7972_(int button) {
                return button == 0 || button == 1; // Allow both left and right clicks
            }
        };
        m_142416_(button);
        return button;
    }

    // Helper method to create movement type button (like xp_button.png)
    private Button createMovementTypeButton(int x, int y, int size) {
        // The label text is captured from the starting movement type, but the render override
        // below draws its own letter instead of the label.
        Button button = new Button(x, y, size, size, new TextComponent(currentMovementType.getDisplayName()), btn -> {
            // No action - handled in click method
        }) {
            // Draws the shared xp textures and, unless sync mode disables the button, a coloured
            // W, F or S for the current movement type, with ? for any other value.
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean disabled = currentUsePositionSync;
                boolean hovered = m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !disabled;

                String tex = disabled ? "xp_button_off.png" : (hovered ? "xp_button_hovered.png" : "xp_button.png");
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                // Only show movement type letter when not disabled
                if (!disabled) {
                    // Draw movement type letter in center
                    String displayText;
                    int textColor;

                    switch (currentMovementType) {
                        case WALKING:
                            displayText = "W";
                            textColor = 0x00FF00; // Green for walking
                            break;
                        case FLYING:
                            displayText = "F";
                            textColor = 0xFFD700; // Gold for flying
                            break;
                        case SWIMMING:
                            displayText = "S";
                            textColor = 0x00FFFF; // Cyan for swimming
                            break;
                        default:
                            displayText = "?";
                            textColor = 0xFFFFFF;
                            break;
                    }

                    m_93208_(poseStack, Minecraft.m_91087_().f_91062_, displayText, this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, textColor);
                }
            }

            // Any mouse button advances to the next MovementType by ordinal, wrapping from the
            // last to the first. There is no backward step.
            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (isEntityDropdownOpen || isSoundDropdownOpen || isAttackGoalDropdownOpen || isPickablePreviewOpen) return false;

                // Don't handle clicks when disabled (position sync mode)
                if (currentUsePositionSync) return false;

                // Handle click
                if (this.f_93623_ && this.f_93624_ && m_93680_(mouseX, mouseY)) {
                    // Cycle through forged familiar movement types
                    MovementType[] types = MovementType.values();
                    int currentIndex = currentMovementType.ordinal();
                    // There are three movement types, so ordinal 2 wraps to (2 + 1) % 3 = 0.
                    currentMovementType = types[(currentIndex + 1) % types.length];

                    // Click sound
                    m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };
        m_142416_(button);
        return button;
    }


    /**
     * Left click toggles whether the familiar has an inventory. Right click opens the slot
     * preview, but only while the inventory is on.
     */
    private Button createInventoryButton(int x, int y, int size) {
        return this.m_142416_(new Button(x, y, size, size, new TextComponent("Inventory"), button -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                boolean isDisabled = ForgedFamiliarCreationScreen.this.currentUsePositionSync;
                boolean isHovered = this.m_198029_() && !ForgedFamiliarCreationScreen.this.isEntityDropdownOpen && !ForgedFamiliarCreationScreen.this.isSoundDropdownOpen && !ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen && !ForgedFamiliarCreationScreen.this.isInventoryPreviewOpen && !isDisabled;

                String textureName;
                if (isDisabled) {
                    textureName = "xp_button_off.png";
                } else if (ForgedFamiliarCreationScreen.this.currentHasInventory) {
                    textureName = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                } else {
                    textureName = isHovered ? "xp_button_off_hovered.png" : "xp_button_off.png";
                }
                ResourceLocation resourceLocation = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + textureName);

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, resourceLocation);

                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                if (!isDisabled) {
                    String symbol = "I";
                    m_93208_(poseStack, Minecraft.m_91087_().f_91062_, symbol,
                        this.f_93620_ + this.f_93618_ / 2,
                        this.f_93621_ + (this.f_93619_ - 8) / 2,
                        0xFFFFFF);
                }
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Only a left click, or a right click while the inventory is enabled, consumes the
                // press. Every other case returns false so the press can go on to later widgets.
                if (!ForgedFamiliarCreationScreen.this.isEntityDropdownOpen && !ForgedFamiliarCreationScreen.this.isSoundDropdownOpen && !ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen && !ForgedFamiliarCreationScreen.this.isPickablePreviewOpen && !ForgedFamiliarCreationScreen.this.currentUsePositionSync) {
                    if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                        if (button == 0) {
                            ForgedFamiliarCreationScreen.this.currentHasInventory = !ForgedFamiliarCreationScreen.this.currentHasInventory;
                            this.m_7435_(Minecraft.m_91087_().m_91106_());
                            return true;
                        } else if (button == 1 && ForgedFamiliarCreationScreen.this.currentHasInventory) {
                            // While the panel is open, a press on this button lies outside the
                            // inventory rectangle, so the screen's own click handler closes the
                            // panel before this handler runs.
                            ForgedFamiliarCreationScreen.this.openInventoryPreviewPanel();

                            SoundManager soundManager = Minecraft.m_91087_().m_91106_();
                            soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));

                            return true;
                        }
                    }
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Cycles the aggression level. The button is greyed and refuses clicks when sync mode is on or
     * combat reads as off, and an unset combat value (-1) counts as on here.
     */
    private Button createAggressionButton(int x, int y, int size) {
        return this.m_142416_(new Button(x, y, size, size, new TextComponent(this.currentAggressionLevel.getDisplayName()), button -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                boolean combatEnabled = (ForgedFamiliarCreationScreen.this.currentCombat == -1 ? 1.0 : ForgedFamiliarCreationScreen.this.currentCombat) >= 0.5;
                boolean isDisabled = ForgedFamiliarCreationScreen.this.currentUsePositionSync || !combatEnabled;
                boolean isHovered = this.m_198029_() && !ForgedFamiliarCreationScreen.this.isEntityDropdownOpen && !ForgedFamiliarCreationScreen.this.isSoundDropdownOpen && !ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen && !isDisabled;

                String textureName = isDisabled ? "xp_button_off.png" : (isHovered ? "xp_button_hovered.png" : "xp_button.png");
                ResourceLocation resourceLocation = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + textureName);

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, resourceLocation);

                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                if (!isDisabled) {
                    String symbol = "O";
                    // The switch covers all four levels, so the letter always gets one of these
                    // colours.
                    int color = switch (ForgedFamiliarCreationScreen.this.currentAggressionLevel) {
                        case PASSIVE -> 0x00FF00;
                        case SELF_DEFENSE -> 0xFFFF00;
                        case GUARDING -> 0xFF8C00;
                        case AGGRESSIVE -> 0xFF0000;
                    };

                    m_93208_(poseStack, Minecraft.m_91087_().f_91062_, symbol,
                        this.f_93620_ + this.f_93618_ / 2,
                        this.f_93621_ + (this.f_93619_ - 8) / 2,
                        color);
                }
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Also refuses clicks while the pickable panel is open. When the custom equipment
                // dropdown or rideable panel is open, the screen's click handler has already taken
                // the press.
                if (ForgedFamiliarCreationScreen.this.isEntityDropdownOpen || ForgedFamiliarCreationScreen.this.isSoundDropdownOpen || ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen || ForgedFamiliarCreationScreen.this.isPickablePreviewOpen || ForgedFamiliarCreationScreen.this.currentUsePositionSync) return false;
                boolean combatEnabled = (ForgedFamiliarCreationScreen.this.currentCombat == -1 ? 1.0 : ForgedFamiliarCreationScreen.this.currentCombat) >= 0.5;
                if (!combatEnabled) return false;

                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    // Cycle to the next aggression level
                    ForgedFamiliarCreationScreen.this.currentAggressionLevel = switch (ForgedFamiliarCreationScreen.this.currentAggressionLevel) {
                        case PASSIVE -> AggressionLevel.SELF_DEFENSE;
                        case SELF_DEFENSE -> AggressionLevel.GUARDING;
                        case GUARDING -> AggressionLevel.AGGRESSIVE;
                        case AGGRESSIVE -> AggressionLevel.PASSIVE;
                    };
                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Left click cycles melee (empty), FORCED_RANGED and GOAL_SEARCH. Right click opens the goal
     * list only when the value is neither empty nor FORCED_RANGED, which covers GOAL_SEARCH and a
     * chosen goal class name.
     */
    private Button createAttackGoalButton(int x, int y, int size) {
        return this.m_142416_(new Button(x, y, size, size, new TextComponent("Atk"), button -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                boolean combatEnabled = (ForgedFamiliarCreationScreen.this.currentCombat == -1 ? 1.0 : ForgedFamiliarCreationScreen.this.currentCombat) >= 0.5;
                boolean isDisabled = ForgedFamiliarCreationScreen.this.currentUsePositionSync || !combatEnabled;
                boolean isHovered = this.m_198029_() && !ForgedFamiliarCreationScreen.this.isEntityDropdownOpen && !ForgedFamiliarCreationScreen.this.isSoundDropdownOpen && !ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen && !isDisabled;

                String textureName;
                if (isDisabled) {
                    textureName = "xp_button_off.png";
                } else {
                    // Empty and FORCED_RANGED use the plain xp texture with an M or R letter.
                    // GOAL_SEARCH and any chosen goal class use the attack goal texture with no
                    // letter.
                    if (ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.isEmpty()) {
                        textureName = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                    } else if (ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.equals("FORCED_RANGED")) {
                        textureName = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                    } else {
                        textureName = isHovered ? "attack_goal_button_hovered.png" : "attack_goal_button.png";
                    }
                }
                ResourceLocation resourceLocation = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + textureName);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, resourceLocation);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                if (!isDisabled && (ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.isEmpty() || ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.equals("FORCED_RANGED"))) {
                    String symbol;
                    int color;
                    if (ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.isEmpty()) {
                        symbol = "M";
                        color = 0xFF8C00;
                    } else {
                        symbol = "R";
                        color = 0x00FFFF;
                    }
                    m_93208_(poseStack, Minecraft.m_91087_().f_91062_, symbol,
                        this.f_93620_ + this.f_93618_ / 2,
                        this.f_93621_ + (this.f_93619_ - 8) / 2,
                        color);
                }
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (ForgedFamiliarCreationScreen.this.isEntityDropdownOpen || ForgedFamiliarCreationScreen.this.isSoundDropdownOpen || ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen || ForgedFamiliarCreationScreen.this.isPickablePreviewOpen || ForgedFamiliarCreationScreen.this.currentUsePositionSync) return false;
                boolean combatEnabled = (ForgedFamiliarCreationScreen.this.currentCombat == -1 ? 1.0 : ForgedFamiliarCreationScreen.this.currentCombat) >= 0.5;
                if (!combatEnabled) return false;

                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    if (button == 0) {
                        // Cycle: melee -> forced ranged -> goal search -> melee
                        if (ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.isEmpty()) {
                            ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal = "FORCED_RANGED";
                        } else if (ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.equals("FORCED_RANGED")) {
                            // A goal chosen from the dropdown is neither empty nor FORCED_RANGED,
                            // so the next left click goes to the else and resets to melee, not to
                            // GOAL_SEARCH.
                            ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal = "GOAL_SEARCH";
                        } else {
                            ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal = "";
                        }
                        this.m_7435_(Minecraft.m_91087_().m_91106_());
                        return true;
                    } else if (button == 1) {
                        // A right click is consumed even when it opens nothing, so it never
                        // reaches another widget.
                        if (!ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.isEmpty() && !ForgedFamiliarCreationScreen.this.currentSelectedAttackGoal.equals("FORCED_RANGED")) {
                            // openAttackGoalDropdown toggles the open flag. The list shown is
                            // whatever scanEntityAttackGoals last gathered, which is empty until
                            // an entity or familiar has been selected.
                            ForgedFamiliarCreationScreen.this.openAttackGoalDropdown(mouseX, mouseY);
                        }
                        return true;
                    }
                }
                return false;
            }


        });
    }

    /**
     * Left click cycles the edited slot through NONE, MAINHAND, HEAD, CHEST, LEGS, FEET and back
     * to NONE. Right click opens the item list for that slot. Both are refused when sync mode is
     * on, when combat reads as off (unset counts as on) or when default equipment is on.
     */
    private Button createCustomEquipmentButton(int x, int y, int size) {
        return this.m_142416_(new Button(x, y, size, size, new TextComponent("Cst"), button -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
                boolean combatEnabled = (ForgedFamiliarCreationScreen.this.currentCombat == -1 ? 1.0 : ForgedFamiliarCreationScreen.this.currentCombat) >= 0.5;
                boolean defaultEquipmentEnabled = ForgedFamiliarCreationScreen.this.currentUseDefaultEquipment >= 0.5;
                boolean isHovered = this.m_198029_() && !ForgedFamiliarCreationScreen.this.isEntityDropdownOpen && !ForgedFamiliarCreationScreen.this.isSoundDropdownOpen &&
                                   !ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen && !ForgedFamiliarCreationScreen.this.isCustomEquipmentDropdownOpen &&
                                   !ForgedFamiliarCreationScreen.this.isPickablePreviewOpen && !defaultEquipmentEnabled;

                String textureName;
                // With an item in the current slot the plain xp texture is drawn with the item on
                // it. An empty slot shows a texture for that slot, and NONE shows the off texture.
                if (ForgedFamiliarCreationScreen.this.currentUsePositionSync || !combatEnabled || defaultEquipmentEnabled) {
                    textureName = "xp_button_off.png";
                } else {
                    ItemStack slotItem = ForgedFamiliarCreationScreen.this.customEquipmentItems.get(ForgedFamiliarCreationScreen.this.currentCustomEquipmentSlot);
                    boolean hasItem = slotItem != null && !slotItem.m_41619_();

                    if (hasItem) {
                        textureName = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                    } else {
                        textureName = switch (ForgedFamiliarCreationScreen.this.currentCustomEquipmentSlot) {
                            case "MAINHAND" -> isHovered ? "main_hand_button_hovered.png" : "main_hand_button.png";
                            case "HEAD" -> isHovered ? "helmet_button_hovered.png" : "helmet_button.png";
                            case "CHEST" -> isHovered ? "chestplate_button_hovered.png" : "chestplate_button.png";
                            case "LEGS" -> isHovered ? "leggings_button_hovered.png" : "leggings_button.png";
                            case "FEET" -> isHovered ? "boots_button_hovered.png" : "boots_button.png";
                            default -> isHovered ? "xp_button_off_hovered.png" : "xp_button_off.png";
                        };
                    }
                }

                ResourceLocation resourceLocation = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + textureName);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, resourceLocation);

                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, size, size, size, size);

                // NONE shows an X whenever combat is on, even if sync mode or default equipment
                // has greyed the button. Otherwise the item is drawn only when the button is
                // usable.
                if (ForgedFamiliarCreationScreen.this.currentCustomEquipmentSlot.equals("NONE") && combatEnabled) {
                    String emptyText = "X";
                    int textWidth = ForgedFamiliarCreationScreen.this.f_96547_.m_92895_(emptyText);
                    ForgedFamiliarCreationScreen.this.f_96547_.m_92883_(poseStack, emptyText,
                                                this.f_93620_ + (size - textWidth) / 2,
                                                this.f_93621_ + (size - 8) / 2,
                                                16777215);
                } else if (!ForgedFamiliarCreationScreen.this.currentUsePositionSync && combatEnabled && !defaultEquipmentEnabled) {
                    ItemStack slotItem = ForgedFamiliarCreationScreen.this.customEquipmentItems.get(ForgedFamiliarCreationScreen.this.currentCustomEquipmentSlot);
                    boolean hasItem = slotItem != null && !slotItem.m_41619_();

                    if (hasItem) {
                        // The stack is passed with a 2-pixel inset from the button's top-left
                        // corner.
                        ForgedFamiliarCreationScreen.this.f_96541_.m_91291_().m_115123_(slotItem,
                            this.f_93620_ + 2,
                            this.f_93621_ + 2);
                    }
                }
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                boolean combatEnabled = (ForgedFamiliarCreationScreen.this.currentCombat == -1 ? 1.0 : ForgedFamiliarCreationScreen.this.currentCombat) >= 0.5;
                boolean defaultEquipmentEnabled = ForgedFamiliarCreationScreen.this.currentUseDefaultEquipment >= 0.5;
                // The custom equipment dropdown is not in this list, because while it is open the
                // screen's click handler takes every press before any widget.
                if (!this.m_198029_() || ForgedFamiliarCreationScreen.this.isEntityDropdownOpen || ForgedFamiliarCreationScreen.this.isSoundDropdownOpen || ForgedFamiliarCreationScreen.this.isAttackGoalDropdownOpen || ForgedFamiliarCreationScreen.this.currentUsePositionSync || !combatEnabled || defaultEquipmentEnabled) return false;

                if (button == 0) {
                    // Cycle through the equipment slots
                    ForgedFamiliarCreationScreen.this.currentCustomEquipmentSlot = switch (ForgedFamiliarCreationScreen.this.currentCustomEquipmentSlot) {
                        // Unknown slot strings fall back to NONE, the same as the step after FEET.
                        case "NONE" -> "MAINHAND";
                        case "MAINHAND" -> "HEAD";
                        case "HEAD" -> "CHEST";
                        case "CHEST" -> "LEGS";
                        case "LEGS" -> "FEET";
                        case "FEET" -> "NONE";
                        default -> "NONE";
                    };

                    SoundManager soundManager = Minecraft.m_91087_().m_91106_();
                    soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                    return true;
                } else if (button == 1) {
                    // openCustomEquipmentDropdown toggles the list and, on opening, rebuilds it
                    // for the current slot. For NONE the list comes out empty.
                    ForgedFamiliarCreationScreen.this.openCustomEquipmentDropdown(mouseX, mouseY);
                    return true;
                }
                return false;
            }


        });
    }


    /**
     * Pickable is offered only when the entity's height times currentScale is at most 0.5: a
     * 0.9-tall entity qualifies at scale 0.5 (0.45) but not at 0.6 (0.54). Left click toggles
     * pickable and records the choice as manual; right click, while pickable is on, opens the
     * shoulder preview.
     */
    private Button createPickableButton(int x, int y, int size) {
        Button button = new Button(
                x, y,
                size, size,
                new TextComponent("Pick"),
                btn -> { /* no-op; custom rendering and click handling below */ }
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean canBePickable = false;

                // Falls back to the selected familiar's stored entity type when no type was picked
                // from the dropdown. The same lookup appears in the click handler, the sound
                // button, adjustScale and both size tooltips.
                EntityType<?> entityType = selectedEntityType;
                if (entityType == null && selectedForgedFamiliar != null) {
                    ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
                    if (meta != null) {
                        entityType = ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
                    }
                }
                if (entityType != null) {
                    float entityHeight = entityType.m_20680_().f_20378_;
                    // With no entity type at all, canBePickable stays false and the button draws
                    // the off texture.
                    canBePickable = (entityHeight * currentScale) <= 0.5F;
                }

                boolean isHovered = this.m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !isCustomEquipmentDropdownOpen && !isPickablePreviewOpen;
                String texturePath;

                if (currentUsePositionSync || !canBePickable) {
                    texturePath = "xp_button_off.png";
                } else {
                    if (currentIsPickable) {
                        texturePath = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                    } else {
                        texturePath = isHovered ? "xp_button_off_hovered.png" : "xp_button_off.png";
                    }
                }
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + texturePath);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, size, size, size, size);
                // The P is drawn even when the entity is too large, so the letter does not show
                // whether pickable is allowed; only sync mode hides it.
                if (!currentUsePositionSync) {
                    int textWidth = f_96547_.m_92895_("P");
                    f_96547_.m_92883_(poseStack, "P", f_93620_ + (size - textWidth) / 2, f_93621_ + (size - 8) / 2, 0xFFFFFF);
                }
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Accepts the press only when the render marked the button as hovered and none of
                // the four dropdowns is open. The size test is repeated here, so pickable cannot
                // be switched for an entity scaled past 0.5.
                if (this.m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !isCustomEquipmentDropdownOpen) {
                    boolean canBePickable = false;

                    EntityType<?> entityType = selectedEntityType;
                    if (entityType == null && selectedForgedFamiliar != null) {
                        ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
                        if (meta != null) {
                            entityType = ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
                        }
                    }
                    if (entityType != null) {
                        float entityHeight = entityType.m_20680_().f_20378_;
                        canBePickable = (entityHeight * currentScale) <= 0.5F;
                    }
                    if (!canBePickable) return false;

                    if (button == 0) {
                        currentIsPickable = !currentIsPickable;
                        // Recording the manual choice stops adjustScale from switching pickable
                        // back on by itself later.
                        pickableManuallySet = true;
                        SoundManager soundManager = Minecraft.m_91087_().m_91106_();
                        soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0f));
                        return true;
                    } else if (button == 1) {
                        if (currentIsPickable) {
                            // Called only while pickable is on. A later press outside the preview
                            // window, this button included, closes the panel through the screen's
                            // click handler.
                            openPickablePreviewPanel();
                            SoundManager soundManager = Minecraft.m_91087_().m_91106_();
                            soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0f));
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        this.m_142416_(button);
        return button;
    }

    /**
     * Toggles the shoulder preview. Closing removes the three offset buttons; opening builds X, Y
     * and Z buttons in a row 70 pixels below centre, each moving its offset by 0.05 per click
     * (left adds, right subtracts), and switches render to drawing the player.
     */
    private void openPickablePreviewPanel() {
        isPickablePreviewOpen = !isPickablePreviewOpen;
        if (!isPickablePreviewOpen) {
            closePickablePreviewPanel();
            return;
        }
        int centralX = f_96543_ / 2;
        int centralY = f_96544_ / 2 + 70;
        int buttonSize = 20;
        int spacing = 20;
        // Unlike the rideable panel's buttons, Shift does not enlarge this step.
        float step = 0.05f;
        // With buttonSize 20 and spacing 20, X starts 30 pixels left of centre, Y is centred at
        // -10 and Z starts 10 pixels right, so the three buttons touch.
        pickableXButton = new Button(centralX - spacing - buttonSize / 2, centralY, buttonSize, buttonSize, new TextComponent("X"), btn -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_();
                String texturePath = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + texturePath);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
                int textWidth = f_96547_.m_92895_("X");
                f_96547_.m_92883_(poseStack, "X", f_93620_ + (f_93618_ - textWidth) / 2, f_93621_ + (f_93619_ - 8) / 2, 0xFF0000);
            }
            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Any button other than 0 or 1 still consumes the click and plays the sound
                // without changing the offset.
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    if (button == 0) {
                        currentPickableOffsetX += step;
                    } else if (button == 1) {
                        currentPickableOffsetX -= step;
                    }
                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };
        pickableYButton = new Button(centralX - buttonSize / 2, centralY, buttonSize, buttonSize, new TextComponent("Y"), btn -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_();
                String texturePath = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + texturePath);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
                int textWidth = f_96547_.m_92895_("Y");
                f_96547_.m_92883_(poseStack, "Y", f_93620_ + (f_93618_ - textWidth) / 2, f_93621_ + (f_93619_ - 8) / 2, 0x5555FF);
            }
            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    if (button == 0) {
                        currentPickableOffsetY += step;
                    } else if (button == 1) {
                        currentPickableOffsetY -= step;
                    }
                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };
        pickableZButton = new Button(centralX + spacing - buttonSize / 2, centralY, buttonSize, buttonSize, new TextComponent("Z"), btn -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_();
                String texturePath = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + texturePath);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
                int textWidth = f_96547_.m_92895_("Z");
                f_96547_.m_92883_(poseStack, "Z", f_93620_ + (f_93618_ - textWidth) / 2, f_93621_ + (f_93619_ - 8) / 2, 0x00FF00);
            }
            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    if (button == 0) {
                        currentPickableOffsetZ += step;
                    } else if (button == 1) {
                        currentPickableOffsetZ -= step;
                    }
                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };
        this.m_142416_(pickableXButton);
        this.m_142416_(pickableYButton);
        this.m_142416_(pickableZButton);
        // Render draws the player with the familiar on its shoulder while this flag is set and a
        // familiar is selected.
        showingPlayerPreview = true;
    }

    /**
     * Can be called when the panel is already closed, because each button is removed only if
     * non-null. It also ends the player preview, so selection changes and deletion call it every
     * time.
     */
    private void closePickablePreviewPanel() {
        if (pickableXButton != null) {
            this.m_169411_(pickableXButton);
            pickableXButton = null;
        }
        if (pickableYButton != null) {
            this.m_169411_(pickableYButton);
            pickableYButton = null;
        }
        if (pickableZButton != null) {
            this.m_169411_(pickableZButton);
            pickableZButton = null;
        }
        isPickablePreviewOpen = false;
        showingPlayerPreview = false;
    }

    /**
     * Toggles the riding preview. Opening builds X, Y and Z offset buttons like the pickable
     * panel, but with a Shift step of 1.0 instead of 0.05. Each click also passes the offsets to
     * updatePreviewMetadata, so the registry entry that render looks up by the selected id carries
     * them at once.
     */
    private void openRideablePreviewPanel() {
        // Toggle behavior: If already open, close it
        if (isRideablePreviewOpen) {
            closeRideablePreviewPanel();
            return;
        }

        isRideablePreviewOpen = true;

        // Calculate positions for the control buttons
        int centralX = f_96543_ / 2;
        int centralY = f_96544_ / 2 + 70;
        int buttonSize = 20;
        int spacing = 20;
        // The base step is 0.05, so five clicks move an offset by 0.25; one Shift click moves it
        // by a whole 1.0.
        float step = 0.05f;

        // X Offset Button
        rideableXButton = new Button(centralX - spacing - buttonSize / 2, centralY, buttonSize, buttonSize,
                new TextComponent("X"), btn -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // Use the standard texture
                boolean isHovered = this.m_198029_();
                String texturePath = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + texturePath);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);

                // Draw text on top of button with no scaling
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 200); // Higher Z-index for text

                int textWidth = f_96547_.m_92895_("X");
                f_96547_.m_92883_(poseStack, "X", f_93620_ + (f_93618_ - textWidth) / 2,
                        f_93621_ + (f_93619_ - 8) / 2, 0xFF0000);

                poseStack.m_85849_();
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    // Shift held uses a larger step
                    float adjustStep = Screen.m_96638_() ? 1.0f : step;

                    if (button == 0) {
                        currentRideableOffsetX += adjustStep;
                    } else if (button == 1) {
                        currentRideableOffsetX -= adjustStep;
                    }

                    // Update the preview with new values
                    updatePreviewMetadata();

                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };

        // Y Offset Button
        rideableYButton = new Button(centralX - buttonSize / 2, centralY, buttonSize, buttonSize,
                new TextComponent("Y"), btn -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_();
                String texturePath = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + texturePath);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);

                // Draw text on top of button with no scaling
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 200); // Higher Z-index for text

                int textWidth = f_96547_.m_92895_("Y");
                f_96547_.m_92883_(poseStack, "Y", f_93620_ + (f_93618_ - textWidth) / 2,
                        f_93621_ + (f_93619_ - 8) / 2, 0x5555FF);

                poseStack.m_85849_();
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    float oldValue = currentRideableOffsetY;

                    // Shift held uses a larger step
                    float adjustStep = Screen.m_96638_() ? 1.0f : step;

                    if (button == 0) {
                        currentRideableOffsetY += adjustStep;
                    } else if (button == 1) {
                        currentRideableOffsetY -= adjustStep;
                    }

                    // Update the preview with new values
                    updatePreviewMetadata();

                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };

        // Z Offset Button
        rideableZButton = new Button(centralX + spacing - buttonSize / 2, centralY, buttonSize, buttonSize,
                new TextComponent("Z"), btn -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_();
                String texturePath = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + texturePath);
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);

                // Draw text on top of button with no scaling
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 200); // Higher Z-index for text

                int textWidth = f_96547_.m_92895_("Z");
                f_96547_.m_92883_(poseStack, "Z", f_93620_ + (f_93618_ - textWidth) / 2,
                        f_93621_ + (f_93619_ - 8) / 2, 0x00FF00);

                poseStack.m_85849_();
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    // Shift held uses a larger step
                    float adjustStep = Screen.m_96638_() ? 1.0f : step;

                    if (button == 0) {
                        currentRideableOffsetZ += adjustStep;
                    } else if (button == 1) {
                        currentRideableOffsetZ -= adjustStep;
                    }

                    // Update the preview with new values
                    updatePreviewMetadata();

                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };

        // Add all buttons to the screen
        this.m_142416_(rideableXButton);
        this.m_142416_(rideableYButton);
        this.m_142416_(rideableZButton);
    }

    /**
     * Removes the offset buttons and also resets zoom to 1 and the drag shift to 0, so the next
     * opening starts centred. The offsets themselves are kept.
     */
    private void closeRideablePreviewPanel() {
        // Remove all rideable preview control buttons
        if (rideableXButton != null) {
            this.m_169411_(rideableXButton);
            rideableXButton = null;
        }

        if (rideableYButton != null) {
            this.m_169411_(rideableYButton);
            rideableYButton = null;
        }

        if (rideableZButton != null) {
            this.m_169411_(rideableZButton);
            rideableZButton = null;
        }

        isRideablePreviewOpen = false;
        rideablePreviewZoom = 1.0f;
        rideablePreviewDragX = 0;
        rideablePreviewDragY = 0;
    }
    
    /**
     * Toggles the inventory preview. Opening adds + and - buttons 70 pixels below centre that
     * change currentInventorySlots by one per left click, within 0-27; render draws the slot grid
     * from that count while the flag is set.
     */
    private void openInventoryPreviewPanel() {
        if (isInventoryPreviewOpen) {
            closeInventoryPreviewPanel();
            return;
        }
        
        isInventoryPreviewOpen = true;
        
        // Create + and - buttons
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2 + 70;
        int buttonSize = 20;
        int spacing = 20;
        
        // + button (left of center)
        inventoryAddSlotButton = new Button(
            centerX - spacing - buttonSize / 2,
            centerY,
            buttonSize,
            buttonSize,
            new TextComponent("+"),
            b -> {}
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_();
                String tex = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
                
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                
                // Draw the button background
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0f, 0.0f, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                
                // Draw the text on top
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 200);
                
                int textWidth = ForgedFamiliarCreationScreen.this.f_96547_.m_92895_("+");
                ForgedFamiliarCreationScreen.this.f_96547_.m_92883_(poseStack, "+", this.f_93620_ + (this.f_93618_ - textWidth) / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, 0x00FF00);
                poseStack.m_85849_();
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    // Left Click (0): Increase Slots (Max 27)
                    // Right Click (1): Do Nothing
                    if (button == 0) {
                        // 27 is three rows of nine, the most that calculateInventoryMaxColumns and
                        // the three-row render loop can lay out.
                        if (currentInventorySlots < 27) {
                            currentInventorySlots++;
                        }
                    }
                    
                    // Play click sound
                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    // Right clicks are consumed with a sound but change nothing.
                    return true;
                }
                return false;
            }
        };
        
        // - button (right of center)
        inventoryRemoveSlotButton = new Button(
            centerX + spacing - buttonSize / 2,
            centerY,
            buttonSize,
            buttonSize,
            new TextComponent("-"),
            b -> {}
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_();
                String tex = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0f, 0.0f, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                // Draw the text on top
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 200);
                
                int textWidth = ForgedFamiliarCreationScreen.this.f_96547_.m_92895_("-");
                ForgedFamiliarCreationScreen.this.f_96547_.m_92883_(poseStack, "-", this.f_93620_ + (this.f_93618_ - textWidth) / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, 0xFF0000);
                poseStack.m_85849_();
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93623_ && this.f_93624_ && this.m_93680_(mouseX, mouseY)) {
                    // Left Click (0): Decrease Slots (Min 0 - No Inventory)
                    // Right Click (1): Do Nothing
                    if (button == 0) {
                        // Zero is allowed. Render then computes zero columns and draws no slots.
                        if (currentInventorySlots > 0) {
                            currentInventorySlots--;
                        }
                    }

                    // Play click sound
                    this.m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }
        };
        
        this.m_142416_(inventoryAddSlotButton);
        this.m_142416_(inventoryRemoveSlotButton);
    }
    
    /**
     * Removes the two slot buttons if present and clears the flag. The slot count is kept.
     */
    private void closeInventoryPreviewPanel() {
        if (inventoryAddSlotButton != null) {
            this.m_169411_(inventoryAddSlotButton);
            inventoryAddSlotButton = null;
        }
        if (inventoryRemoveSlotButton != null) {
            this.m_169411_(inventoryRemoveSlotButton);
            inventoryRemoveSlotButton = null;
        }
        isInventoryPreviewOpen = false;
    }

    /**
     * Returns the fewest columns, from 3 upward, that fit slotCount into at most three rows;
     * counts of 1 to 3 use a single row of that many. Examples: 4 gives 3 columns in 2 rows, 10
     * gives 4 (ceil(10/4) = 3 rows), 13 gives 5 and 27 gives 9. For any count up to 27 the loop
     * returns by 9, so the fallback is reached only above that.
     */
    private int calculateInventoryMaxColumns(int slotCount) {
        if (slotCount == 0) return 0;
        if (slotCount <= 3) return slotCount;
        // Try 3, 4, 5... up to 9. Pick the first column count that fits within 3 rows.
        for (int cols = 3; cols <= 9; cols++) {
            int rows = (int) Math.ceil((double) slotCount / cols);
            if (rows <= 3) return cols;
        }
        return 9; // Fallback
    }

    /**
     * The pickable button's counterpart with the opposite size rule: riding is offered only when
     * height times currentScale is at least 2.2, so a 1.4-tall entity needs scale 1.6 (2.24), and
     * 1.55 (2.17) is not enough. Left click toggles and records the choice as manual; right click,
     * while rideable is on, opens the riding preview.
     */
    private Button createRideableButton(int x, int y, int size) {
        Button btnProp = new Button(x, y, size, size, new TextComponent("Ride"), b -> {}) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean rideableAllowed = false;
                EntityType<?> entityType = selectedEntityType;
                
                if (entityType == null && selectedForgedFamiliar != null) {
                    ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
                    if (meta != null) {
                        entityType = ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
                    }
                }
                
                // Riding is only allowed when the scaled entity is tall enough
                if (entityType != null) {
                     float entityHeight = entityType.m_20680_().f_20378_;
                     rideableAllowed = (entityHeight * currentScale) >= 2.2f;
                }

                // Hover is also suppressed while the rideable preview itself is open.
                boolean isHovered = this.m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !isCustomEquipmentDropdownOpen && !isPickablePreviewOpen && !isRideablePreviewOpen;
                
                String tex;
                if (currentUsePositionSync || !rideableAllowed) {
                     // Disabled state (Sync Position ON, or Too Small)
                     tex = "xp_button_off.png";
                } else {
                    // Interactive state (Sync Position OFF, Big Enough)
                    if (currentIsRideable) {
                         tex = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                    } else {
                         tex = isHovered ? "xp_button_off_hovered.png" : "xp_button_off.png";
                    }
                }
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
                
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                this.m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0f, 0.0f, size, size, size, size);
                
                // Show "R" indicator while position sync is off
                if (!currentUsePositionSync) {
                    int textWidth = f_96547_.m_92895_("R");
                    f_96547_.m_92883_(poseStack, "R", this.f_93620_ + (size - textWidth) / 2, this.f_93621_ + (size - 8) / 2, 0xFFFFFF);
                }
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // While the rideable panel is open, the screen's click handler closes it on any
                // press outside the preview band, this button included, before this handler runs.
                if (this.m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !isCustomEquipmentDropdownOpen && !isPickablePreviewOpen) {
                    
                    boolean rideableAllowed = false;
                    EntityType<?> entityType = selectedEntityType;
                    
                    if (entityType == null && selectedForgedFamiliar != null) {
                        ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
                        if (meta != null) {
                            entityType = ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
                        }
                    }
                    
                    if (entityType != null) {
                         float entityHeight = entityType.m_20680_().f_20378_;
                         rideableAllowed = (entityHeight * currentScale) >= 2.2f;
                    }
                    
                    // If not allowed, block interaction
                    if (!rideableAllowed) {
                        return false;
                    }

                    if (button == 0) { // Left click - toggle
                        currentIsRideable = !currentIsRideable;
                        rideableManuallySet = true;

                        // Play click sound
                        SoundManager soundManager = Minecraft.m_91087_().m_91106_();
                        soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0f));
                        return true;
                    } else if (button == 1) { // Right click - open preview panel
                        if (currentIsRideable) {
                            openRideablePreviewPanel();
                            // Play click sound
                            SoundManager soundManager = Minecraft.m_91087_().m_91106_();
                            soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0f));
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        this.m_142416_(btnProp);
        return btnProp;
    }
    
    
    /**
     * Toggles the item list. Each opening resets scroll, search and focus and rebuilds the list
     * for the current slot; closing leaves the list as it was.
     */
    private void openCustomEquipmentDropdown(double mouseX, double mouseY) {
        isCustomEquipmentDropdownOpen = !isCustomEquipmentDropdownOpen;
        if (isCustomEquipmentDropdownOpen) {
            customEquipmentDropdownScrollOffset = 0; // Reset scroll
            customEquipmentSearchText = ""; // Clear search
            customEquipmentSearchBarFocused = false;
            populateCustomEquipmentItems();
        }
    }
    
    /**
     * Builds the item choices for currentCustomEquipmentSlot from every registered item: swords,
     * axes, pickaxes, shovels, hoes, bows, crossbows, tridents and shields for MAINHAND, and
     * ArmorItems whose m_40402_() equals the matching EquipmentSlot for the four armour slots. A
     * leading null stands for clearing the slot. NONE returns an empty list without that null.
     */
    private void populateCustomEquipmentItems() {
        dropdownItemList.clear();
        
        if (currentCustomEquipmentSlot.equals("NONE")) {
            return;
        }
        
        // Add "Empty / None" option at the top
        dropdownItemList.add(null);
        
        // Collect every registered item that fits the selected slot
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // Null entries and Items.f_41852_ are passed over before any test stack is built.
            if (item == null || item == Items.f_41852_) continue;
            
            // Skip items whose stack is empty
            ItemStack stack = new ItemStack(item);
            if (stack.m_41619_()) continue;

            boolean matches = switch (currentCustomEquipmentSlot) {
                case "MAINHAND" -> item instanceof SwordItem || 
                                 item instanceof AxeItem || 
                                 item instanceof PickaxeItem || 
                                 item instanceof ShovelItem || 
                                 item instanceof HoeItem || 
                                 item instanceof BowItem || 
                                 item instanceof CrossbowItem || 
                                 item instanceof TridentItem ||
                                 item instanceof ShieldItem;
                case "HEAD" -> item instanceof ArmorItem && ((ArmorItem) item).m_40402_() == EquipmentSlot.HEAD;
                case "CHEST" -> item instanceof ArmorItem && ((ArmorItem) item).m_40402_() == EquipmentSlot.CHEST;
                case "LEGS" -> item instanceof ArmorItem && ((ArmorItem) item).m_40402_() == EquipmentSlot.LEGS;
                case "FEET" -> item instanceof ArmorItem && ((ArmorItem) item).m_40402_() == EquipmentSlot.FEET;
                default -> false;
            };
            
            if (matches) {
                // Items that fit no case, including every item for an unknown slot string, are
                // left out.
                dropdownItemList.add(item);
            }
        }
        
        // Sort by registry name, keeping the empty option first
        dropdownItemList.sort(Comparator.nullsFirst(Comparator.comparing(item -> ForgeRegistries.ITEMS.getKey(item).toString())));
    }
    

    /**
     * Toggles the goal list and clears its search, focus and scroll on opening. Unlike the item
     * list it does not rescan, so it shows the goals gathered when the entity or familiar was
     * selected.
     */
    private void openAttackGoalDropdown(double mouseX, double mouseY) {
        isAttackGoalDropdownOpen = !isAttackGoalDropdownOpen;
        if (isAttackGoalDropdownOpen) {
            attackGoalDropdownScrollOffset = 0;
            attackGoalSearchText = "";
            attackGoalSearchBarFocused = false;
        }
    }
    
    /**
     * Fills availableAttackGoals with the class name of every goal in both selectors of a
     * temporary instance of the entity type. It searches the class chain for a no-argument method
     * named registerGoals or m_8099_, calls it reflectively, reads the two goal sets, then cleans
     * the instance up. The list is cleared first, so a missing type, a null f_91073_, a null
     * instance or a non-Mob leaves it empty; an exception is printed and keeps whatever was
     * already added.
     */
    private void scanEntityAttackGoals(ResourceLocation entityTypeId) {
        availableAttackGoals.clear();
        try {
            EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(entityTypeId);
            if (entityType == null) {
                return;
            }
            
            // Create a temporary instance to inspect its goals
            if (f_96541_.f_91073_ == null) {
                return;
            }
            
            Entity tempEntity = entityType.m_20615_(f_96541_.f_91073_);
            if (tempEntity == null) {
                return;
            }
            
            // Must be a Mob to have goals
            if (!(tempEntity instanceof Mob)) {
                // A non-Mob is cleaned up before returning, leaving the list empty.
                tempEntity.m_146870_();
                return;
            }
            
            Mob mob = (Mob) tempEntity;
            
            // Trigger goal registration by calling registerGoals() if it exists
            // This populates the goalSelector and targetSelector with actual goals
            Method registerGoalsMethod = null;
            Class<?> currentClass = mob.getClass();
            Class<?> foundInClass = null;
            // Walks from the concrete class up to, but not including, Object and stops at the
            // first match, so the most-derived declaration is used. getDeclaredMethods is used
            // because getMethods lists only public methods, and setAccessible below allows calling
            // a non-public one.
            while (currentClass != null && currentClass != Object.class) {
                for (Method method : currentClass.getDeclaredMethods()) {
                    // Try both obfuscated and deobfuscated names
                    if ((method.getName().equals("registerGoals") || method.getName().equals("m_8099_")) && 
                        method.getParameterCount() == 0) {
                        registerGoalsMethod = method;
                        foundInClass = currentClass;
                        break;
                    }
                }
                if (registerGoalsMethod != null) break;
                currentClass = currentClass.getSuperclass();
            }
            
            // If no such method is found, the selectors are read as they are after construction.
            if (registerGoalsMethod != null) {
                registerGoalsMethod.setAccessible(true);
                registerGoalsMethod.invoke(mob);
            }
            
            // Get all registered goal instances from the goalSelector and targetSelector
            Set<WrappedGoal> goalSelectorGoals = mob.f_21345_.m_148105_();
            Set<WrappedGoal> targetSelectorGoals = mob.f_21346_.m_148105_();
            
            // Collect all goal selector goals
            for (WrappedGoal wrappedGoal : goalSelectorGoals) {
                // Duplicates are kept, so a goal class that appears twice, or in both selectors,
                // is listed that many times.
                String className = wrappedGoal.m_26015_().getClass().getName();
                availableAttackGoals.add(className);
            }
            
            // Collect all target selector goals
            for (WrappedGoal wrappedGoal : targetSelectorGoals) {
                String className = wrappedGoal.m_26015_().getClass().getName();
                availableAttackGoals.add(className);
            }
            
            // Clean up temporary entity
            tempEntity.m_146870_();
            
        } catch (Exception e) {
            // The temporary entity is not cleaned up on this path, and the list keeps the goals
            // added before the failure.
            e.printStackTrace();
        }
    }

    
    /**
     * Shared builder for the scale, menu scale, button scale, button Y offset and Y offset
     * buttons; a click routes to the adjust method for whichever field this button is. Left adds
     * and right subtracts, and Shift takes the larger step: 0.5 instead of 0.05 for scale, 1.0
     * instead of 0.1 for menu scale, 10 instead of 1 for the integer values.
     */
    private Button createXPButton(int x, int y, String label, int size) {
        Button btn = new Button(x, y, size, size, new TextComponent(label), b -> {}) {
            private final String buttonLabel = label;
            
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // Only the entity and sound dropdowns suppress hover on these buttons.
                boolean isHovered = this.m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen;
                String tex = isHovered ? "xp_button_hovered.png" : "xp_button.png";
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
                
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                this.m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0f, 0.0f, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                
                // Draw button label
                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, buttonLabel, this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, 0xFFFFFF);
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Block button clicks if the entity dropdown is open
                if (isEntityDropdownOpen) return false;
                
                if (this.f_93623_ && this.f_93624_ && this.m_7972_(button)) {
                    boolean clicked = this.m_93680_(mouseX, mouseY);
                    if (clicked) {
                        // Check for shift key
                        boolean isShiftHeld = Screen.m_96638_();
                        
                        // A scale change also reruns the pickable and rideable auto-enable in
                        // adjustScale; the other adjust methods only clamp or add.
                        if (this == scaleButton) {
                            float delta = isShiftHeld ? 0.5f : 0.05f;
                            // Example: scale 0.7 with Shift+right becomes max(0, 0.7 - 0.5) = 0.2.
                            adjustScale(button == 0 ? delta : -delta);
                        } else if (this == menuScaleButton) {
                            float delta = isShiftHeld ? 1.0f : 0.1f;
                            adjustMenuScale(button == 0 ? delta : -delta);
                        } else if (this == buttonScaleButton) {
                            int delta = isShiftHeld ? 10 : 1;
                            adjustButtonScale(button == 0 ? delta : -delta);
                        } else if (this == buttonYOffsetButton) {
                            int delta = isShiftHeld ? 10 : 1;
                            adjustButtonYOffset(button == 0 ? delta : -delta);
                        } else if (this == yOffsetButton) {
                            int delta = isShiftHeld ? 10 : 1;
                            adjustYOffset(button == 0 ? delta : -delta);
                        }
                        
                        // Play click sound
                        this.m_7435_(Minecraft.m_91087_().m_91106_());
                        return true;
                    }
                }
                return false;
            }
            
            @Override
            protected boolean m_7972_(int button) {
                return button == 0 || button == 1;
            }
        };
        this.m_142416_(btn);
        return btn;
    }
    


	/**
	 * The sound button's f_93623_ flag is recomputed in every render: true in sync mode, and
	 * otherwise only when the entity is pickable-sized and pickable is on. Its press action,
	 * toggleSoundDropdown, runs through the base click path, which this override lets through
	 * unless the entity dropdown is open.
	 */
	private Button createSoundButton(int x, int y, String tooltip, int buttonSize) {
		Button button = new Button(x, y, buttonSize, buttonSize, TextComponent.f_131282_, b -> toggleSoundDropdown()) {
			@Override
			public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
				// Position-synced familiars can always pick a sound; dynamic ones only when they
				// can ride the shoulder, matching the tooltip "Sound when on shoulder (pickable)".
				if (currentUsePositionSync) {
					f_93623_ = true;
				} else {
					EntityType<?> entityType = selectedEntityType;
					if (entityType == null && selectedForgedFamiliar != null) {
						ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
						if (meta != null) {
							entityType = ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
						}
					}
					
					boolean pickableAllowed = false;
					if (entityType != null) {
						float entityHeight = entityType.m_20680_().f_20378_;
						pickableAllowed = (entityHeight * currentScale) <= 0.5f;
					}
					f_93623_ = (pickableAllowed && currentIsPickable);
				}
				
				boolean hovered = m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen;
				net.minecraft.resources.ResourceLocation texture;
				// The inactive texture takes priority over both the chosen-sound and no-sound
				// textures.
				if (!f_93623_) {
					texture = new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/sound_disabled.png");
				} else if (currentAmbientSoundId == null) {
					String tex = hovered ? "sound_button_off_hovered.png" : "sound_off.png";
					texture = new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
				} else {
					String tex = hovered ? "sound_button_hovered.png" : "sound_on.png";
					texture = new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
				}
				
				com.mojang.blaze3d.systems.RenderSystem.m_157427_(net.minecraft.client.renderer.GameRenderer::m_172817_);
				com.mojang.blaze3d.systems.RenderSystem.m_157456_(0, texture);
				m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
			}
			@Override
			public boolean m_6375_(double mouseX, double mouseY, int button) {
				if (isEntityDropdownOpen) {
					return false;
				}
				// Defers to the base Button, which runs the constructor's press action when it
				// accepts the click.
				return super.m_6375_(mouseX, mouseY, button);
			}
			@Override
			public void m_7435_(net.minecraft.client.sounds.SoundManager soundManager) {
				soundManager.m_120367_(net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119752_(net.minecraft.sounds.SoundEvents.f_12490_, 1.0F));
			}
		};
		m_142416_(button);
		return button;
	}

	/**
	 * Cycles the grid preset DEFAULT, MEDIUM, SMALL and back to DEFAULT, setting the scroll
	 * panel's static row count and square size (3 at 36, 4 at 26, 5 at 20), then queues a rebuild
	 * so the new sizes apply. An empty preset counts as DEFAULT; any other unknown value changes
	 * neither the preset nor the sizes, but padding and offsets are still reset and the panel is
	 * still rebuilt.
	 */
	private Button createGridSizeButton(int x, int y, int size) {
		return new Button(x, y, size, size, net.minecraft.network.chat.TextComponent.f_131282_, button -> {
			ClientMenuSettings settings = ClientMenuSettings.getInstance();
			switch (settings.currentForgedGridPreset) {
				case "DEFAULT", "" -> {
					settings.setCurrentForgedGridPreset("MEDIUM");
					ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW = 4;
					ForgedFamiliarScrollPanel.FORGED_SQUARE_SIZE = 26;
				}
				case "MEDIUM" -> {
					settings.setCurrentForgedGridPreset("SMALL");
					ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW = 5;
					ForgedFamiliarScrollPanel.FORGED_SQUARE_SIZE = 20;
				}
				case "SMALL" -> {
					settings.setCurrentForgedGridPreset("DEFAULT");
					ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW = 3;
					ForgedFamiliarScrollPanel.FORGED_SQUARE_SIZE = 36;
				}
				default -> {
				}
			}
			ForgedFamiliarScrollPanel.FORGED_SQUARE_PADDING = 4;
			ForgedFamiliarScrollPanel.GRID_CENTER_OFFSET_X = 8;
			ForgedFamiliarScrollPanel.GRID_CENTER_OFFSET_Y = 0;
			
			// The rebuild is passed to m_6937_ instead of being called directly here, the same way
			// creation and deletion queue theirs.
			net.minecraft.client.Minecraft.m_91087_().m_6937_(() -> refreshForgedFamiliarList());
			button.m_7435_(net.minecraft.client.Minecraft.m_91087_().m_91106_());
		}) {
			@Override
			public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
				net.minecraft.resources.ResourceLocation texture = m_198029_() ? new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png") : new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
				com.mojang.blaze3d.systems.RenderSystem.m_157427_(net.minecraft.client.renderer.GameRenderer::m_172817_);
				com.mojang.blaze3d.systems.RenderSystem.m_157456_(0, texture);
				m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
				// The label reads the preset string, not the static row count, so an unknown
				// preset shows 3× whatever the panel is using.
				String displayText = switch (net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings.getInstance().currentForgedGridPreset) {
					case "MEDIUM" -> "4×";
					case "SMALL" -> "5×";
					default -> "3×";
				};
				int textColor = switch (net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings.getInstance().currentForgedGridPreset) {
					case "MEDIUM" -> 0x55FFFF; // Aqua
					case "SMALL" -> 0xFF55FF; // Purple
					default -> 0xFFAA00; // Orange
				};
				m_93208_(poseStack, net.minecraft.client.Minecraft.m_91087_().f_91062_, displayText, f_93620_ + f_93618_ / 2, f_93621_ + (f_93619_ - 8) / 2, textColor);
			}
			@Override
			public void m_7435_(net.minecraft.client.sounds.SoundManager soundManager) {
				soundManager.m_120367_(net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119752_(net.minecraft.sounds.SoundEvents.f_12490_, 1.0F));
			}
		};
	}

	/**
	 * Does nothing until an entity type or familiar is selected. Opening rebuilds the list and
	 * clears the search and scroll; closing leaves them as they were.
	 */
	private void toggleSoundDropdown() {
		if (selectedEntityType == null && selectedForgedFamiliar == null) {
			return;
		}
		
		isSoundDropdownOpen = !isSoundDropdownOpen;
		
		if (isSoundDropdownOpen) {
			populateSoundDropdownList();
			soundSearchText = "";
			soundDropdownScrollOffset = 0;
		}
	}

	/**
	 * Orders the sound list for the current entity: the library's suggested ambient sound first,
	 * then other sounds the library has for that mob, then every other entity sound. The mob
	 * lookup tries namespace.path, then namespace plus the part after the first underscore, then
	 * entity.path for minecraft types. A type minecraft:zombie_villager tries
	 * minecraft.zombie_villager, then minecraft.villager, then entity.zombie_villager, stopping at
	 * the first non-empty result.
	 */
	private void populateSoundDropdownList() {
		dropdownSoundList.clear();
		
		// If selectedEntityType is null but we have a forged familiar id, resolve the entity type from metadata
		EntityType<?> entityType = selectedEntityType;
		if (entityType == null && selectedForgedFamiliar != null) {
			ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
			if (meta != null) {
				entityType = ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
			}
		}
		
		if (entityType != null) {
			ForgedSoundLibrary.SoundSuggestion suggestion = ForgedSoundLibrary.suggestSoundsFor(entityType);
			if (suggestion.ambient != null) {
				dropdownSoundList.add(suggestion.ambient);
			}
			
			net.minecraft.resources.ResourceLocation typeId = ForgeRegistries.ENTITIES.getKey(entityType);
			if (typeId != null) {
				String namespace = typeId.m_135827_();
				String mobName = typeId.m_135815_();
				String mobKey = namespace + "." + mobName;
				
				List<ForgedSoundLibrary.SoundEntry> mobSounds = ForgedSoundLibrary.getEntitySoundsFor(mobKey);
				// Only the first underscore splits the name, so a_b_c falls back to b_c, not c.
				if (mobSounds.isEmpty() && mobName.contains("_")) {
					int firstUnderscore = mobName.indexOf('_');
					String baseName = mobName.substring(firstUnderscore + 1);
					mobKey = namespace + "." + baseName;
					mobSounds = ForgedSoundLibrary.getEntitySoundsFor(mobKey);
				}
				
				if (mobSounds.isEmpty() && "minecraft".equals(namespace)) {
					mobKey = "entity." + mobName;
					mobSounds = ForgedSoundLibrary.getEntitySoundsFor(mobKey);
				}
				
				for (ForgedSoundLibrary.SoundEntry entry : mobSounds) {
					// Skips the entry whose id equals the suggested ambient sound, which is
					// already at the top.
					if (suggestion.ambient == null || !entry.id.equals(suggestion.ambient.id)) {
						dropdownSoundList.add(entry);
					}
				}
			}
		}
		
		List<ForgedSoundLibrary.SoundEntry> allSounds = ForgedSoundLibrary.getAllEntitySounds();
		for (ForgedSoundLibrary.SoundEntry entry : allSounds) {
			// Appends every library entity sound not already in the list, so the list covers the
			// whole library with the entity's own sounds first.
			if (!dropdownSoundList.contains(entry)) {
				dropdownSoundList.add(entry);
			}
		}
	}

	/**
	 * Left click moves to the next FamiliarRarity and right click to the previous one, wrapping at
	 * both ends. The face shows a letter and colour for selectedRarity, read fresh each frame.
	 */
	private void createRarityButton(int centerX, int centerY) {
		int buttonSize = 16;
		rarityButton = new Button(
			centerX - 81, centerY + 99,
			buttonSize, buttonSize,
			new net.minecraft.network.chat.TextComponent("C"),
			button -> {}
		) {
			@Override
			public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
				boolean hovered = m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen;
				String tex = hovered ? "xp_button_hovered.png" : "xp_button.png";
				net.minecraft.resources.ResourceLocation texture = new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
				com.mojang.blaze3d.systems.RenderSystem.m_157427_(net.minecraft.client.renderer.GameRenderer::m_172817_);
				com.mojang.blaze3d.systems.RenderSystem.m_157456_(0, texture);
				m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
				String rarityLetter = getRarityLetter(selectedRarity);
				int rarityColor = getRarityColor(selectedRarity);
				m_93208_(poseStack, net.minecraft.client.Minecraft.m_91087_().f_91062_, rarityLetter, f_93620_ + f_93618_ / 2, f_93621_ + (f_93619_ - 8) / 2, rarityColor);
			}
			@Override
			public boolean m_6375_(double mouseX, double mouseY, int button) {
				if (isEntityDropdownOpen) {
					return false;
				}
				if (this.f_93623_ && this.f_93624_ && this.m_7972_(button)) {
					boolean clicked = this.m_93680_(mouseX, mouseY);
					if (clicked) {
						cycleRarity(button == 0);
						this.m_7435_(Minecraft.m_91087_().m_91106_());
						return true;
					}
				}
				return false;
			}
			// This method has the same signature as the inherited one, so it overrides it without
			// the annotation and lets both buttons through.
			protected boolean m_7972_(int button) {
				return button == 0 || button == 1;
			}
		};
		m_142416_(rarityButton);
	}

	/**
	 * Switches between position sync (S, cyan) and dynamic mode (D, orange) on a left click only.
	 * Most attribute buttons read currentUsePositionSync and turn grey while it is on.
	 */
	private void createModeToggleButton(int centerX, int centerY) {
		int buttonSize = 16;
		int syncButtonX = centerX - 65;
		int syncButtonY = centerY + 99;
		
		syncModeButton = new Button(
			syncButtonX, syncButtonY,
			buttonSize, buttonSize,
			new net.minecraft.network.chat.TextComponent("S"),
			button -> {}
		) {
			@Override
			public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
				boolean hovered = m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !isPickablePreviewOpen;
				net.minecraft.resources.ResourceLocation texture = hovered ? new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png") : new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
				com.mojang.blaze3d.systems.RenderSystem.m_157427_(net.minecraft.client.renderer.GameRenderer::m_172817_);
				com.mojang.blaze3d.systems.RenderSystem.m_157456_(0, texture);
				m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
				String modeLetter = currentUsePositionSync ? "S" : "D";
				int modeColor = currentUsePositionSync ? 0x00FFFF : 0xFF6600;
				m_93208_(poseStack, net.minecraft.client.Minecraft.m_91087_().f_91062_, modeLetter, f_93620_ + f_93618_ / 2, f_93621_ + (f_93619_ - 8) / 2, modeColor);
			}
			@Override
			public boolean m_6375_(double mouseX, double mouseY, int button) {
				if (isEntityDropdownOpen) {
					return false;
				}
				if (this.f_93623_ && this.f_93624_ && this.m_7972_(button)) {
					boolean clicked = this.m_93680_(mouseX, mouseY);
					if (clicked) {
						currentUsePositionSync = !currentUsePositionSync;
						if (currentUsePositionSync) {
							// Name tags are forced off when sync mode is entered and stay off when
							// it is left.
							currentShowNameTag = false;
						}
						this.m_7435_(Minecraft.m_91087_().m_91106_());
						return true;
					}
				}
				return false;
			}
			// Left click only, unlike the rarity button.
			protected boolean m_7972_(int button) {
				return button == 0;
			}
		};
		m_142416_(syncModeButton);
	}

	/**
	 * Toggles currentShowNameTag. The render sets f_93623_ to false whenever sync mode is on and
	 * the click path checks that flag, so the toggle works only in dynamic mode; the T is cyan
	 * only when the button is enabled and the tag is on.
	 */
	private void createNameTagButton(int centerX, int centerY) {
		int buttonSize = 16;
		int nameTagButtonX = centerX + 66;
		int nameTagButtonY = centerY - 114;
		nameTagButton = new Button(
			nameTagButtonX, nameTagButtonY,
			buttonSize, buttonSize,
			new net.minecraft.network.chat.TextComponent("T"),
			button -> {}
		) {
			@Override
			public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
				f_93623_ = !currentUsePositionSync;
				boolean hovered = m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !isPickablePreviewOpen;
				net.minecraft.resources.ResourceLocation texture;
				if (!f_93623_) {
					texture = new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_off.png");
				} else if (hovered) {
					texture = new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png");
				} else {
					texture = new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
				}
				com.mojang.blaze3d.systems.RenderSystem.m_157427_(net.minecraft.client.renderer.GameRenderer::m_172817_);
				com.mojang.blaze3d.systems.RenderSystem.m_157456_(0, texture);
				m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
				int textColor = (f_93623_ && currentShowNameTag) ? 0x00FFFF : 0xFF0000;
				m_93208_(poseStack, net.minecraft.client.Minecraft.m_91087_().f_91062_, "T", f_93620_ + f_93618_ / 2, f_93621_ + (f_93619_ - 8) / 2, textColor);
			}
			@Override
			public boolean m_6375_(double mouseX, double mouseY, int button) {
				if (isEntityDropdownOpen) {
					return false;
				}
				if (this.f_93623_ && this.f_93624_ && this.m_7972_(button)) {
					boolean clicked = this.m_93680_(mouseX, mouseY);
					if (clicked) {
						currentShowNameTag = !currentShowNameTag;
						this.m_7435_(Minecraft.m_91087_().m_91106_());
						return true;
					}
				}
				return false;
			}
			protected boolean m_7972_(int button) {
				return button == 0;
			}
		};
		m_142416_(nameTagButton);
	}

    /**
     * Flips ClientMenuSettings.useGeckoLibRender and passes the opposite of the new value to the
     * shared render methods. The face shows A for true and F for false.
     */
    private void createRenderToggleButton(int centerX, int centerY) {
        int x = centerX - 97;
        int y = centerY - 114;

        renderToggleButton = new Button(x, y, 15, 15, TextComponent.f_131282_, button -> {
            ClientMenuSettings settings = ClientMenuSettings.getInstance();
            settings.setUseGeckoLibRender(!settings.useGeckoLibRender); // toggle current state
            familiarsMenuRenderMethods.updateFamiliarRenderMode(!settings.useGeckoLibRender); // set opposite
        }) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                net.minecraft.resources.ResourceLocation texture = m_198029_() ? new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png") : new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
                com.mojang.blaze3d.systems.RenderSystem.m_157427_(net.minecraft.client.renderer.GameRenderer::m_172817_);
                com.mojang.blaze3d.systems.RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, 16, 16, 16, 16);
				String letter = ClientMenuSettings.getInstance().useGeckoLibRender ? "A" : "F";
                int textColor = ClientMenuSettings.getInstance().useGeckoLibRender ? 0xFFAA00 : 0x55FF55;
                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, letter, f_93620_ + 8, f_93621_ + 4, textColor);
            }
            @Override
            public void m_7435_(net.minecraft.client.sounds.SoundManager soundManager) {
                soundManager.m_120367_(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119752_(
                        net.minecraft.sounds.SoundEvents.f_12490_, 1.0F
                    )
                );
            }
        };
        this.m_142416_(renderToggleButton);
    }


    // Button factory methods
    private void createBackButton(int centerX, int centerY) {
        int buttonSize = 16;
        int backButtonX = centerX - 286;
        int backButtonY = centerY - 122;

        Button backButton = new Button(backButtonX, backButtonY, buttonSize, buttonSize,
                new TextComponent("<<"), button -> {
            if (changesMade) {
                ModNetworking.INSTANCE.sendToServer(new SaveServerCustomizationsPacket());
            }
            if (parentScreen != null) {
                if (parentScreen instanceof FamiliarsServerSettingsMenu) {
                    ModNetworking.INSTANCE.sendToServer(new RequestFamiliarListPacket());
                }
                this.f_96541_.m_91152_(parentScreen);
            } else {
                this.m_7379_();
            }
        }) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isHovered = this.m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen;
                ResourceLocation texture = isHovered
                        ? new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png")
                        : new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, "<<",
                        this.f_93620_ + this.f_93618_ / 2,
                        this.f_93621_ + (this.f_93619_ - 8) / 2,
                        0xFFFFFF);

                // The Back tooltip is drawn by the button itself, 400 forward in Z so it lies over
                // later widgets. renderTooltips has no branch for this button.
                if (isHovered) {
                    poseStack.m_85836_();
                    poseStack.m_85837_(0, 0, 400);
                    Minecraft.m_91087_().f_91080_.m_96602_(poseStack, new TextComponent("Back"), mouseX, mouseY);
                    poseStack.m_85849_();
                }
            }

            @Override
            public void m_7435_(SoundManager soundManager) {
                soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };

        this.m_142416_(backButton);
    }

    /**
     * Two-step delete. The first click arms confirmation and records the time; a second click
     * within 3000 ms removes the familiar locally, sends DeleteForgedFamiliarPacket, clears the
     * selection, closes both preview panels, empties the form and queues a grid rebuild. A click
     * with nothing selected only plays a sound, and after the window passes render disarms the
     * button, so the next click arms it again.
     */
    private void createDeleteButton(int centerX, int centerY) {
        int buttonSize = 16;
        int deleteButtonX = centerX + 81;
        int deleteButtonY = centerY - 114;

        deleteButton = new Button(deleteButtonX, deleteButtonY, buttonSize, buttonSize,
                new TextComponent("X"), button -> {
            if (selectedForgedFamiliar == null) {
                this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12209_, 1.0F, 0.5F);
                return;
            }

            if (!showDeleteConfirmation) {
                showDeleteConfirmation = true;
                deleteConfirmationTime = System.currentTimeMillis();
                this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12490_, 1.0F, 1.0F);
            } else if (System.currentTimeMillis() - deleteConfirmationTime <= 3000L) {
                // The local registry is updated before the packet is sent, so the queued grid
                // rebuild no longer lists the familiar.
                ForgedFamiliarRegistry.removeForgedFamiliar(selectedForgedFamiliar);

                ModNetworking.INSTANCE.sendToServer(new DeleteForgedFamiliarPacket(selectedForgedFamiliar));

                this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12018_, 1.0F, 0.8F);

                unregisterPreviewEntity();
                selectedForgedFamiliar = null;
                selectedEntityType = null;
                lastAutoScaledEntity = null;

                closePickablePreviewPanel();
                closeRideablePreviewPanel();

                // Fields and preserved copies are both emptied, so a later layout does not bring
                // back the deleted name or description.
                displayNameBox.m_94144_("");
                descriptionBox.setValue("");
                preservedDisplayName = "";
                preservedDescription = "";

                showDeleteConfirmation = false;
                changesMade = true;

                // The rebuild is queued rather than run inline, following the pattern used after
                // creation.
                Minecraft.m_91087_().m_6937_(this::refreshForgedFamiliarList);
            }
        }) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // Recomputing the flag each frame keeps it in step with the selection. The tooltip
                // reads the same flag to show "No Familiar Selected".
                this.f_93623_ = selectedForgedFamiliar != null;

                boolean isHovered = this.m_198029_() && this.f_93623_ && !isEntityDropdownOpen && !isSoundDropdownOpen;
                ResourceLocation texture;

                if (!this.f_93623_) {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_off.png");
                } else if (isHovered) {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png");
                } else {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
                }

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                int textColor = 0xFFFFFF;
                // Render also expires the confirmation: once 3000 ms pass the flag is cleared
                // here, so the red X and the "Are you sure?" tooltip go away together.
                if (showDeleteConfirmation && System.currentTimeMillis() - deleteConfirmationTime <= 3000L) {
                    textColor = 0xFF0000;
                } else {
                    showDeleteConfirmation = false;
                }

                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, "X",
                        this.f_93620_ + this.f_93618_ / 2,
                        this.f_93621_ + (this.f_93619_ - 8) / 2,
                        textColor);
            }

            @Override
            public void m_7435_(SoundManager soundManager) {
                soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };

        this.m_142416_(deleteButton);
    }

    /**
     * The label is Create or Save depending on the selection at layout time;
     * updateCreateButtonText keeps it current afterwards.
     */
    private void createCreateButton(int centerX, int centerY) {
        int confirmX = centerX - 26;
        int confirmY = centerY + 98;

        String buttonText = selectedForgedFamiliar != null ? "Save" : "Create";

        createButton = new Button(confirmX, confirmY, 52, 20,
                new TextComponent(buttonText), btn -> {
            createForgedFamiliar();
        });
        this.m_142416_(createButton);
    }

    /**
     * Create or update the forged familiar with current settings
     */
    private void createForgedFamiliar() {
        // Needs either a chosen entity type or a familiar to edit. Otherwise a refusal sound plays
        // and nothing is built.
        if (selectedEntityType == null && selectedForgedFamiliar == null) {
            this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12209_, 1.0F, 0.5F);
            return;
        }

        String displayName = displayNameBox.m_94155_().trim();
        // A name that is blank after trimming, or still the "Name..." placeholder set by
        // prepareForNewFamiliarCreation, is refused.
        if (displayName.isEmpty() || displayName.equals("Name...")) {
            this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12209_, 1.0F, 0.5F);
            return;
        }

        String description = descriptionBox.getValue();
        // The "Description..." placeholder becomes an empty string rather than being refused.
        if (description.equals("Description...")) {
            description = "";
        }

        // The selected familiar, not the entity type, decides between updating and creating.
        if (selectedForgedFamiliar != null) {
            updateExistingForgedFamiliar(displayName, description);
        } else {
            createNewForgedFamiliar(displayName, description);
        }
    }

    /**
     * Create a brand new forged familiar
     */
    private void createNewForgedFamiliar(String displayName, String description) {
        // Reached only with no familiar selected, and createForgedFamiliar has already refused the
        // case where the type is also null, so selectedEntityType is set here.
        ResourceLocation entityTypeId = ForgeRegistries.ENTITIES.getKey(selectedEntityType);
        String entityName = entityTypeId.m_135815_();
        // The id becomes familiarsreimaginedapi:forged_ plus the entity path plus _ plus this
        // millisecond count, e.g. forged_pig_ followed by the current System.currentTimeMillis
        // value.
        long timestamp = System.currentTimeMillis();
        ResourceLocation familiarId = new ResourceLocation("familiarsreimaginedapi", "forged_" + entityName + "_" + timestamp);

        // The rebuild below keeps only the captured fields (size category, texture, skins, the
        // isGeckoLib flag, entity NBT and the fallback ambient sound) and fills the rest from the
        // screen. It also adds the attack goal, inventory flag and slot count, which this capture
        // call has no parameters for.
        ForgedFamiliarMetadata metadata = ForgedFamiliarClientUtil.captureFromEntityType(
            familiarId,
            selectedEntityType,
            displayName,
            selectedRarity,
            currentScale,
            currentMenuScale,
            currentButtonScale,
            currentButtonYOffset,
            currentYOffset,
            description,
            currentUsePositionSync,
            currentMovementType,
            currentUsePositionSync ? false : currentShowNameTag,
            currentHealth,
            currentSpeed,
            currentDamage,
            currentAttackSpeed,
            currentArmor,
            currentKnockback,
            currentFallDamage,
            currentInvulnerable,
            currentFireImmunity,
            currentNoGravity,
            currentCombat,
            currentAggressionLevel,
            currentUseDefaultEquipment >= 0.5,
            currentCustomEquipmentSlot.equals("NONE") ? new HashMap<>() : customEquipmentItems,
            currentIsPickable,
            currentPickableOffsetX,
            currentPickableOffsetY,
            currentPickableOffsetZ,
            currentIsRideable,
            currentRideableOffsetX,
            currentRideableOffsetY,
            currentRideableOffsetZ
        );

        // The screen's ambient sound (or the suggested one), attack goal and inventory
        metadata = new ForgedFamiliarMetadata(
            metadata.getFamiliarId(),
            metadata.getEntityTypeId(),
            metadata.getDisplayName(),
            metadata.getRarity(),
            metadata.getSizeCategory(),
            metadata.getScale(),
            metadata.getMenuScale(),
            currentButtonScale,
            currentButtonYOffset,
            metadata.getYOffset(),
            metadata.getDescription(),
            metadata.getCapturedTexture(),
            metadata.getAdditionalSkins(),
            metadata.isGeckoLib(),
            metadata.getCapturedEntityNBT(),
            metadata.isUsingPositionSync(),
            metadata.getMovementType(),
            metadata.shouldShowNameTag(),
            currentAmbientSoundId != null ? currentAmbientSoundId : metadata.getAmbientSoundId(),
            currentHealth,
            currentSpeed,
            currentDamage,
            currentAttackSpeed,
            currentArmor,
            currentKnockback,
            currentFallDamage,
            currentInvulnerable,
            currentFireImmunity,
            currentNoGravity,
            currentCombat,
            currentAggressionLevel,
            currentSelectedAttackGoal,
            currentUseDefaultEquipment >= 0.5,
            currentCustomEquipmentSlot.equals("NONE") ? new HashMap<>() : customEquipmentItems,
            currentIsPickable,
            currentPickableOffsetX,
            currentPickableOffsetY,
            currentPickableOffsetZ,
            currentIsRideable,
            currentRideableOffsetX,
            currentRideableOffsetY,
            currentRideableOffsetZ,
            currentHasInventory,
            currentInventorySlots
        );

        // Register on client
        ForgedFamiliarRegistry.registerForgedFamiliar(metadata, null);

        // Send to server
        ModNetworking.INSTANCE.sendToServer(new CreateForgedFamiliarPacket(metadata));

        // Play success sound
        this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12275_, 1.0F, 1.2F);
        // Marks the session so the back button sends the save packet.
        changesMade = true;

        // Reset UI for next creation
        selectedEntityType = null;
        // Resets the type, name, description, scale, menu scale, Y offset, rarity, sync mode,
        // sound and custom equipment. Stats, toggles and offsets are reset again by
        // initializeAttributeValues when the next type is picked, while aggression, attack goal,
        // movement type, inventory flag, button scale and button Y offset carry over. With the
        // type cleared, the next Create press is refused until a new type is picked.
        lastAutoScaledEntity = null;
        displayNameBox.m_94144_("");
        descriptionBox.setValue("");
        preservedDisplayName = "";
        preservedDescription = "";
        currentScale = 0.7F;
        currentMenuScale = 1.0F;
        currentYOffset = 0;
        selectedRarity = FamiliarRarity.COMMON;
        currentUsePositionSync = true;
        currentAmbientSoundId = null;
        customEquipmentItems.clear();
        currentCustomEquipmentSlot = "NONE";
        rarityButton.m_93666_(new TextComponent(getRarityLetter(selectedRarity)));

        // Clear preview entity and cached render entities
        unregisterPreviewEntity();
        // Clears the helper's entity cache, as every selection change also does.
        ForgedFamiliarCreationRenderHelper.clearEntityCache();

        // Refresh the list
        Minecraft.m_91087_().m_6937_(() -> refreshForgedFamiliarList());
    }

    /**
     * Update an existing forged familiar
     */
    private void updateExistingForgedFamiliar(String displayName, String description) {
        // Keeps from the stored entry only what this screen cannot edit (entity type, size
        // category, captured texture, skins, the isGeckoLib flag and NBT) and takes everything
        // else from the current fields. The ambient sound falls back to the stored one when none
        // is chosen, so an update never clears a sound. A missing entry ends the method without a
        // sound or a packet.
        ForgedFamiliarMetadata oldMetadata = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
        if (oldMetadata == null) return;

        ForgedFamiliarMetadata updatedMetadata = new ForgedFamiliarMetadata(
            selectedForgedFamiliar,
            oldMetadata.getEntityTypeId(),
            displayName,
            selectedRarity,
            oldMetadata.getSizeCategory(),
            currentScale,
            currentMenuScale,
            currentButtonScale,
            currentButtonYOffset,
            currentYOffset,
            description,
            oldMetadata.getCapturedTexture(),
            oldMetadata.getAdditionalSkins(),
            oldMetadata.isGeckoLib(),
            oldMetadata.getCapturedEntityNBT(),
            currentUsePositionSync,
            currentMovementType,
            currentUsePositionSync ? false : currentShowNameTag,
            currentAmbientSoundId != null ? currentAmbientSoundId : oldMetadata.getAmbientSoundId(),
            currentHealth,
            currentSpeed,
            currentDamage,
            currentAttackSpeed,
            currentArmor,
            currentKnockback,
            currentFallDamage,
            currentInvulnerable,
            currentFireImmunity,
            currentNoGravity,
            currentCombat,
            currentAggressionLevel,
            currentSelectedAttackGoal,
            currentUseDefaultEquipment >= 0.5,
            currentCustomEquipmentSlot.equals("NONE") ? new HashMap<>() : customEquipmentItems,
            currentIsPickable,
            currentPickableOffsetX,
            currentPickableOffsetY,
            currentPickableOffsetZ,
            currentIsRideable,
            currentRideableOffsetX,
            currentRideableOffsetY,
            currentRideableOffsetZ,
            currentHasInventory,
            currentInventorySlots
        );

        // The server is told first and the local registry after. Unlike creation, the form is kept
        // so more edits can follow.
        ModNetworking.INSTANCE.sendToServer(new UpdateForgedFamiliarPacket(updatedMetadata));

        this.f_96541_.f_91074_.m_5496_(SoundEvents.f_11871_, 1.0F, 1.0F);
        changesMade = true;

        // Update local registry
        ForgedFamiliarRegistry.registerForgedFamiliar(updatedMetadata, null);
    }

    /**
     * Update the local registry entry of the selected familiar with the current pickable offsets,
     * rideable and inventory values. Nothing is sent to the server.
     */
    private void updatePreviewMetadata() {
        // Does nothing while creating a new familiar, since only a selected one has a registry
        // entry to rewrite.
        if (selectedForgedFamiliar == null) {
            return;
        }

        ForgedFamiliarMetadata oldMetadata = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
        if (oldMetadata == null) return;

        // Preserve existing values, only update pickable offsets, rideable and inventory values
        ForgedFamiliarMetadata updatedMetadata = new ForgedFamiliarMetadata(
            selectedForgedFamiliar,
            oldMetadata.getEntityTypeId(),
            oldMetadata.getDisplayName(),
            oldMetadata.getRarity(),
            oldMetadata.getSizeCategory(),
            oldMetadata.getScale(),
            oldMetadata.getMenuScale(),
            oldMetadata.getButtonScale(),
            oldMetadata.getButtonYOffset(),
            oldMetadata.getYOffset(),
            oldMetadata.getDescription(),
            oldMetadata.getCapturedTexture(),
            oldMetadata.getAdditionalSkins(),
            oldMetadata.isGeckoLib(),
            oldMetadata.getCapturedEntityNBT(),
            oldMetadata.isUsingPositionSync(),
            oldMetadata.getMovementType(),
            oldMetadata.shouldShowNameTag(),
            oldMetadata.getAmbientSoundId(),
            oldMetadata.getHealth(),
            oldMetadata.getSpeed(),
            oldMetadata.getDamage(),
            oldMetadata.getAttackSpeed(),
            oldMetadata.getArmor(),
            oldMetadata.getKnockback(),
            oldMetadata.getFallDamage(),
            oldMetadata.getInvulnerable(),
            oldMetadata.getFireImmunity(),
            oldMetadata.getNoGravity(),
            oldMetadata.getCombat(),
            oldMetadata.getAggressionLevel(),
            oldMetadata.getSelectedAttackGoal(),
            oldMetadata.shouldUseDefaultEquipment(),
            oldMetadata.getCustomEquipment(),
            oldMetadata.isPickable(),
            currentPickableOffsetX,
            currentPickableOffsetY,
            currentPickableOffsetZ,
            currentIsRideable,
            currentRideableOffsetX,
            currentRideableOffsetY,
            currentRideableOffsetZ,
            currentHasInventory,
            currentInventorySlots
        );

        // Update local registry only
        ForgedFamiliarRegistry.registerForgedFamiliar(updatedMetadata, null);
    }

    /**
     * Public method to allow other classes to refresh the forged familiar list
     */
    public void refreshForgedFamiliarListExternal() {
        // Delegates to the private rebuild, which replaces forgedScrollPanel, so the old panel's
        // scroll position is lost.
        refreshForgedFamiliarList();
    }

    /**
     * Refresh the list of forged familiars
     */
    private void refreshForgedFamiliarList() {
        // Rebuilds the grid from scratch. The new panel starts at scroll offset 0 and builds its
        // buttons with the static sizes the preset last set; its position constants repeat those
        // in m_7856_ (138 by 200, shifted by -69 + 2 and -100 + 10).
        forgedFamiliarList.clear();

        // Only valid forged familiars from ForgedFamiliarRegistry
        Map<ResourceLocation, ForgedFamiliarMetadata> forgedFamiliars = ForgedFamiliarRegistry.getValidFamiliars();
        forgedFamiliarList.addAll(forgedFamiliars.keySet());

        forgedFamiliarList.sort(Comparator.comparing(ResourceLocation::toString));

        if (forgedScrollPanel != null) {
            this.m_169411_(forgedScrollPanel);
        }

        // Recreate the scroll panel
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        int windowCenterX = centerX - 202;
        int windowCenterY = centerY;
        forgedScrollPanel = new ForgedFamiliarScrollPanel(
                138,
                200,
                windowCenterX - 69 + 2,
                windowCenterY - 100 + 10,
                forgedFamiliarList
        );
        this.m_142416_(forgedScrollPanel);
    }
	
	/**
	 * Get default attribute values from selected entity type or forged familiar metadata
	 */
	private Map<String, Double> getDefaultAttributeValues() {
		Map<String, Double> defaults = new LinkedHashMap<>();
		
		// Try to get entity type from various sources (in priority order)
		// 0. Hovered dropdown entity type (for dropdown preview) - HIGHEST PRIORITY
		EntityType<?> entityType = hoveredDropdownEntity;
		
		// 1. Currently selected entity type from manual selection
		if (entityType == null) {
			entityType = selectedEntityType;
		}
		
		// 2. From selected forged familiar metadata
		if (entityType == null && selectedForgedFamiliar != null) {
			ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
			if (metadata != null) {
				ResourceLocation entityTypeId = metadata.getEntityTypeId();
				entityType = ForgeRegistries.ENTITIES.getValue(entityTypeId);
			}
		}
		
		// If no entity type found, return empty map
		if (entityType == null) {
			return defaults;
		}
		
		try {
			// Create temporary entity to get default attributes
			Minecraft mc = Minecraft.m_91087_();
			if (mc.f_91073_ != null) {
				Entity entity = entityType.m_20615_(mc.f_91073_);
				if (entity instanceof LivingEntity living) {
					// Get vanilla attribute defaults
					double hp = living.m_21051_(Attributes.f_22276_) != null ? 
						living.m_21051_(Attributes.f_22276_).m_22115_() : 0.0;
					defaults.put("0", hp);
					defaults.put("HP", hp);
					
					double spd = living.m_21051_(Attributes.f_22279_) != null ? 
						living.m_21051_(Attributes.f_22279_).m_22115_() : 0.0;
					defaults.put("1", spd);
					defaults.put("Spd", spd);
					
					double dmg = living.m_21051_(Attributes.f_22281_) != null ? 
						living.m_21051_(Attributes.f_22281_).m_22115_() : 0.0;
					defaults.put("2", dmg);
					defaults.put("Dmg", dmg);
					
					double as = living.m_21051_(Attributes.f_22283_) != null ? 
						living.m_21051_(Attributes.f_22283_).m_22115_() : 1.0;
					defaults.put("3", as);
					defaults.put("AS", as);
					
					double arm = living.m_21051_(Attributes.f_22284_) != null ? 
						living.m_21051_(Attributes.f_22284_).m_22115_() : 0.0;
					defaults.put("4", arm);
					defaults.put("Arm", arm);
					
					double kb = living.m_21051_(Attributes.f_22278_) != null ? 
						living.m_21051_(Attributes.f_22278_).m_22115_() : 0.0;
					defaults.put("5", kb);
					defaults.put("KB", kb);
					
					// Fall damage, invulnerability, fire immunity and no-gravity are not read from
					// the entity: they always default to 0, and combat to 1.
					defaults.put("6", 0.0); // Fall Damage
					defaults.put("FD", 0.0);
					
					defaults.put("7", 0.0); // Invulnerable (0 = false)
					defaults.put("Inv", 0.0);
					
					defaults.put("8", 0.0); // Fire Immunity (0 = false)
					defaults.put("Fire", 0.0);
					
					defaults.put("9", 0.0); // No Gravity (0 = false)
					defaults.put("Grav", 0.0);
					
					defaults.put("10", 1.0); // Combat default true
					defaults.put("Cmb", 1.0);
					
					// Eqp has no index key, so the info box loop never shows it.
					defaults.put("Eqp", 0.0); // Equipment
				}
			}
		} catch (Exception e) {
			// Silently handle exceptions - return whatever defaults we gathered
		}
		
		// Exceptions are swallowed above, so a type that throws partway returns only the entries
		// added before the throw.
		return defaults;
	}
	
	/**
	 * Render the attribute info box overlay showing default values and current overrides
	 */
	private void renderAttributeInfoBox(PoseStack poseStack, int centerX, int centerY) {
		// Box dimensions and position (top right)
		int boxX = centerX + 138;
		int boxY = centerY - 63;
		int boxWidth = 130;
		int boxHeight = 155;

		// Draw subtle background
		this.m_93172_(poseStack, boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xAA000000); // Semi-transparent black
		
		// Get default values (from entity type)
		Map<String, Double> defaults = getDefaultAttributeValues();
		
		// Draw actual values under each button with colors - match the button layout
		int buttonStartX = boxX + 4; // Aligned with left edge of buttons
		int buttonY = boxY + 4;
		
		// Row 1: HP
		int hpX = buttonStartX + 18;
		// Rows are 20 pixels apart to line up with the 20-pixel button spacing. Each value starts
		// 18 pixels right of the column edge, just past the 20-pixel button that begins one pixel
		// left of buttonStartX's base.
		int hpY = buttonY + 3;
		
		// Row 2: Spd
		int spdX = buttonStartX + 18;
		int spdY = buttonY + 23;
		
		// Row 3: Dmg
		int dmgX = buttonStartX + 18;
		int dmgY = buttonY + 43;
		
		// Row 4: AS
		int asX = buttonStartX + 18;
		int asY = buttonY + 63;
		
		// Row 5: Arm
		int armX = buttonStartX + 18;
		int armY = buttonY + 83;
		
		// Column 2 row 1: KB
		int kbX = buttonStartX + 77;
		int kbY = buttonY + 1;
		
		// Use abbreviated labels
		String[] labels = {"HP", "Spd", "Dmg", "AS", "Arm", "", "", "", "", "", ""};
		// Indices must line up across labels, currentValues and colors. From index 5 on, labels
		// are empty and the entries are either skipped or have no position.
		double[] currentValues = {currentHealth, currentSpeed, currentDamage, currentAttackSpeed, 
		                          currentArmor, currentKnockback, currentFallDamage, currentInvulnerable, 
		                          currentFireImmunity, currentNoGravity, currentCombat};
		int[] colors = {0xFF3333, 0xFFFF00, 0xFF8800, 0xFF00FF, 0x888888, 0x8800FF, 0x00FFFF, 0xFFD700, 0xFF4500, 0x87CEEB, 0xFF0000};
		
		boolean isPreviewMode = hoveredDropdownEntity != null && selectedEntityType == null && selectedForgedFamiliar == null;
		
		// Values are only shown while the dropdown is closed and the position is not synced
		if (isEntityDropdownOpen || currentUsePositionSync) {
			return;
		}
		
		// Build disabled tracking array
		boolean[] disabled = new boolean[11]; // indices 0-10
		
		// Track disabled attributes (but NOT for preview mode)
		if (!isPreviewMode) {
			disabled[0] = currentUsePositionSync; // HP
			disabled[1] = currentUsePositionSync; // Spd
			disabled[2] = currentUsePositionSync; // Dmg
			disabled[3] = currentUsePositionSync; // AS
			disabled[4] = currentUsePositionSync; // Arm
			disabled[5] = currentUsePositionSync; // KB
			disabled[6] = currentUsePositionSync; // FD
			disabled[7] = currentUsePositionSync; // Inv
			disabled[8] = currentUsePositionSync; // Fire
			disabled[9] = currentUsePositionSync; // Grav
			disabled[10] = currentUsePositionSync; // Cmb
		}
		// Preview mode (dropdown hover only): NONE are disabled
		
		for (int i = 0; i < labels.length; i++) {
			String key = String.valueOf(i);
			
			// Skip Knockback, Fall Dmg, Invulnerable, Fire Imm, No Grav
			if (i >= 5 && i <= 9) continue;
			
			// Don't show value if the corresponding button is disabled
			if (disabled[i]) continue;
			
			if (defaults.containsKey(key)) {
				double value;
				
				if (isPreviewMode) {
					// Preview mode: ALWAYS show defaults, NEVER show overrides
					value = defaults.get(key);
				} else {
					// Normal mode: Show override if it exists (currentX != -1), otherwise show default
					value = (currentValues[i] == -1) ? defaults.get(key) : currentValues[i];
				}
				
				String displayValue = formatAttributeValue(labels[i], value);
				
				// Determine position based on which button this corresponds to
				int pixelX, pixelY;
				switch (i) {
					case 0: pixelX = hpX; pixelY = hpY; break;
					case 1: pixelX = spdX; pixelY = spdY; break;
					case 2: pixelX = dmgX; pixelY = dmgY; break;
					case 3: pixelX = asX; pixelY = asY; break;
					case 4: pixelX = armX; pixelY = armY; break;
					case 5: pixelX = kbX; pixelY = kbY; break;
					// Combat (index 10) gets past the skip above but has no position here, so it
					// is not drawn.
					default: continue; // No position for other indices
				}
				
				// Apply 0.9x shrink for attribute values
				poseStack.m_85836_();
				// Scaling by 0.9 shrinks positions too, so they are divided by 0.9 first: x 160
				// becomes 177.8, which draws back at 160.
				poseStack.m_85841_(0.9f, 0.9f, 1.0f);
				float pixelXScaled = pixelX / 0.9f;
				float pixelYScaled = pixelY / 0.9f;
				
				// Draw label and value with colors (no background listing)
				this.f_96547_.m_92883_(poseStack, labels[i] + ":", pixelXScaled, pixelYScaled, colors[i] | 0xFF000000);
				// The value follows the label's measured width plus 2 pixels, measured in the
				// scaled space.
				this.f_96547_.m_92883_(poseStack, displayValue, pixelXScaled + this.f_96547_.m_92895_(labels[i] + ":") + 2, pixelYScaled, 0xFFFFFF);
				poseStack.m_85849_();
			}
		}
	}
	
	/**
	 * Render a box around the attribute buttons area
	 */
	private void renderAttributeButtonsBox(PoseStack poseStack, int centerX, int centerY) {
		// Box dimensions and position
		int boxX = centerX + 138;
		int boxY = centerY - 10;
		int boxWidth = 129;
		int boxHeight = 49;
		
		// Draw subtle background
		this.m_93172_(poseStack, boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xAA000000);
	}
	
	/**
	 * Format attribute value based on type
	 */
	private String formatAttributeValue(String label, double value) {
		if (label.equals("HP")) {
			return String.format("%.0f", value);
		}
		if (label.equals("Spd")) {
			return String.format("%.2f", value);
		}
		if (label.equals("Dmg")) {
			return String.format("%.1f", value);
		}
		if (label.equals("AS")) {
			return String.format("%.2f", value);
		}
		if (label.equals("Arm")) {
			return String.format("%.1f", value);
		}
		if (label.equals("KB")) {
			return value >= 0.5 ? "1" : "0";
		}
		if (label.equals("FD")) {
			return value >= 0.5 ? "1" : "0";
		}
		if (label.equals("Inv")) {
			return value >= 0.5 ? "1" : "0";
		}
		if (label.equals("Fire")) {
			return value >= 0.5 ? "1" : "0";
		}
		if (label.equals("Grav")) {
			return value >= 0.5 ? "1" : "0";
		}
		if (label.equals("Cmb")) {
			return value >= 0.5 ? "1" : "0";
		}
		if (label.equals("Eqp")) {
			return value >= 0.5 ? "1" : "0";
		}
		return String.format("%.1f", value);
	}
	
	/**
	 * Adjust scale by given delta
	 */
	private void adjustScale(float delta) {
		// Clamps scale at 0 from below with no upper limit.
		currentScale = Math.max(0.0f, currentScale + delta);
		
		// Check if we should auto-enable pickable/rideable based on entity size
		EntityType<?> entityType = selectedEntityType;
		if (entityType == null && selectedForgedFamiliar != null) {
			ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
			if (meta != null) {
				entityType = ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
			}
		}
		
		// Reapplies the size rules after every scale change: scaled height at most 0.5 turns
		// pickable on and at least 2.2 turns rideable on, each unless the user has toggled it by
		// hand. Neither is ever switched off here. A 1.95-tall type at scale 1.1 gives 2.145,
		// still below 2.2; one Shift step to 1.6 gives 3.12 and turns rideable on.
		if (entityType != null) {
			EntityDimensions dims = entityType.m_20680_();
			float baseSize = dims.f_20378_;
			float scaledSize = baseSize * currentScale;
			
			// Auto-enable pickable if scaled height is at most 0.5 and not manually set
			boolean shouldBePickable = scaledSize <= 0.5f;
			if (shouldBePickable && !currentIsPickable && !pickableManuallySet) {
				currentIsPickable = true;
			}
			
			// Auto-enable rideable if scaled height is at least 2.2 and not manually set
			boolean shouldBeRideable = scaledSize >= 2.2f;
			if (shouldBeRideable && !currentIsRideable && !rideableManuallySet) {
				currentIsRideable = true;
			}
		}
	}
	
	/**
	 * Adjust menu scale by given delta
	 */
	private void adjustMenuScale(float delta) {
		// No upper limit. Zero is allowed, which gives the preview a size of (int)(0 * 12) = 0.
		currentMenuScale = Math.max(0.0f, currentMenuScale + delta);
	}
	
	/**
	 * Adjust button scale by given delta (never below 1)
	 */
	private void adjustButtonScale(int delta) {
		// Shift+right from 5 gives max(1, 5 - 10) = 1.
		currentButtonScale = Math.max(1, currentButtonScale + delta);
	}
	
	/**
	 * Adjust button Y offset by given delta
	 */
	private void adjustButtonYOffset(int delta) {
		// Unclamped, so the offset may go negative.
		currentButtonYOffset += delta;
	}
	
	/**
	 * Adjust slider Y offset by given delta
	 */
	private void adjustYOffset(int delta) {
		// Unclamped, like the button Y offset.
		currentYOffset += delta;
	}
	
	/**
	 * Apply auto-scale based on entity type
	 */
	private void applyAutoScaleForEntity(EntityType<?> entityType) {
		// Sets the menu preview scale from the entity's FamiliarSizeCategory: 10 for TINY and
		// SMALL, 5 for MEDIUM, 1.5 for LARGE and 1 for GIANT, and zeroes the Y offset in every
		// case. The in-world currentScale is left alone. The preview draws at (int)(menu scale *
		// 12), so TINY gives 120 and GIANT 12.
		if (entityType == null) return;
		
		// Get the size category for this entity
		Entity tempEntity = entityType.m_20615_(Minecraft.m_91087_().f_91073_);
		// A null instance returns before any field changes.
		if (tempEntity == null) return;
		
		FamiliarSizeCategory sizeCategory = FamiliarSizeCategory.detectFromEntity(tempEntity);
		tempEntity.m_146870_(); // Clean up temporary entity
		
		// Set appropriate scale based on size category
		switch (sizeCategory) {
			case TINY -> {
				currentMenuScale = 10.0f;
				currentYOffset = 0;
			}
			case SMALL -> {
				currentMenuScale = 10.0f;
				currentYOffset = 0;
			}
			case MEDIUM -> {
				currentMenuScale = 5.0f;
				currentYOffset = 0;
			}
			case LARGE -> {
				currentMenuScale = 1.5f;
				currentYOffset = 0;
			}
			case GIANT -> {
				currentMenuScale = 1.0f;
				currentYOffset = 0;
			}
		}
	}
	
	/**
	 * Initialize attribute values from defaults
	 */
	private void initializeAttributeValues() {
		// Replaces every stat and toggle with the current type's stock value, or the literal shown
		// when the map has no entry, so the -1 "unset" markers become concrete numbers; both
		// offset triples are also reset. Called after a dropdown pick so the new entity starts
		// from its own stats.
		Map<String, Double> defaults = getDefaultAttributeValues();
		
		currentHealth = defaults.getOrDefault("HP", 20.0);
		currentSpeed = defaults.getOrDefault("Spd", 0.25);
		currentDamage = defaults.getOrDefault("Dmg", 1.0);
		currentAttackSpeed = defaults.getOrDefault("AS", 1.0);
		currentArmor = defaults.getOrDefault("Arm", 0.0);
		currentKnockback = defaults.getOrDefault("KB", 0.0);
		currentFallDamage = defaults.getOrDefault("FD", 0.0);
		currentInvulnerable = defaults.getOrDefault("Inv", 0.0);
		currentFireImmunity = defaults.getOrDefault("Fire", 0.0);
		currentNoGravity = defaults.getOrDefault("Grav", 0.0);
		currentCombat = defaults.getOrDefault("Cmb", 1.0);
		// Reads the Eqp key, which getDefaultAttributeValues always sets to 0, so a newly picked
		// entity starts with default equipment off.
		currentUseDefaultEquipment = defaults.getOrDefault("Eqp", 0.0);
		
		// Initialize pickable and rideable offsets with defaults
		currentPickableOffsetX = 0.0f;
		currentPickableOffsetY = 1.5f;
		currentPickableOffsetZ = 0.0f;
		
		currentRideableOffsetX = 0.0f;
		currentRideableOffsetY = 0.0f;
		currentRideableOffsetZ = 0.0f;
	}
	
	/**
	 * Adjust a specific attribute by given delta
	 */
	private void adjustAttribute(String attribute, double delta) {
		// Replaces -1 with the entity's stock value before stepping, then clamps: health to
		// 0-99999, damage and armour to 0-999, speed and attack speed to 0-5, and the six toggles
		// to 0-1. Unset speed on a 0.25-speed type with Shift+left becomes min(5, 0.25 + 0.05) =
		// 0.30. An unknown attribute name changes nothing.
		Map<String, Double> defaults = getDefaultAttributeValues();
		
		switch (attribute) {
			case "health" -> {
				if (currentHealth == -1) {
					currentHealth = defaults.getOrDefault("HP", 20.0);
				}
				currentHealth = Math.max(0.0, Math.min(99999.0, currentHealth + delta));
			}
			case "speed" -> {
				if (currentSpeed == -1) {
					currentSpeed = defaults.getOrDefault("Spd", 0.25);
				}
				currentSpeed = Math.max(0.0, Math.min(5.0, currentSpeed + delta));
			}
			case "damage" -> {
				if (currentDamage == -1) {
					currentDamage = defaults.getOrDefault("Dmg", 1.0);
				}
				currentDamage = Math.max(0.0, Math.min(999.0, currentDamage + delta));
			}
			case "attackSpeed" -> {
				if (currentAttackSpeed == -1) {
					currentAttackSpeed = defaults.getOrDefault("AS", 1.0);
				}
				currentAttackSpeed = Math.max(0.0, Math.min(5.0, currentAttackSpeed + delta));
			}
			case "armor" -> {
				if (currentArmor == -1) {
					currentArmor = defaults.getOrDefault("Arm", 0.0);
				}
				currentArmor = Math.max(0.0, Math.min(999.0, currentArmor + delta));
			}
			case "knockback" -> {
				if (currentKnockback == -1) {
					currentKnockback = defaults.getOrDefault("KB", 0.0);
				}
				currentKnockback = Math.max(0.0, Math.min(1.0, currentKnockback + delta));
			}
			case "fallDamage" -> {
				if (currentFallDamage == -1) {
					currentFallDamage = defaults.getOrDefault("FD", 0.0);
				}
				currentFallDamage = Math.max(0.0, Math.min(1.0, currentFallDamage + delta));
			}
			case "invulnerable" -> {
				if (currentInvulnerable == -1) {
					currentInvulnerable = defaults.getOrDefault("Inv", 0.0);
				}
				currentInvulnerable = Math.max(0.0, Math.min(1.0, currentInvulnerable + delta));
			}
			case "fireImmunity" -> {
				if (currentFireImmunity == -1) {
					currentFireImmunity = defaults.getOrDefault("Fire", 0.0);
				}
				currentFireImmunity = Math.max(0.0, Math.min(1.0, currentFireImmunity + delta));
			}
			case "noGravity" -> {
				if (currentNoGravity == -1) {
					currentNoGravity = defaults.getOrDefault("Grav", 0.0);
				}
				currentNoGravity = Math.max(0.0, Math.min(1.0, currentNoGravity + delta));
			}
			case "combat" -> {
				if (currentCombat == -1) {
					currentCombat = defaults.getOrDefault("Cmb", 1.0);
				}
				currentCombat = Math.max(0.0, Math.min(1.0, currentCombat + delta));
			}
		}
	}
	
	/**
	 * Cycle through rarity options
	 */
	private void cycleRarity(boolean forward) {
		// There are seven rarities. Adding rarities.length before the modulo keeps the backward
		// step non-negative: from index 0, (0 - 1 + 7) % 7 = 6, the last rarity.
		FamiliarRarity[] rarities = FamiliarRarity.values();
		int currentIndex = selectedRarity.ordinal();
		
		if (forward) {
			selectedRarity = rarities[(currentIndex + 1) % rarities.length];
		} else {
			selectedRarity = rarities[(currentIndex - 1 + rarities.length) % rarities.length];
		}
		
		// Sets the button message to the new letter; the render reads the letter from
		// selectedRarity each frame anyway.
		rarityButton.m_93666_(new TextComponent(getRarityLetter(selectedRarity)));
	}
	
	/**
	 * Get rarity letter for display
	 */
	private String getRarityLetter(FamiliarRarity rarity) {
		return switch (rarity) {
			case COMMON -> "C";
			case UNCOMMON -> "U";
			case RARE -> "R";
			case EPIC -> "E";
			case LEGENDARY -> "L";
			case UNIQUE -> "U";
			case MYTHIC -> "M";
		};
	}
	
	/**
	 * Get rarity color for display
	 */
	private int getRarityColor(FamiliarRarity rarity) {
		return switch (rarity) {
			case COMMON -> 0xFFFFFF;
			case UNCOMMON -> 0x00FF00;
			case RARE -> 0x00FFF6;
			case EPIC -> 0xF600FF;
			case LEGENDARY -> 0xFFA500;
			case UNIQUE -> 0xFF69B4;
			case MYTHIC -> 0xFF0000;
		};
	}
	
	/**
	 * Load all available entity types
	 */
	private void loadEntityTypes() {
		// Builds the entity dropdown's choices: every registered type whose instance is a
		// LivingEntity, minus the types already used by the player's familiars, two excluded
		// namespaces and this mod's dynamic_familiar and simple_familiar, sorted by registry id.
		// Types whose test instance throws are left out.
		allEntityTypes.clear();
		
		// First, get all entity types used by the player's familiars
		Set<EntityType<?>> usedEntityTypes = new HashSet<>();
		// Types used by the player's own familiars are gathered through FamiliarRegistryAPI.
		// Entries with no data or an absent optional type are ignored.
		List<ResourceLocation> allFamiliarIds = FamiliarRegistryAPI.getAllFamiliarNames(f_96541_.f_91074_.m_142081_());
		
		for (ResourceLocation familiarId : allFamiliarIds) {
			FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getFamiliarData(
				f_96541_.f_91074_.m_142081_(), familiarId);
			
			if (data != null && data.entityType != null && data.entityType.isPresent()) {
				usedEntityTypes.add(data.entityType.get());
			}
		}
		
		// Now iterate through all entities, excluding used and specially listed ones
		for (EntityType<?> entityType : ForgeRegistries.ENTITIES.getValues()) {
			ResourceLocation entityId = ForgeRegistries.ENTITIES.getKey(entityType);
			String entityIdString = entityId.toString();
			
			// Skip entity types that are already used by familiars
			if (usedEntityTypes.contains(entityType)) {
				continue;
			}
			
			// Exclude entity types from specified mods and special wrapper entities
			if (entityIdString.startsWith("familiarsminecraftpack:") ||
				entityIdString.startsWith("geckolib3:") ||
				entityIdString.equals("familiarsreimaginedapi:dynamic_familiar") ||
				entityIdString.equals("familiarsreimaginedapi:simple_familiar")) {
				continue;
			}
			
			try {
				Entity testEntity = entityType.m_20615_(Minecraft.m_91087_().f_91073_);
				// Only types whose instance is a LivingEntity are kept, the same kind
				// getDefaultAttributeValues and the previews need.
				if (testEntity instanceof LivingEntity) {
					allEntityTypes.add(entityType);
					testEntity.m_146870_(); // Clean up the temporary entity
				}
			} catch (Exception e) {
				// Skip entities that cause errors
			}
		}
		
		// Sort entity types by their registry names
		allEntityTypes.sort(Comparator.comparing(type -> ForgeRegistries.ENTITIES.getKey(type).toString()));
	}
	

	/**
	 * Draws the screen back to front each frame: tiled background, the centre window, a clipped
	 * preview whose kind depends on the open panels, the side windows, title and description
	 * backdrop, the info box, the widgets, the four dropdown overlays in a fixed stacking order,
	 * rarity frame and stars, the inventory preview, tooltips and the warning line. It also
	 * recomputes hoveredDropdownEntity and drives the hover auto-scaling, so it changes state as
	 * well as drawing.
	 */
	@Override
	public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
		// Update description box cursor blinking
		if (descriptionBox != null) {
			descriptionBox.tick();
		}

		// Every position below is derived from these centres each frame, so no layout has to be
		// stored between frames.
		int centerX = this.f_96543_ / 2;
		int centerY = this.f_96544_ / 2;
		int windowCenterX = centerX - 202;
		int windowCenterY = centerY;
		int unlockWindowX = centerX + 202;

		// Render tiled background for whole screen
		ForgedFamiliarCreationRenderHelper.renderTiledBackground(poseStack, this.f_96543_, this.f_96544_);

		// Render entity preview window BEHIND (static background)
		ForgedFamiliarCreationRenderHelper.renderBackgroundWindow(poseStack, centerX, centerY);

		// Set up scissor test for entity preview clipping
		// Window is 256x256, centered at centerX, centerY
		int windowWidth = 256;
		int windowHeight = 256;
		int windowX = centerX - windowWidth / 2;
		int windowY = centerY - windowHeight / 2;

		// Inset the clipped area from the top and bottom
		int scissorInsetY = 34;
		int scissorWindowY = windowY + scissorInsetY;
		int scissorWindowHeight = windowHeight - scissorInsetY * 2;

		// Adjust Y for OpenGL (origin at bottom left)
		// GUI coords -> screen coords (account for guiScale)
		double guiScale = this.f_96541_.m_91268_().m_85449_();
		// With guiScale 2, m_85442_() at 1000 and the band's bottom at GUI y 400, scissorY = 1000
		// - 800 = 200 and the band's height becomes 376 pixels.
		int scissorX = (int)(windowX * guiScale);
		int scissorY = (int)(this.f_96541_.m_91268_().m_85442_() - (scissorWindowY + scissorWindowHeight) * guiScale);
		int scissorWidth = (int)(windowWidth * guiScale);
		int scissorHeight = (int)(scissorWindowHeight * guiScale);
		RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);

		// Player preview mode: render actual player with shoulder entity
		if (showingPlayerPreview && selectedForgedFamiliar != null && f_96541_.f_91074_ != null) {
			Player player = f_96541_.f_91074_;
			ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);

			if (metadata != null) {
				// Build NBT from shoulder template
				CompoundTag shoulderTag = new CompoundTag();
				shoulderTag.m_128359_("id", metadata.getEntityTypeId().toString());
				shoulderTag.m_128359_("ForgedFamiliarId", selectedForgedFamiliar.toString());
				// Apply preview pickable offsets
				shoulderTag.m_128350_("PreviewPickableOffsetX", currentPickableOffsetX);
				shoulderTag.m_128350_("PreviewPickableOffsetY", currentPickableOffsetY);
				shoulderTag.m_128350_("PreviewPickableOffsetZ", currentPickableOffsetZ);

				// Apply all captured NBT from the template
				CompoundTag capturedNBT = metadata.getCapturedEntityNBT();
				// Captured NBT is merged only when it is non-empty.
				if (!capturedNBT.m_128456_()) {
					for (String key : capturedNBT.m_128431_()) {
						shoulderTag.m_128365_(key, capturedNBT.m_128423_(key));
					}
				}

				// Snapshot original left shoulder entity
				CompoundTag originalLeft = player.m_36331_().m_6426_();

				// The inner catch keeps a drawing failure from skipping the shoulder restore
				// below; only a failure in setting the shoulder tag reaches the outer catch.
				try {
					// Set shoulder entity to preview familiar
					player.m_36362_(shoulderTag);

					// Render player model with shoulder entity - centered on GUI
					poseStack.m_85836_();
					try {
						// Force a fixed facing direction
						player.m_146922_(180.0F);
						player.m_146926_(0.0F);
						player.f_19859_ = 180.0F;
						player.f_19860_ = 0.0F;

						// Also force body and head rotation
						player.f_20883_ = 180.0F;
						player.f_20884_ = 180.0F;
						player.f_20885_ = 180.0F;
						player.f_20886_ = 180.0F;

						// The player is drawn 55 below centre at size 60, and the pointer's offset
						// from the window centre is passed for its look direction.
						int renderY = centerY + 55;
						int renderScale = 60;
						// Let InventoryScreen handle the mouse-following rotation
						InventoryScreen.m_98850_(
							centerX,
							renderY,
							renderScale,
							(float) (centerX - mouseX),
							(float) (centerY - mouseY),
							player
						);
					} catch (Exception e) {
						System.out.println("[ForgedFamiliarCreationScreen] Player render failed: " +
							e.getClass().getSimpleName() + " - " + e.getMessage());
					}
					poseStack.m_85849_();

					// Restore original shoulder entity
					player.m_36362_(originalLeft);

				} catch (Exception e) {
					System.out.println("[ForgedFamiliarCreationScreen] Shoulder accessor failed: " +
						e.getClass().getSimpleName() + " - " + e.getMessage());
				}
			}
		} else if (isRideablePreviewOpen && selectedForgedFamiliar != null && f_96541_.f_91074_ != null && f_96541_.f_91073_ != null) {
			// Create or reuse preview rider entity (always mirror current skin)
			if (cachedPreviewRider == null) {
				// Built once and reused. It is a separate entity from the client's player, so it
				// can be mounted and posed in the preview.
				cachedPreviewRider = new PreviewRiderEntity(f_96541_.f_91073_);
			}
			// Update appearance from current player each frame so skin changes reflect
			cachedPreviewRider.copyAppearanceFrom(f_96541_.f_91074_);
			cachedPreviewRider.setForceSittingPose(true); // Enable sitting pose override

			Player player = cachedPreviewRider;
			ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);

			if (metadata != null) {
				poseStack.m_85836_();
				try {
					// Apply drag offset to center position
					int renderX = (int)(centerX + rideablePreviewDragX);
					// The riding preview sits 35 below centre plus the drag shift, so dragging 20
					// pixels down draws it at centre + 55.
					int renderY = (int)(centerY + 35 + rideablePreviewDragY);

					// Create mount entity from metadata
					EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(metadata.getEntityTypeId());
					if (entityType != null && f_96541_.f_91073_ != null) {
						// A fresh vehicle is created every frame: registered as a summon with a
						// random owner UUID, mounted, drawn, then unregistered and cleaned up.
						// Only the cached rider carries over between frames.
						Entity rawEntity = entityType.m_20615_(f_96541_.f_91073_);
						if (rawEntity instanceof LivingEntity) {
							LivingEntity vehicle = (LivingEntity) rawEntity;

							// Position entity at origin for GUI rendering
							vehicle.m_6034_(0, 0, 0);

							// Tag the vehicle with the forged familiar id and scale
							vehicle.getPersistentData().m_128359_("ForgedFamiliarId", selectedForgedFamiliar.toString());
							vehicle.getPersistentData().m_128350_("ForgedFamiliarScale", metadata.getScale());

							// Register with DynamicForgedFamiliarRegistry so the familiar's data is applied
							// Use a fake owner UUID for preview
							UUID dummyOwner = UUID.randomUUID();
							DynamicForgedFamiliarRegistry.registerSummon(vehicle, dummyOwner, selectedForgedFamiliar);

							vehicle.m_6210_(); // Refresh dimensions

							// Make player ride the vehicle in the preview
							player.m_7998_(vehicle, true);
							vehicle.m_7332_(player);

							// Reset movement animation values
							player.f_19787_ = 0;
							player.f_19867_ = 0;
							player.f_20924_ = 0;
							player.f_20923_ = 0;
							player.f_20925_ = 0;

							// Render using proper GUI rendering method like other forged familiar renderers
							float forgedScale = metadata.getScale();
							// Render size is 20 times the stored scale times zoom, truncated:
							// stored scale 2.0 at zoom 1.5 gives 60.
							int renderScale = (int)(20.0f * forgedScale * rideablePreviewZoom); // Reduced scale for rideable preview

							// renderEntityWithPassengers also draws the rider through the
							// vehicle's passenger list, so the rider is not drawn separately.
							renderEntityWithPassengers(poseStack, vehicle, renderX, renderY, renderScale, centerX - mouseX, centerY - mouseY, partialTick);
							player.m_8127_(); // Remove player passenger

							// Unregister from DynamicForgedFamiliarRegistry
							DynamicForgedFamiliarRegistry.unregisterSummon(vehicle);

							vehicle.m_146870_(); // Remove the preview-created entity
						}
					}
				} catch (Exception e) {
					// Silently ignore errors during preview rendering
				}
				poseStack.m_85849_();
			}
		}
		else if (selectedForgedFamiliar != null) {
			// Render entity with any captured entity overrides applied
			ForgedFamiliarCreationRenderHelper.renderForgedFamiliarEntityWithOverrides(poseStack, selectedForgedFamiliar, centerX, centerY, (int)(currentMenuScale * 12), currentYOffset, mouseX, mouseY);
		} else if (hoveredDropdownEntity != null) {
			// Show preview when hovering over entities in dropdown
			ForgedFamiliarCreationRenderHelper.renderSelectedEntityType(poseStack, hoveredDropdownEntity, centerX, centerY, (int)(currentMenuScale * 12), currentYOffset, mouseX, mouseY);
		} else if (selectedEntityType != null) {
			// Render regular entity model for selected EntityType
			ForgedFamiliarCreationRenderHelper.renderSelectedEntityType(poseStack, selectedEntityType, centerX, centerY, (int)(currentMenuScale * 12), currentYOffset, mouseX, mouseY);
		}

		// Disable scissor test after entity preview
		RenderSystem.m_69471_();

		// Render scrollable list window IN FRONT
		ForgedFamiliarCreationRenderHelper.renderScrollableWindow(poseStack, windowCenterX, windowCenterY);

		// Render foreground buttons window on top of scrollable window
		ForgedFamiliarCreationRenderHelper.renderUnlockUIWindow(poseStack, unlockWindowX, centerY);

		// Render foreground window
		ForgedFamiliarCreationRenderHelper.renderForegroundWindow(poseStack, centerX, centerY);

		// Render "Forged Familiars" title in the window
		m_93208_(poseStack, this.f_96547_, "Forged Familiars", windowCenterX + 1, windowCenterY - 115, 0xFFD700);

		// Render description box with light border
		renderDescriptionBoxCustom(poseStack);

		// Determine which entity we're hovering over
		if (isEntityDropdownOpen) {
			// Repeats the dropdown's filter and row layout to find the hovered row before the
			// widgets draw, so the info box and auto-scale below see this frame's hover. The
			// render helper's result replaces it after the widgets.
			List<EntityType<?>> filteredList = allEntityTypes;
			if (!searchText.isEmpty()) {
				String searchLower = searchText.toLowerCase();
				filteredList = allEntityTypes.stream()
					.filter(type -> {
						ResourceLocation id = ForgeRegistries.ENTITIES.getKey(type);
						return id.toString().toLowerCase().contains(searchLower) ||
							ForgedFamiliarCreationRenderHelper.formatEntityName(id).toLowerCase().contains(searchLower);
					})
					.collect(Collectors.toList());
			}

			// Track hover for preview (same logic as renderEntityDropdown)
			int dropdownX = windowCenterX - 69;
			int dropdownY = windowCenterY - 100;
			int searchBarHeight = 20;
			int itemHeight = 20;
			int listStartY = dropdownY + searchBarHeight;
			int maxVisibleItems = 10;
			int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
			int visibleHeight = visibleItems * itemHeight;
			int scrollbarWidth = 6;

			hoveredDropdownEntity = null;
			// Rows are placed from the pixel scroll offset: an offset of 30 puts data index 1 in
			// slot 0, drawn 10 pixels above the list top, and index 2 in slot 1, 10 pixels below
			// it.
			for (int i = 0; i < maxVisibleItems && (i * itemHeight + dropdownScrollOffset) < (filteredList.size() * itemHeight); i++) {
				int dataIndex = (i * itemHeight + dropdownScrollOffset) / itemHeight;
				if (dataIndex >= filteredList.size()) break;

				int itemY = listStartY + (i * itemHeight) - (dropdownScrollOffset % itemHeight);

				// The hit area stops 10 pixels short of the 139-pixel width (6 for the scrollbar
				// plus 4), so the scrollbar column does not count as a row.
				boolean isHovered = mouseX >= dropdownX && mouseX < dropdownX + 139 - scrollbarWidth - 4
					&& mouseY >= itemY && mouseY < itemY + itemHeight;

				if (isHovered) {
					hoveredDropdownEntity = filteredList.get(dataIndex);
					break;
				}
			}
		} else {
			hoveredDropdownEntity = null;
		}

		// Auto-adjust rendering for selected/hovered entity types
		if (selectedEntityType == null && selectedForgedFamiliar == null) {
			if (hoveredDropdownEntity != null && hoveredDropdownEntity != lastAutoScaledEntity) {
				// Apply auto-scaling
				applyAutoScaleForEntity(hoveredDropdownEntity);
				lastAutoScaledEntity = hoveredDropdownEntity;
			} else if (hoveredDropdownEntity == null && lastAutoScaledEntity != null) {
				// Reset when not hovering anything
				currentMenuScale = 1.0f;
				currentYOffset = 0;
				lastAutoScaledEntity = null;
			}
		}

		// Render attribute info box
		renderAttributeInfoBox(poseStack, centerX, centerY);

		// Render widgets FIRST (buttons, search bars) so dropdowns render on top
		super.m_6305_(poseStack, mouseX, mouseY, partialTick);

		// Render entity dropdown overlay FIRST (so other dropdowns render on top)
		if (isEntityDropdownOpen) {
			// Filter entities based on search text
			List<EntityType<?>> filteredList = allEntityTypes;
			if (!searchText.isEmpty()) {
				String searchLower = searchText.toLowerCase();
				filteredList = allEntityTypes.stream()
					.filter(type -> {
						ResourceLocation id = ForgeRegistries.ENTITIES.getKey(type);
						return id.toString().toLowerCase().contains(searchLower) ||
							ForgedFamiliarCreationRenderHelper.formatEntityName(id).toLowerCase().contains(searchLower);
					})
					.collect(Collectors.toList());
			}

			// The helper's return value replaces the hover found earlier in this frame.
			hoveredDropdownEntity = ForgedFamiliarCreationRenderHelper.renderEntityDropdown(poseStack, windowCenterX, windowCenterY, mouseX, mouseY, filteredList, dropdownScrollOffset, this.f_96547_, searchText, searchBarFocused);
		} else {
			hoveredDropdownEntity = null;
		}

		// Render sound dropdown overlay
		if (isSoundDropdownOpen) {
			// Filter sounds based on search text
			List<ForgedSoundLibrary.SoundEntry> filteredList = dropdownSoundList;
			if (!soundSearchText.isEmpty()) {
				String searchLower = soundSearchText.toLowerCase();
				filteredList = dropdownSoundList.stream()
					.filter(entry -> entry.id.toString().toLowerCase().contains(searchLower))
					.collect(Collectors.toList());
			}

			hoveredDropdownSound = ForgedFamiliarCreationRenderHelper.renderSoundDropdown(poseStack, windowCenterX, windowCenterY, mouseX, mouseY, filteredList, soundDropdownScrollOffset, this.f_96547_, soundSearchText, soundSearchBarFocused, this);
		} else {
			hoveredDropdownSound = null;
		}

		// Render attack goal dropdown overlay (on top of sound dropdown)
		if (isAttackGoalDropdownOpen) {
			List<String> filteredList = availableAttackGoals;
			if (!attackGoalSearchText.isEmpty()) {
				String searchLower = attackGoalSearchText.toLowerCase();
				filteredList = availableAttackGoals.stream()
					.filter(goal -> goal.toLowerCase().contains(searchLower))
					.collect(Collectors.toList());
			}

			// Attack goals are filtered by substring of the full class name, and the current
			// choice is passed to the helper.
			ForgedFamiliarCreationRenderHelper.renderAttackGoalDropdown(poseStack, windowCenterX, windowCenterY, mouseX, mouseY,
				filteredList, attackGoalDropdownScrollOffset, this.f_96547_, attackGoalSearchText, attackGoalSearchBarFocused, currentSelectedAttackGoal);
		}

		// Render custom equipment dropdown overlay
		if (isCustomEquipmentDropdownOpen) {
			List<Item> filteredList = dropdownItemList;
			if (!customEquipmentSearchText.isEmpty()) {
				String searchLower = customEquipmentSearchText.toLowerCase();
				filteredList = dropdownItemList.stream()
					.filter(item -> {
						ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
						return itemId != null && itemId.toString().toLowerCase().contains(searchLower);
					})
					.collect(Collectors.toList());
			}

			// customEquipmentItems.get returns null for a slot with no item, and that null is
			// passed on as the current choice.
			ForgedFamiliarCreationRenderHelper.renderCustomEquipmentDropdown(poseStack, windowCenterX, windowCenterY, mouseX, mouseY,
				filteredList, customEquipmentDropdownScrollOffset, this.f_96547_, customEquipmentSearchText, customEquipmentSearchBarFocused,
				customEquipmentItems.get(currentCustomEquipmentSlot), this.f_96541_);
		}

		// Render rarity border and stars around the background window
		ForgedFamiliarCreationRenderHelper.renderRarityBorder(poseStack, centerX, centerY - 4, 256, 256, selectedRarity);

		// Create temporary FamiliarData for star rendering - use selected rarity from dropdown
		FamiliarRegistryAPI.FamiliarData tempData = new FamiliarRegistryAPI.FamiliarData(
			null, "", selectedRarity, 1.0f, 0, "", Collections.emptyList(), ""
		);
		// A throwaway FamiliarData carrying only selectedRarity feeds the star renderer, so the
		// frame and stars follow the rarity button even before anything is selected.
		familiarsMenuRenderMethods.renderFamiliarStars(poseStack, centerX, centerY - 4, 256, 256, tempData);

		// Render dynamic inventory preview if open
		if (isInventoryPreviewOpen) {
			// The inventory base is 174 by 164, centred horizontally and raised 30 pixels. The
			// click handler tests the same rectangle to decide whether a press closes the panel.
			int imageWidth = 174;
			int imageHeight = 164;
			int guiLeft = (this.f_96543_ - imageWidth) / 2;
			int guiTop = (this.f_96544_ - imageHeight) / 2 - 30; // Move up by 30px

			// Render background
			ResourceLocation texture =
				new ResourceLocation("familiarsreimaginedapi", "textures/gui/dynamic_inventory_base.png");
			// Set shader and color explicitly
			RenderSystem.m_157427_(GameRenderer::m_172817_);
			RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
			RenderSystem.m_157456_(0, texture);
			this.m_93228_(poseStack, guiLeft, guiTop, 0, 0, imageWidth, imageHeight);

			// Render slots dynamically based on currentInventorySlots
			ResourceLocation slotTexture =
				new ResourceLocation("familiarsreimaginedapi", "textures/gui/dynamic_inventory_slot.png");
			// Set shader and color explicitly
			RenderSystem.m_157427_(GameRenderer::m_172817_);
			RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
			RenderSystem.m_157456_(0, slotTexture);

			// Calculate grid layout for slots with maximum columns based on total slot count
			int slotsPerRow = this.calculateInventoryMaxColumns(currentInventorySlots);
			// Slots are 18 pixels and the grid is centred: 9 columns span 162, so the grid starts
			// (174 - 162) / 2 = 6 pixels in.
			int startX = guiLeft + (imageWidth - (slotsPerRow * 18)) / 2;

			// Calculate actual number of rows needed based on current slots
			int actualRows = (int)Math.ceil((double)currentInventorySlots / (double)slotsPerRow);

			int centerRowY = guiTop + 16 + 18; // Center row base position

			// Each extra row lifts the grid by 9 pixels, half a slot, so the block stays centred
			// on the middle row: 3 rows move up by 18.
			int yOffset = -((actualRows - 1) * 9); // Shift up by half a slot per extra row

			for (int row = 0; row < 3; row++) {
				// The last row may be short, and rowXOffset centres it: with 10 slots in 4
				// columns, row 2 holds 2 slots and moves (4 - 2) * 18 / 2 = 18 pixels right.
				int rowSlotCount = Math.min(slotsPerRow, currentInventorySlots - row * slotsPerRow);
				if (rowSlotCount <= 0) break; // No more slots to render

				int rowXOffset = (slotsPerRow - rowSlotCount) * 18 / 2;

				for (int col = 0; col < rowSlotCount; col++) {
					int slotIndex = col + row * slotsPerRow;
					int slotX = startX + col * 18 + rowXOffset - 1; // Shift left by 1px
					int slotY = centerRowY + yOffset + row * 18;

					// Blit the full slot texture (18x18 pixels)
					m_93133_(poseStack, slotX, slotY, 0.0F, 0.0F, 18, 18, 18, 18);
				}
			}
		}

		// Render tooltips LAST so they appear on top of all other dropdowns
		renderTooltips(poseStack, mouseX, mouseY);

		// Render warning text with a forward Z-offset so it stays visible
		poseStack.m_85836_();
		poseStack.m_85837_(0, 0, 400);

		String warningText = "Warning: Some entities may not render or function properly due to compatibility issues.";
		int textWidth = this.f_96547_.m_92895_(warningText);
		// The warning is centred by its measured width and drawn 150 below centre, 400 forward in
		// Z.
		int textX = this.f_96543_ / 2 - textWidth / 2;
		int textY = centerY + 150;

		m_93236_(poseStack, this.f_96547_, warningText, textX, textY, 0xFF5555); // Red color

		poseStack.m_85849_();
	}


	/**
	 * Paints a one-pixel grey frame and a black fill at the description box's position and width,
	 * using a fixed height of 46, the height the box was built with.
	 */
	private void renderDescriptionBoxCustom(PoseStack poseStack) {
		if (descriptionBox == null) return;

		// Get description box dimensions
		int boxHeight = 56 - 10;
		int x = descriptionBox.f_93620_;
		int y = descriptionBox.f_93621_;
		int width = descriptionBox.m_5711_();

		// Draw light grey border
		m_93172_(poseStack, x - 1, y - 1, x + width + 1, y + boxHeight + 1, 0xFFA0A0A0);

		// Draw black background
		m_93172_(poseStack, x, y, x + width, y + boxHeight, 0xFF000000);

	}

	/**
	 * Shows at most one tooltip per frame, chosen by a priority chain: a hovered sound row;
	 * nothing at all while the entity, sound or attack goal dropdown is open; the open preview
	 * panel's own buttons, which block every other tooltip; each button in a fixed order; and
	 * finally the grid entries. Most attribute tooltips are hidden in sync mode, matching the
	 * greyed buttons.
	 */
	private void renderTooltips(PoseStack poseStack, int mouseX, int mouseY) {
		// Check if dropdown items are being hovered - if so, ONLY show dropdown
		// tooltips
		if (isSoundDropdownOpen && hoveredDropdownSound != null) {
			// Sound rows show their full id.
			m_96597_(poseStack, List.of(new TextComponent(hoveredDropdownSound.id.toString())), mouseX, mouseY);
			return; // Exit early - no other tooltips should render
		}

		// If any dropdown is currently open, don't allow other UI tooltips
		if (isEntityDropdownOpen || isSoundDropdownOpen || isAttackGoalDropdownOpen) {
			return; // Only show dropdown-specific tooltips, handled above
		}

		// Handle pickable preview tooltips first (they have priority)
		if (isPickablePreviewOpen) {
			// Offsets are printed to two decimals, fine enough to show single 0.05 steps.
			if (pickableXButton != null && pickableXButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("X: " + String.format("%.2f", currentPickableOffsetX))
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			if (pickableYButton != null && pickableYButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("Y: " + String.format("%.2f", currentPickableOffsetY))
						.m_130938_(style -> style.m_178520_(0x5555FF))); // Blue
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			if (pickableZButton != null && pickableZButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("Z: " + String.format("%.2f", currentPickableOffsetZ))
						.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			// If pickable preview is open, don't show other tooltips
			return;
		}

		// Handle rideable preview tooltips
		if (isRideablePreviewOpen) {
			if (rideableXButton != null && rideableXButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("X: " + String.format("%.2f", currentRideableOffsetX))
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			if (rideableYButton != null && rideableYButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("Y: " + String.format("%.2f", currentRideableOffsetY))
						.m_130938_(style -> style.m_178520_(0x5555FF))); // Blue
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			if (rideableZButton != null && rideableZButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("Z: " + String.format("%.2f", currentRideableOffsetZ))
						.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			// If rideable preview is open, don't show other tooltips
			return;
		}

		// Handle inventory preview tooltips
		if (isInventoryPreviewOpen) {
			// The limits in these texts match the 27 and 0 bounds in the slot buttons' click
			// handlers.
			if (inventoryAddSlotButton != null && inventoryAddSlotButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("Add Slot (Max 27)")
						.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
				tooltip.add(new TextComponent("Current: " + currentInventorySlots + " slots")
						.m_130938_(style -> style.m_178520_(0xFFFFFF))); // White
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			if (inventoryRemoveSlotButton != null && inventoryRemoveSlotButton.m_198029_()) {
				List<Component> tooltip = new ArrayList<>();
				tooltip.add(new TextComponent("Remove Slot (Min 0)")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
				tooltip.add(new TextComponent("Current: " + currentInventorySlots + " slots")
						.m_130938_(style -> style.m_178520_(0xFFFFFF))); // White
				m_96597_(poseStack, tooltip, mouseX, mouseY);
				return;
			}
			// If inventory preview is open, don't show other tooltips
			return;
		}

		// Normal tooltip rendering when no dropdown or preview is open
		if (scaleButton != null && scaleButton.m_198029_()) {
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent(String.format("In-World Scale: %.2f", currentScale)));
			tooltip.add(new TextComponent(String.format("Left: +%.2f | Right: -%.2f",
					0.05f, 0.05f)));
			tooltip.add(new TextComponent(String.format("Shift Left: +%.2f | Shift Right: -%.2f",
					0.5f, 0.5f)));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (menuScaleButton != null && menuScaleButton.m_198029_()) {
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent(String.format("Menu Scale: %.2f", currentMenuScale)));
			tooltip.add(new TextComponent(String.format("Left: +%.1f | Right: -%.1f",
					0.1f, 0.1f)));
			tooltip.add(new TextComponent(String.format("Shift Left: +%.1f | Shift Right: -%.1f",
					1.0f,
					1.0f)));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (buttonScaleButton != null && buttonScaleButton.m_198029_()) {
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent(String.format("Button Scale: %d", currentButtonScale)));
			tooltip.add(new TextComponent(String.format("Left: +%d | Right: -%d",
					1, 1)));
			tooltip.add(new TextComponent(String.format("Shift Left: +%d | Shift Right: -%d",
					10,
					10)));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (buttonYOffsetButton != null && buttonYOffsetButton.m_198029_()) {
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent(String.format("Button Y-Offset: %d", currentButtonYOffset)));
			tooltip.add(new TextComponent(String.format("Left: +%d | Right: -%d",
					1, 1)));
			tooltip.add(new TextComponent(String.format("Shift Left: +%d | Shift Right: -%d",
					10,
					10)));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (yOffsetButton != null && yOffsetButton.m_198029_()) {
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent(String.format("Menu Y-Offset: %d", currentYOffset)));
			tooltip.add(new TextComponent(String.format("Left: +%d | Right: -%d",
					1, 1)));
			tooltip.add(new TextComponent(String.format("Shift Left: +%d | Shift Right: -%d",
					10, 10)));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (gridSizeButton != null && gridSizeButton.m_198029_()) {
			// Grid size tooltip
			List<Component> tooltip = new ArrayList<>();
			// Shows the static row count the panel is using, not the preset name.
			tooltip.add(new TextComponent("Grid Layout: " + ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW + " per row"));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (healthButton != null && healthButton.m_198029_() && !(currentUsePositionSync)) {
			// Health tooltip
			List<Component> tooltip = new ArrayList<>();
			Map<String, Double> defaults = this.getDefaultAttributeValues();
			// An unset value shows the entity's stock value, the same fallback adjustAttribute
			// uses on the first click.
			double displayValue = (currentHealth == -1) ? defaults.getOrDefault("HP", 20.0) : currentHealth;
			String value = String.format("%.0f", displayValue);
			Component titleLine = new TextComponent("Max Health: " + value)
					.m_130938_(style -> style.m_178520_(0xFF3333)); // Red color
			tooltip.add(titleLine);
			tooltip.add(new TextComponent("Left: +1 | Right: -1"));
			tooltip.add(new TextComponent("Shift Left: +10 | Shift Right: -10"));
			tooltip.add(new TextComponent("Ctrl Left: +100 | Ctrl Right: -100"));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (speedButton != null && speedButton.m_198029_() && !(currentUsePositionSync)) {
			// Speed tooltip
			List<Component> tooltip = new ArrayList<>();
			Map<String, Double> defaults = this.getDefaultAttributeValues();
			double displayValue = (currentSpeed == -1) ? defaults.getOrDefault("Spd", 0.25) : currentSpeed;
			String value = String.format("%.2f", displayValue);
			Component titleLine = new TextComponent("Movement Speed: " + value)
					.m_130938_(style -> style.m_178520_(0xFFFF00)); // Yellow color
			tooltip.add(titleLine);
			tooltip.add(new TextComponent("Left: +0.01 | Right: -0.01"));
			tooltip.add(new TextComponent("Shift Left: +0.05 | Shift Right: -0.05"));
			tooltip.add(new TextComponent("Ctrl Left: +0.1 | Ctrl Right: -0.1"));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (damageButton != null && damageButton.m_198029_() && !(currentUsePositionSync)) {
			// Damage tooltip
			List<Component> tooltip = new ArrayList<>();
			Map<String, Double> defaults = this.getDefaultAttributeValues();
			double displayValue = (currentDamage == -1) ? defaults.getOrDefault("Dmg", 1.0) : currentDamage;
			String value = String.format("%.1f", displayValue);
			Component titleLine = new TextComponent("Attack Damage: " + value)
					.m_130938_(style -> style.m_178520_(0xFF8800)); // Orange color
			tooltip.add(titleLine);
			tooltip.add(new TextComponent("Left: +0.5 | Right: -0.5"));
			tooltip.add(new TextComponent("Shift Left: +1 | Shift Right: -1"));
			tooltip.add(new TextComponent("Ctrl Left: +5 | Ctrl Right: -5"));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (attackSpeedButton != null && attackSpeedButton.m_198029_() && !(currentUsePositionSync)) {
			// Attack Speed tooltip
			List<Component> tooltip = new ArrayList<>();
			Map<String, Double> defaults = this.getDefaultAttributeValues();
			double displayValue = (currentAttackSpeed == -1) ? defaults.getOrDefault("AS", 1.0) : currentAttackSpeed;
			String value = String.format("%.2f", displayValue);
			Component titleLine = new TextComponent("Attack Speed: " + value)
					.m_130938_(style -> style.m_178520_(0xFF00FF)); // Magenta color
			tooltip.add(titleLine);
			tooltip.add(new TextComponent("Left: +0.05 | Right: -0.05"));
			tooltip.add(new TextComponent("Shift Left: +0.1 | Shift Right: -0.1"));
			tooltip.add(new TextComponent("Ctrl Left: +0.5 | Ctrl Right: -0.5"));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (armorButton != null && armorButton.m_198029_() && !(currentUsePositionSync)) {
			// Armor tooltip
			List<Component> tooltip = new ArrayList<>();
			Map<String, Double> defaults = this.getDefaultAttributeValues();
			double displayValue = (currentArmor == -1) ? defaults.getOrDefault("Arm", 0.0) : currentArmor;
			String value = String.format("%.1f", displayValue);
			Component titleLine = new TextComponent("Armor: " + value).m_130938_(style -> style.m_178520_(0x888888)); // Gray
			tooltip.add(titleLine);
			tooltip.add(new TextComponent("Left: +0.5 | Right: -0.5"));
			tooltip.add(new TextComponent("Shift Left: +1 | Shift Right: -1"));
			tooltip.add(new TextComponent("Ctrl Left: +10 | Ctrl Right: -10"));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (knockbackButton != null && knockbackButton.m_198029_() && !(currentUsePositionSync)) {
			// Knockback Resistance tooltip
			List<Component> tooltip = new ArrayList<>();
			// An unset toggle shows False, matching its off texture.
			double displayValue = (currentKnockback == -1) ? 0.0 : currentKnockback;
			boolean enabled = displayValue >= 0.5;
			int color = enabled ? 0x00FF00 : 0xFF0000; // Green if true, red if false
			Component tooltipLine = new TextComponent("Knockback Resist: " + (enabled ? "True" : "False"))
					.m_130938_(style -> style.m_178520_(color));
			tooltip.add(tooltipLine);
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (fallDamageButton != null && fallDamageButton.m_198029_() && !(currentUsePositionSync)) {
			// Fall Damage Immunity tooltip
			List<Component> tooltip = new ArrayList<>();
			double displayValue = (currentFallDamage == -1) ? 0.0 : currentFallDamage;
			boolean enabled = displayValue >= 0.5;
			int color = enabled ? 0x00FF00 : 0xFF0000; // Green if true, red if false
			Component tooltipLine = new TextComponent("No Fall Damage: " + (enabled ? "True" : "False"))
					.m_130938_(style -> style.m_178520_(color));
			tooltip.add(tooltipLine);
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (invulnerableButton != null && invulnerableButton.m_198029_() && !(currentUsePositionSync)) {
			// Invulnerable tooltip
			List<Component> tooltip = new ArrayList<>();
			double displayValue = (currentInvulnerable == -1) ? 0.0 : currentInvulnerable;
			boolean enabled = displayValue >= 0.5;
			int color = enabled ? 0x00FF00 : 0xFF0000; // Green if true, red if false
			Component tooltipLine = new TextComponent("Invulnerable: " + (enabled ? "True" : "False"))
					.m_130938_(style -> style.m_178520_(color));
			tooltip.add(tooltipLine);
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (fireImmunityButton != null && fireImmunityButton.m_198029_() && !(currentUsePositionSync)) {
			// Fire Immunity tooltip
			List<Component> tooltip = new ArrayList<>();
			double displayValue = (currentFireImmunity == -1) ? 0.0 : currentFireImmunity;
			boolean enabled = displayValue >= 0.5;
			int color = enabled ? 0x00FF00 : 0xFF0000; // Green if true, red if false
			Component tooltipLine = new TextComponent("Fire Immunity: " + (enabled ? "True" : "False"))
					.m_130938_(style -> style.m_178520_(color));
			tooltip.add(tooltipLine);
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (noGravityButton != null && noGravityButton.m_198029_() && !(currentUsePositionSync)) {
			// No Gravity tooltip
			List<Component> tooltip = new ArrayList<>();
			double displayValue = (currentNoGravity == -1) ? 0.0 : currentNoGravity;
			boolean enabled = displayValue >= 0.5;
			int color = enabled ? 0x00FF00 : 0xFF0000; // Green if true, red if false
			Component tooltipLine = new TextComponent("No Gravity: " + (enabled ? "True" : "False"))
					.m_130938_(style -> style.m_178520_(color));
			tooltip.add(tooltipLine);
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (combatButton != null && combatButton.m_198029_() && !(currentUsePositionSync)) {
			// Combat tooltip
			List<Component> tooltip = new ArrayList<>();
			// An unset combat value reads as True here, as it does for the aggression, attack goal
			// and custom equipment buttons.
			double displayValue = (currentCombat == -1) ? 1.0 : currentCombat; // Default to true
			boolean enabled = displayValue >= 0.5;
			int color = enabled ? 0x00FF00 : 0xFF0000; // Green if true, red if false
			Component tooltipLine = new TextComponent("Combat: " + (enabled ? "True" : "False"))
					.m_130938_(style -> style.m_178520_(color));
			tooltip.add(tooltipLine);
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (equipmentButton != null && equipmentButton.m_198029_() && !(currentUsePositionSync)) {
			// Equipment tooltip
			List<Component> tooltip = new ArrayList<>();
			double combatValue = (currentCombat == -1) ? 1.0 : currentCombat;
			boolean combatEnabled = combatValue >= 0.5;
			// Custom equipment counts as present when any stored stack has m_41619_() false,
			// whatever slot is being edited.
			boolean hasCustomEquipment = customEquipmentItems.values().stream()
					.anyMatch(item -> item != null && !item.m_41619_());

			if (!combatEnabled) {
				tooltip.add(new TextComponent("Default Equipment: Disabled")
						.m_130938_(style -> style.m_178520_(0x808080))); // Gray
				tooltip.add(new TextComponent("Enable Combat first")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			} else if (hasCustomEquipment) {
				tooltip.add(new TextComponent("Default Equipment: Disabled")
						.m_130938_(style -> style.m_178520_(0x808080))); // Gray
				tooltip.add(new TextComponent("Disable Custom Equipment first")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			} else {
				boolean displayValue = currentUseDefaultEquipment >= 0.5;
				int color = displayValue ? 0x00FF00 : 0xFF0000; // Green if true, red if false
				Component tooltipLine = new TextComponent("Default Equipment: " + (displayValue ? "True" : "False"))
						.m_130938_(style -> style.m_178520_(color));
				tooltip.add(tooltipLine);
				tooltip.add(new TextComponent("Spawns with natural equipment")
						.m_130938_(style -> style.m_178520_(0xAAAAAA))); // Light gray
				tooltip.add(new TextComponent("(axes, bows, armor, etc.)")
						.m_130938_(style -> style.m_178520_(0xAAAAAA))); // Light gray
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (customEquipmentButton != null && customEquipmentButton.m_198029_() && !(currentUsePositionSync)) {
			// Custom Equipment tooltip
			List<Component> tooltip = new ArrayList<>();
			double combatValue = (currentCombat == -1) ? 1.0 : currentCombat;
			// Combat off takes priority over default equipment in choosing which reason is shown.
			boolean combatEnabled = combatValue >= 0.5;
			boolean defaultEquipmentEnabled = currentUseDefaultEquipment >= 0.5;

			if (!combatEnabled) {
				tooltip.add(new TextComponent("Custom Equipment: Disabled")
						.m_130938_(style -> style.m_178520_(0x808080))); // Gray
				tooltip.add(new TextComponent("Enable Combat first")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			} else if (defaultEquipmentEnabled) {
				tooltip.add(new TextComponent("Custom Equipment: Disabled")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
				tooltip.add(new TextComponent("Disable Default Equipment first")
						.m_130938_(style -> style.m_178520_(0xAAAAAA))); // Light gray
			} else {
				// Show current slot and selected item
				String slotName = switch (currentCustomEquipmentSlot) {
					case "NONE" -> "None";
					case "MAINHAND" -> "Main Hand";
					case "HEAD" -> "Helmet";
					case "CHEST" -> "Chestplate";
					case "LEGS" -> "Leggings";
					case "FEET" -> "Boots";
					default -> "None";
				};

				ItemStack selectedItem = customEquipmentItems.get(currentCustomEquipmentSlot);
				boolean hasItem = selectedItem != null && !selectedItem.m_41619_();
				boolean isNone = currentCustomEquipmentSlot.equals("NONE");

				// Color logic: Green only when slot is selected AND item is chosen, Red
				// otherwise
				int color;
				if (isNone || !hasItem) {
					color = 0xFF0000; // Red when None selected or no item chosen
				} else {
					color = 0x00FF00; // Green only when slot selected AND item chosen
				}

				tooltip.add(new TextComponent("Custom Equipment: " + slotName)
						.m_130938_(style -> style.m_178520_(color)));

				if (hasItem) {
					tooltip.add(new TextComponent("Item: " + selectedItem.m_41786_().getString())
							.m_130938_(style -> style.m_178520_(0xAAAAAA))); // Light gray
				} else if (!isNone) {
					tooltip.add(new TextComponent("No item selected")
							.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
				}

				tooltip.add(new TextComponent("Left Click: Cycle slot")
						.m_130938_(style -> style.m_178520_(0xAAAAAA))); // Light gray
				tooltip.add(new TextComponent("Right Click: Select item")
						.m_130938_(style -> style.m_178520_(0xAAAAAA))); // Light gray
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (pickableButton != null && pickableButton.m_198029_() && !(currentUsePositionSync)) {
			// Pickable tooltip
			List<Component> tooltip = new ArrayList<>();
			// Only allow pickable if entity height * scale <= 0.5
			boolean allowPickable = false;
			// The same size lookup and 0.5 limit as the pickable button, repeated here so the
			// tooltip can explain a greyed button.
			net.minecraft.world.entity.EntityType<?> entityType = selectedEntityType;
			if (entityType == null && selectedForgedFamiliar != null) {
				net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata meta = net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry
						.getMetadata(selectedForgedFamiliar);
				if (meta != null) {
					entityType = net.minecraftforge.registries.ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
				}
			}
			if (entityType != null) {
				float height = entityType.m_20680_().f_20378_;
				allowPickable = height * currentScale <= 0.5f;
			}
			if (!allowPickable) {
				tooltip.add(new TextComponent("Pickable: Too Large").m_130938_(style -> style.m_178520_(0x808080)));
				tooltip.add(new TextComponent("Entity height * scale must be <= 0.5")
						.m_130938_(style -> style.m_178520_(0xFF0000)));
			} else {
				int color = currentIsPickable ? 0x00FF00 : 0xFF0000;
				String stateText = currentIsPickable ? "Enabled" : "Disabled";
				tooltip.add(new TextComponent("Pickable: " + stateText).m_130938_(style -> style.m_178520_(color)));
				tooltip.add(new TextComponent("Left Click: Toggle").m_130938_(style -> style.m_178520_(0x00FFFF)));
				tooltip.add(new TextComponent("Right Click: Preview").m_130938_(style -> style.m_178520_(0xFFD700)));
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (pickableXButton != null && pickableXButton.m_198029_()) {
			// Pickable X offset tooltip
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent("X: " + String.format("%.2f", currentPickableOffsetX))
					.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (pickableYButton != null && pickableYButton.m_198029_()) {
			// Pickable Y height offset tooltip
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent("Y: " + String.format("%.2f", currentPickableOffsetY))
					.m_130938_(style -> style.m_178520_(0x5555FF))); // Blue
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (pickableZButton != null && pickableZButton.m_198029_()) {
			// Pickable Z offset tooltip
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent("Z: " + String.format("%.2f", currentPickableOffsetZ))
					.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (rideableXButton != null && rideableXButton.m_198029_()) {
			// Rideable X offset tooltip
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent("X: " + String.format("%.2f", currentRideableOffsetX))
					.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (rideableYButton != null && rideableYButton.m_198029_()) {
			// Rideable Y height offset tooltip
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent("Y: " + String.format("%.2f", currentRideableOffsetY))
					.m_130938_(style -> style.m_178520_(0x5555FF))); // Blue
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (rideableZButton != null && rideableZButton.m_198029_()) {
			// Rideable Z offset tooltip
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent("Z: " + String.format("%.2f", currentRideableOffsetZ))
					.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (rideableButton != null && rideableButton.m_198029_() && !(currentUsePositionSync)) {
			// Rideable tooltip
			List<Component> tooltip = new ArrayList<>();
			boolean allowRideable = false;
			net.minecraft.world.entity.EntityType<?> entityType = selectedEntityType;
			if (entityType == null && selectedForgedFamiliar != null) {
				net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata meta = net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry
						.getMetadata(selectedForgedFamiliar);
				if (meta != null) {
					entityType = net.minecraftforge.registries.ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
				}
			}
			if (entityType != null) {
				float height = entityType.m_20680_().f_20378_;
				allowRideable = height * currentScale >= 2.2f; // 2.2 is height of a Ravager
			}
			if (!allowRideable) {
				tooltip.add(new TextComponent("Rideable: Too Small").m_130938_(style -> style.m_178520_(0x808080))); // Gray
				tooltip.add(new TextComponent("Entity height * scale must be >= 2.2 (Ravager size)")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			} else {
				int color = currentIsRideable ? 0x00FF00 : 0xFF0000;
				String stateText = currentIsRideable ? "Enabled" : "Disabled";
				tooltip.add(new TextComponent("Rideable: " + stateText).m_130938_(style -> style.m_178520_(color)));
				tooltip.add(new TextComponent("Left Click: Toggle").m_130938_(style -> style.m_178520_(0x00FFFF)));
				tooltip.add(new TextComponent("Right Click: Preview").m_130938_(style -> style.m_178520_(0xFFD700)));
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (aggressionButton != null && aggressionButton.m_198029_() && !(currentUsePositionSync)) {
			// Aggression tooltip
			List<Component> tooltip = new ArrayList<>();
			// Unset combat counts as on, matching the aggression button's own check.
			double combatValue = (currentCombat == -1) ? 1.0 : currentCombat;
			boolean combatEnabled = combatValue >= 0.5;

			if (!combatEnabled) {
				tooltip.add(new TextComponent("Aggression: Disabled")
						.m_130938_(style -> style.m_178520_(0x808080))); // Gray
				tooltip.add(new TextComponent("Enable Combat first")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			} else {
				// The switches over the aggression level cover all four levels, so each has a
				// name, description and colour.
				String levelName = switch (currentAggressionLevel) {
					case PASSIVE -> "Passive";
					case SELF_DEFENSE -> "Self Defence";
					case GUARDING -> "Guarding";
					case AGGRESSIVE -> "Aggressive";
				};
				String description = switch (currentAggressionLevel) {
					case PASSIVE -> "Does not attack";
					case SELF_DEFENSE -> "Only attacks when attacked";
					case GUARDING -> "Defends player";
					case AGGRESSIVE -> "Attacks all hostiles";
				};
				int color = switch (currentAggressionLevel) {
					case PASSIVE -> 0x00FF00;
					case SELF_DEFENSE -> 0xFFFF00;
					case GUARDING -> 0xFF8800;
					case AGGRESSIVE -> 0xFF0000;
				};

				tooltip.add(new TextComponent("Aggression: " + levelName)
						.m_130938_(style -> style.m_178520_(color)));
				tooltip.add(new TextComponent(description)
						.m_130938_(style -> style.m_178520_(0xAAAAAA))); // Light gray instruction
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (attackGoalButton != null && attackGoalButton.m_198029_() && !(currentUsePositionSync)) {
			// Attack Goal tooltip
			List<Component> tooltip = new ArrayList<>();
			double combatValue = (currentCombat == -1) ? 1.0 : currentCombat;
			boolean combatEnabled = combatValue >= 0.5;

			if (!combatEnabled) {
				tooltip.add(new TextComponent("Attack Goal: Disabled")
						.m_130938_(style -> style.m_178520_(0x808080))); // Gray
				tooltip.add(new TextComponent("Enable Combat first")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			} else if (currentSelectedAttackGoal.isEmpty()) {
				// Default state: Forced Melee
				tooltip.add(new TextComponent("Attack: Forced Melee")
						.m_130938_(style -> style.m_178520_(0xFFAA00))); // Orange
				tooltip.add(new TextComponent("Left-click: Forced Ranged")
						.m_130938_(style -> style.m_178520_(0x888888))); // Light gray instruction
			} else if (currentSelectedAttackGoal.equals("FORCED_RANGED")) {
				// Forced Ranged state
				tooltip.add(new TextComponent("Attack: Forced Ranged")
						.m_130938_(style -> style.m_178520_(0x00AAFF))); // Light blue
				tooltip.add(new TextComponent("Uses RangedAttackGoal if available")
						.m_130938_(style -> style.m_178520_(0x888888))); // Light gray instruction
				tooltip.add(new TextComponent("Left-click: Existing Goals")
						.m_130938_(style -> style.m_178520_(0x888888))); // Light gray instruction
			} else if (currentSelectedAttackGoal.equals("GOAL_SEARCH")) {
				// Goal Search state
				tooltip.add(new TextComponent("Attack: Existing Goals")
						.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
				tooltip.add(new TextComponent("Right-click: Select from dropdown")
						.m_130938_(style -> style.m_178520_(0x888888))); // Light gray instruction
				tooltip.add(new TextComponent("Left-click: Forced Melee")
						.m_130938_(style -> style.m_178520_(0x888888))); // Light gray instruction
			} else {
				// Specific goal selected
				String goalName = currentSelectedAttackGoal
						.substring(currentSelectedAttackGoal.lastIndexOf('.') + 1);
				tooltip.add(new TextComponent("Attack: " + goalName)
						.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
				tooltip.add(new TextComponent("Left-click: Forced Melee")
						.m_130938_(style -> style.m_178520_(0x888888))); // Light gray instruction
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (movementTypeButton != null && movementTypeButton.m_198029_() && !(currentUsePositionSync)) {
			// Movement Type tooltip
			List<Component> tooltip = new ArrayList<>();
			// Covers the three movement types, so every type has a colour.
			int color = switch (currentMovementType) {
				case WALKING -> 0x00FF00; // Green
				case FLYING -> 0xFFD700; // Yellow/Gold
				case SWIMMING -> 0x00FFFF; // Cyan
			};

			tooltip.add(new TextComponent("Movement Type: " + currentMovementType.getDisplayName())
					.m_130938_(style -> style.m_178520_(color)));

			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (inventoryButton != null && inventoryButton.m_198029_() && !(currentUsePositionSync)) {
			// Inventory toggle tooltip
			List<Component> tooltip = new ArrayList<>();
			// A disabled inventory shows no click hints, since only a left click does anything
			// then.
			if (currentHasInventory) {
				tooltip.add(new TextComponent("Inventory: Enabled")
						.m_130938_(style -> style.m_178520_(0x00FF00))); // Green
				tooltip.add(new TextComponent("Left Click: Disable")
						.m_130938_(style -> style.m_178520_(0x00FFFF))); // Cyan
				tooltip.add(new TextComponent("Right Click: Preview")
						.m_130938_(style -> style.m_178520_(0xFFD700))); // Gold
			} else {
				tooltip.add(new TextComponent("Inventory: Disabled")
						.m_130938_(style -> style.m_178520_(0xFF0000))); // Red
			}

			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (rarityButton != null && rarityButton.m_198029_()) {
			// Title-cases the enum name: LEGENDARY becomes Legendary.
			String rarityText = selectedRarity.toString().substring(0, 1).toUpperCase()
					+ selectedRarity.toString().substring(1).toLowerCase();
			List<Component> tooltip = new ArrayList<>();
			tooltip.add(new TextComponent("Rarity: " + rarityText));
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (syncModeButton != null && syncModeButton.m_198029_()) {
			// Sync mode tooltip
			List<Component> tooltip = new ArrayList<>();

			if (currentUsePositionSync) {
				// Simple Familiar mode
				TextComponent simpleModeText = new TextComponent("Simple Familiar");
				simpleModeText.m_6270_(simpleModeText.m_7383_().m_131140_(net.minecraft.ChatFormatting.AQUA));
				tooltip.add(simpleModeText);

				tooltip.add(new TextComponent("Anchored to the player"));

				TextComponent warningText = new TextComponent("Most entities will work safely in this mode.");
				warningText.m_6270_(warningText.m_7383_().m_131140_(net.minecraft.ChatFormatting.GREEN));
				tooltip.add(warningText);
			} else {
				// Dynamic Familiar mode
				TextComponent dynamicModeText = new TextComponent("Dynamic Familiar");
				dynamicModeText.m_6270_(dynamicModeText.m_7383_().m_131140_(net.minecraft.ChatFormatting.GOLD));
				tooltip.add(dynamicModeText);

				tooltip.add(new TextComponent("Uses entity AI for movement"));

				TextComponent warningText = new TextComponent(
						"Warning: Some entities may not render or function properly due to compatibility issues.");
				warningText.m_6270_(warningText.m_7383_().m_131140_(net.minecraft.ChatFormatting.RED));
				tooltip.add(warningText);
			}

			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (nameTagButton != null && nameTagButton.m_198029_()) {
			// Create tooltip text
			List<Component> tooltip = new ArrayList<>();
			// In sync mode the T button is inactive, so this tooltip explains why.
			if (currentUsePositionSync) {
				// Show warning tooltip for disabled name tag
				Component disabledTooltip = new TextComponent("Name Tags are disabled in Position Sync mode")
						.m_130938_(s -> s.m_131140_(net.minecraft.ChatFormatting.RED));
				tooltip.add(disabledTooltip);
			} else {
				tooltip.add(new TextComponent("Toggle name tag"));
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (soundButton != null && soundButton.m_198029_() && soundButton.f_93623_) {
			// Sound selection tooltip
			List<Component> tooltip = new ArrayList<>();

			if (currentAmbientSoundId == null) {
				Component disabledTooltip = new TextComponent("No Sound Selected")
						.m_130938_(s -> s.m_131140_(net.minecraft.ChatFormatting.RED));
				tooltip.add(disabledTooltip);
			} else {
				// Only the path part given by m_135815_ is shown, not the namespace.
				String soundName = currentAmbientSoundId.m_135815_();
				Component soundTooltip = new TextComponent("Sound: " + soundName)
						.m_130938_(s -> s.m_131140_(net.minecraft.ChatFormatting.GREEN));
				tooltip.add(soundTooltip);
			}

			// Add mode-specific description
			if (currentUsePositionSync) {
				tooltip.add(new TextComponent("Ambient sound for Simple mode").m_130938_(s -> s.m_178520_(0xAAAAAA)));
			} else {
				tooltip.add(
						new TextComponent("Sound when on shoulder (pickable)").m_130938_(s -> s.m_178520_(0xAAAAAA)));
			}

			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (renderToggleButton != null && renderToggleButton.m_198029_()) {
			// Only show render tooltips if no dropdowns are open
			if (!isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen
					&& !isPickablePreviewOpen) {
				// Show render tooltip
				List<Component> tooltip = new ArrayList<>();
				Component tooltipText;
				if (net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings.getInstance().useGeckoLibRender) {
					tooltipText = new TextComponent("Render Style: Animation")
							.m_130938_(style -> style.m_178520_(0xFFAA00)); // Orange
				} else {
					tooltipText = new TextComponent("Render Style: Follow")
							.m_130938_(style -> style.m_178520_(0x55FF55)); // Light green
				}
				tooltip.add(tooltipText);
				m_96597_(poseStack, tooltip, mouseX, mouseY);
			}
		} else if (deleteButton != null && deleteButton.m_198029_()) {
			// Delete button tooltip
			List<Component> tooltip = new ArrayList<>();
			// The delete button's f_93623_ flag was set by its render this frame, so it matches
			// the selection.
			if (!deleteButton.f_93623_) {
				// Button is disabled
				Component disabledTooltip = new TextComponent("No Familiar Selected")
						.m_130938_(s -> s.m_131140_(net.minecraft.ChatFormatting.RED));
				tooltip.add(disabledTooltip);
			} else if (showDeleteConfirmation && System.currentTimeMillis() - deleteConfirmationTime <= 3000) {
				// In confirmation state
				Component confirmTooltip = new TextComponent("Are you sure?")
						.m_130938_(s -> s.m_131140_(net.minecraft.ChatFormatting.RED));
				tooltip.add(confirmTooltip);
			} else {
				// Normal state
				Component normalTooltip = new TextComponent("Delete Familiar")
						.m_130938_(s -> s.m_131140_(net.minecraft.ChatFormatting.RED));
				tooltip.add(normalTooltip);
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (createButton != null && createButton.m_198029_()) {
			// Create/save button tooltip
			List<Component> tooltip = new ArrayList<>();
			// Matches the button label chosen by updateCreateButtonText.
			if (this.selectedForgedFamiliar != null) {
				// Editing existing familiar
				Component normalTooltip = new TextComponent("Save changes");
				tooltip.add(normalTooltip);
			} else {
				// Creating new familiar
				Component normalTooltip = new TextComponent("Create Forged Familiar");
				tooltip.add(normalTooltip);
			}
			m_96597_(poseStack, tooltip, mouseX, mouseY);
		} else if (forgedScrollPanel != null
				&& !(isEntityDropdownOpen || isSoundDropdownOpen || isAttackGoalDropdownOpen)) {
			// Check forged familiar buttons for hover and show tooltips
			for (ForgedFamiliarButton button : forgedScrollPanel.buttons) {
				// Hover test uses the scrolled position, then the original Y is restored
				int originalY = button.f_93621_;
				button.f_93621_ = (originalY - forgedScrollPanel.scrollOffset);
				boolean hovered = button.m_5953_(mouseX, mouseY);
				button.f_93621_ = originalY;
				if (hovered) {
					poseStack.m_85836_();
					poseStack.m_85837_(0, 0, 500); // Ensure tooltips render above other UI elements
					// Only the first hovered grid button gets a tooltip, drawn 500 forward in Z.
					button.m_7428_(poseStack, mouseX, mouseY);
					poseStack.m_85849_();
					break;
				}
			}
		}
	}
    
    /**
     * Handle clicking on a forged familiar in the explorer
     * @param familiarId The ResourceLocation of the clicked familiar
     */
    private void selectForgedFamiliar(ResourceLocation familiarId) {
        // Store the selected ID
        selectedForgedFamiliar = familiarId;
        // Loading a familiar clears any dropdown-picked type, so the pickable, rideable, sound and
        // tooltip code fall back to the familiar's stored entity type.
        selectedEntityType = null; // Clear entity type when selecting forged familiar
        lastAutoScaledEntity = null; // Reset auto-scale tracking for new selection
        
        // Close any open preview panels
        closePickablePreviewPanel();
        closeRideablePreviewPanel();
        
        // Reset delete confirmation state when switching selections
        showDeleteConfirmation = false;
        // Confirmation is cleared on every switch, so an armed delete never applies to a different
        // familiar.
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
        // With no registry entry, only the selection, the cleared type, the closed panels and the
        // confirmation change; the form keeps its previous values.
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
            // The name tag flag is loaded separately, and saving stored it as false whenever sync
            // mode was on.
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
            // Stored as a boolean but edited as a double, so it is mapped to 1.0 or 0.0.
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
            // The stored slot count replaces whatever the last pick or edit left.
            currentInventorySlots = metadata.getInventorySize();
            
            // Reset manual editing flags since we're loading existing settings
            pickableManuallySet = false;
            // Loaded values count as automatic, so a later scale change may switch pickable or
            // rideable on.
            rideableManuallySet = false;
            
            // Load custom equipment
            customEquipmentItems.clear();
            customEquipmentItems.putAll(metadata.getCustomEquipment());
            
            // Determine which equipment slot has items for the dropdown
            currentCustomEquipmentSlot = "NONE";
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
        // The fields get the "Name..." and "Description..." placeholders. createForgedFamiliar
        // treats those exact strings as empty, so the placeholders never reach a saved familiar.
        descriptionBox.setValue("Description...");
        
        // Step 6: Reset preserved values
        preservedDisplayName = "Name...";
        preservedDescription = "Description...";
        
        // Step 7: Reset configuration values
        currentScale = 0.7f;
        currentMenuScale = 1.0f;
        currentYOffset = 0;
        selectedRarity = FamiliarRarity.COMMON;
        // Stats and toggles are not reset here; initializeAttributeValues resets them once a type
        // is picked from the dropdown that this method opens.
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

    /**
     * Routes every press through the modal layers in order: entity dropdown, pickable panel,
     * rideable panel, inventory panel, sound dropdown, custom equipment dropdown, attack goal
     * dropdown. The first open layer handles or swallows the press, closing itself when the press
     * lands outside it; only when none is open do the widgets receive it.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Handle entity dropdown clicks first
        if (isEntityDropdownOpen) {
            // Repeats the geometry of render's hover test: a box 139 wide over the grid area, a
            // 20-pixel search strip and up to ten 20-pixel rows.
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69;
            int dropdownY = windowCenterY - 100;
            int dropdownWidth = 139;
            int searchBarHeight = 20;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            int scrollbarWidth = 6;
            
            // Filter items
            List<EntityType<?>> filteredList = allEntityTypes;
            if (!searchText.isEmpty()) {
                String searchLower = searchText.toLowerCase();
                filteredList = allEntityTypes.stream()
                        .filter(type -> {
                            ResourceLocation id = ForgeRegistries.ENTITIES.getKey(type);
                            return id.toString().toLowerCase().contains(searchLower) ||
                                   ForgedFamiliarCreationRenderHelper.formatEntityName(id).toLowerCase().contains(searchLower);
                        })
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            // The box height shrinks with the filtered list: 3 matches give 3 * 20 + 20 = 80
            // pixels, so a press lower down counts as outside and closes the dropdown.
            int totalHeight = visibleHeight + searchBarHeight;
            
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                mouseY >= dropdownY && mouseY < dropdownY + totalHeight) {
                
                // Click on search bar
                if (mouseY >= dropdownY && mouseY < dropdownY + searchBarHeight) {
                    // Focusing the search is the only effect; the list and scroll stay as they
                    // are.
                    searchBarFocused = true;
                    return true;
                }
                
                // Check if clicking on scrollbar
                int maxScroll = Math.max(0, contentHeight - visibleHeight);
                // maxScroll is positive only with more than ten matches: 25 matches give 500 - 200
                // = 300 pixels of scroll.
                if (maxScroll > 0 && button == 0) { // Left click only for scrollbar
                    int scrollbarX = dropdownX + dropdownWidth - scrollbarWidth - 2;
                    if (mouseX >= scrollbarX && mouseX < scrollbarX + scrollbarWidth) {
                        // Calculate scrollbar bounds
                        int thumbHeight = Math.max(visibleHeight * visibleHeight / contentHeight, 20);
                        int thumbY;
                        if (maxScroll > 0) {
                            // Account for search bar - scrollbar starts under search bar
                            thumbY = (dropdownY + searchBarHeight) + 
                                    (int)((float)(visibleHeight - thumbHeight) * dropdownScrollOffset / maxScroll);
                        } else {
                            thumbY = dropdownY + searchBarHeight;
                        }
                        
                        // A press on the track off the thumb starts no drag and is handled as a
                        // row press below.
                        if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                            isDraggingScrollbar = true;
                            dragStartY = (int)mouseY;
                            dragStartOffset = dropdownScrollOffset;
                            return true;
                        }
                    }
                }
                
                // Click on item in list
                int listStartY = dropdownY + searchBarHeight;
                if (mouseY >= listStartY && mouseY < dropdownY + totalHeight) {
                    // Pixel arithmetic again: an offset of 45 and a press 30 pixels below the list
                    // top give (30 + 45) / 20 = 3.
                    int clickedIndex = ((int)mouseY - listStartY + dropdownScrollOffset) / itemHeight;
                    if (clickedIndex >= 0 && clickedIndex < filteredList.size()) {
                        // Picking a type ends editing of any familiar and starts a fresh creation:
                        // panels close, the sound is cleared, menu scale is auto-set, the manual
                        // flags and slot count reset, stats reload and goals are rescanned.
                        selectedEntityType = filteredList.get(clickedIndex);
                        selectedForgedFamiliar = null;
                        // Close preview panels when selecting new entity
                        closePickablePreviewPanel();
                        closeRideablePreviewPanel();
                        // Clear sound when selecting new entity
                        currentAmbientSoundId = null;
                        // Trigger auto-scale when selecting new entity
                        applyAutoScaleForEntity(selectedEntityType);
                        // Track that we've auto-scaled this entity
                        lastAutoScaledEntity = selectedEntityType;
                        // Reset manual pickable/rideable flags
                        pickableManuallySet = false;
                        rideableManuallySet = false;
                        currentInventorySlots = 9; // Reset inventory to default
                        
                        // Auto-set pickable/rideable for small/large entities after auto-scale
                        float entityHeight = selectedEntityType.m_20680_().f_20378_;
                        float scaledHeight = entityHeight * currentScale;
                        // Pickable and rideable are switched on here without looking at the manual
                        // flags, which were just cleared. currentScale is whatever was left from
                        // before, since applyAutoScaleForEntity does not change it.
                        if (scaledHeight <= 0.5f && !currentIsPickable) {
                            currentIsPickable = true;
                        }
                        if (scaledHeight >= 2.2f && !currentIsRideable) {
                            currentIsRideable = true;
                        }
                        
                        // Initialize attribute values for the new entity
                        initializeAttributeValues();
                        // Closing and clearing the search here means the next opening starts
                        // unfiltered.
                        isEntityDropdownOpen = false;
                        searchText = "";
                        searchBarFocused = false;
                        
                        // Unregister current preview entity and clear cache
                        unregisterPreviewEntity();
                        // The next preview frame builds its entity fresh for the new type.
                        ForgedFamiliarCreationRenderHelper.clearEntityCache();
                        
                        // Update create button text
                        updateCreateButtonText();
                        
                        // Scan entity for attack goals
                        ResourceLocation entityTypeId = ForgeRegistries.ENTITIES.getKey(selectedEntityType);
                        if (entityTypeId != null) {
                            scanEntityAttackGoals(entityTypeId);
                        }
                        
                        // Play UI click sound
                        f_96541_.f_91074_.m_5496_(SoundEvents.f_12490_, 1.0f, 1.0f);
                        return true;
                    }
                }
                
                return true; // Click inside dropdown but on empty area
            }
            
            // Click outside dropdown - close it
            isEntityDropdownOpen = false;
            // Only focus is cleared; the search text stays until the dropdown is reopened through
            // the add button path or a pick clears it.
            searchBarFocused = false;
            return true; // Consume the click to prevent it from passing through
        }
        
        // Handle pickable preview panel clicks - block all background clicks while open
        if (isPickablePreviewOpen) {
            // Check if click is within window bounds
            int centerX = f_96543_ / 2;
            int centerY = f_96544_ / 2;
            int windowWidth = 256;
            int windowHeight = 256;
            int windowX = centerX - windowWidth / 2;
            int windowY = centerY - windowHeight / 2;
            int scissorInsetY = 34;
            int scissorWindowY = windowY + scissorInsetY;
            int scissorWindowHeight = windowHeight - (scissorInsetY * 2);
            
            // Allow clicks on create button
            if (createButton != null && mouseX >= createButton.f_93620_ && mouseX <= createButton.f_93620_ + createButton.m_5711_() &&
                mouseY >= createButton.f_93621_ && mouseY <= createButton.f_93621_ + createButton.m_93694_()) {
                return super.m_6375_(mouseX, mouseY, button);
            }
            
            // Check if click is inside the window bounds
            if (mouseX >= windowX && mouseX <= windowX + windowWidth &&
                mouseY >= scissorWindowY && mouseY <= scissorWindowY + scissorWindowHeight) {
                // Click is on the window, pass to super
                return super.m_6375_(mouseX, mouseY, button);
            }
            
            // Click outside window - close panel
            closePickablePreviewPanel();
            // The press that closes the panel is swallowed and does nothing else.
            return true;
        }
        
        // Handle rideable preview panel clicks - block all background clicks while open
        if (isRideablePreviewOpen) {
            // Check if click is within window bounds
            int centerX = f_96543_ / 2;
            int centerY = f_96544_ / 2;
            int windowWidth = 256;
            int windowHeight = 256;
            int windowX = centerX - windowWidth / 2;
            int windowY = centerY - windowHeight / 2;
            int scissorInsetY = 34;
            int scissorWindowY = windowY + scissorInsetY;
            int scissorWindowHeight = windowHeight - (scissorInsetY * 2);
            
            // Allow clicks on create button
            if (createButton != null && mouseX >= createButton.f_93620_ && mouseX <= createButton.f_93620_ + createButton.m_5711_() &&
                mouseY >= createButton.f_93621_ && mouseY <= createButton.f_93621_ + createButton.m_93694_()) {
                return super.m_6375_(mouseX, mouseY, button);
            }
            
            // Check if click is inside the window bounds
            if (mouseX >= windowX && mouseX <= windowX + windowWidth &&
                mouseY >= scissorWindowY && mouseY <= scissorWindowY + scissorWindowHeight) {
                // Check if clicking on arrow buttons first
                boolean overRideableX = rideableXButton != null && mouseX >= rideableXButton.f_93620_ && mouseX <= rideableXButton.f_93620_ + rideableXButton.m_5711_() &&
                    mouseY >= rideableXButton.f_93621_ && mouseY <= rideableXButton.f_93621_ + rideableXButton.m_93694_();
                boolean overRideableY = rideableYButton != null && mouseX >= rideableYButton.f_93620_ && mouseX <= rideableYButton.f_93620_ + rideableYButton.m_5711_() &&
                    mouseY >= rideableYButton.f_93621_ && mouseY <= rideableYButton.f_93621_ + rideableYButton.m_93694_();
                boolean overRideableZ = rideableZButton != null && mouseX >= rideableZButton.f_93620_ && mouseX <= rideableZButton.f_93620_ + rideableZButton.m_5711_() &&
                    mouseY >= rideableZButton.f_93621_ && mouseY <= rideableZButton.f_93621_ + rideableZButton.m_93694_();
                
                if (overRideableX || overRideableY || overRideableZ) {
                    // Let arrow buttons handle their own clicks
                    return super.m_6375_(mouseX, mouseY, button);
                }
                
                if (button == 0) {
                    // Left click inside the window - start dragging the preview
                    isDraggingRideablePreview = true;
                    // A left press in the band away from the offset buttons starts dragging the
                    // riding preview; the drag handler then moves it by the total pointer travel
                    // from here.
                    rideableDragStartX = mouseX;
                    rideableDragStartY = mouseY;
                    rideableDragStartOffsetX = rideablePreviewDragX;
                    rideableDragStartOffsetY = rideablePreviewDragY;
                    return true;
                }
                
                // Other buttons - pass to super
                return super.m_6375_(mouseX, mouseY, button);
            }
            
            // Click outside window - close panel
            closeRideablePreviewPanel();
            // As with the pickable panel, a press outside the band only closes the panel.
            return true;
        }
        
        // Handle inventory preview panel clicks - block all background clicks while open
        if (isInventoryPreviewOpen) {
            // Check inventory add/remove slot buttons first
            boolean overAddButton = inventoryAddSlotButton != null &&
                mouseX >= inventoryAddSlotButton.f_93620_ && mouseX <= inventoryAddSlotButton.f_93620_ + inventoryAddSlotButton.m_5711_() &&
                mouseY >= inventoryAddSlotButton.f_93621_ && mouseY <= inventoryAddSlotButton.f_93621_ + inventoryAddSlotButton.m_93694_();
            boolean overRemoveButton = inventoryRemoveSlotButton != null &&
                mouseX >= inventoryRemoveSlotButton.f_93620_ && mouseX <= inventoryRemoveSlotButton.f_93620_ + inventoryRemoveSlotButton.m_5711_() &&
                mouseY >= inventoryRemoveSlotButton.f_93621_ && mouseY <= inventoryRemoveSlotButton.f_93621_ + inventoryRemoveSlotButton.m_93694_();
            
            if (overAddButton || overRemoveButton) {
                // Let buttons handle their own clicks
                return super.m_6375_(mouseX, mouseY, button);
            }
            
            // Check if click is within window bounds
            int imageWidth = 174;
            int imageHeight = 164;
            int guiLeft = (f_96543_ - imageWidth) / 2;
            int guiTop = (f_96544_ - imageHeight) / 2 - 30; // Move up 30 pixels
            
            // Allow clicks on create button
            if (createButton != null && mouseX >= createButton.f_93620_ && mouseX <= createButton.f_93620_ + createButton.m_5711_() &&
                mouseY >= createButton.f_93621_ && mouseY <= createButton.f_93621_ + createButton.m_93694_()) {
                return super.m_6375_(mouseX, mouseY, button);
            }
            
            // Check if click is inside the inventory window bounds
            if (mouseX >= guiLeft && mouseX <= guiLeft + imageWidth &&
                mouseY >= guiTop && mouseY <= guiTop + imageHeight) {
                // Click is on the inventory window, pass to super
                return super.m_6375_(mouseX, mouseY, button);
            }
            
            // Click outside window - close panel
            closeInventoryPreviewPanel();
            // Closing the panel does not change the slot count or the inventory flag.
            return true;
        }
        
        // Handle entity sound dropdown clicks
        if (isSoundDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69;
            int dropdownY = windowCenterY - 100;
            int dropdownWidth = 139;
            int searchBarHeight = 20;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            int scrollbarWidth = 6;
            
            // Filter items
            List<ForgedSoundLibrary.SoundEntry> filteredList = dropdownSoundList;
            if (!soundSearchText.isEmpty()) {
                String searchLower = soundSearchText.toLowerCase();
                filteredList = dropdownSoundList.stream()
                        .filter(entry -> entry.id.toString().toLowerCase().contains(searchLower))
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int totalHeight = visibleHeight + searchBarHeight;
            
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                mouseY >= dropdownY && mouseY < dropdownY + totalHeight) {
                
                // Click on search bar
                if (mouseY >= dropdownY && mouseY < dropdownY + searchBarHeight) {
                    soundSearchBarFocused = true;
                    return true;
                }
                
                // Check if clicking on scrollbar
                int maxScroll = Math.max(0, contentHeight - visibleHeight);
                if (maxScroll > 0 && button == 0) { // Left click only for scrollbar
                    int scrollbarX = dropdownX + dropdownWidth - scrollbarWidth - 2;
                    if (mouseX >= scrollbarX && mouseX < scrollbarX + scrollbarWidth) {
                        // Calculate scrollbar bounds
                        int thumbHeight = Math.max(visibleHeight * visibleHeight / contentHeight, 20);
                        int thumbY;
                        if (maxScroll > 0) {
                            thumbY = (dropdownY + searchBarHeight) + 
                                    (int)((float)(visibleHeight - thumbHeight) * soundDropdownScrollOffset / maxScroll);
                        } else {
                            thumbY = dropdownY + searchBarHeight;
                        }
                        
                        if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                            isDraggingSoundScrollbar = true;
                            soundDragStartY = (int)mouseY;
                            soundDragStartOffset = soundDropdownScrollOffset;
                            return true;
                        }
                    }
                }
                
                // Click on item in list
                int listStartY = dropdownY + searchBarHeight;
                if (mouseY >= listStartY && mouseY < dropdownY + totalHeight) {
                    int clickedIndex = ((int)mouseY - listStartY + soundDropdownScrollOffset) / itemHeight;
                    if (clickedIndex >= 0 && clickedIndex < filteredList.size()) {
                        ForgedSoundLibrary.SoundEntry selected = filteredList.get(clickedIndex);
                        // Only the id is stored; saving falls back to the entity's suggested sound
                        // only when this is null.
                        currentAmbientSoundId = selected.id;
                        // Play the selected sound for preview
                        playSoundPreview(selected);
                        isSoundDropdownOpen = false;
                        soundSearchText = "";
                        soundSearchBarFocused = false;
                        
                        // Mark that changes have been made
                        changesMade = true;
                        return true;
                    }
                }
                
                return true; // Click inside dropdown but on empty area
            }
            
            // Click outside dropdown - close it
            isSoundDropdownOpen = false;
            soundSearchBarFocused = false;
            return true; // Consume the click to prevent it from passing through
        }
        
        // Handle custom equipment dropdown clicks
        if (isCustomEquipmentDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69;
            int dropdownY = windowCenterY - 100;
            int dropdownWidth = 139;
            int searchBarHeight = 20;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            int scrollbarWidth = 6;
            
            // Filter items
            List<Item> filteredList = dropdownItemList;
            if (!customEquipmentSearchText.isEmpty()) {
                String searchLower = customEquipmentSearchText.toLowerCase();
                filteredList = dropdownItemList.stream()
                        .filter(item -> {
                            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
                            return itemId != null && itemId.toString().toLowerCase().contains(searchLower);
                        })
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int totalHeight = visibleHeight + searchBarHeight;
            
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                mouseY >= dropdownY && mouseY < dropdownY + totalHeight) {
                
                // Click on search bar
                if (mouseY >= dropdownY && mouseY < dropdownY + searchBarHeight) {
                    customEquipmentSearchBarFocused = true;
                    return true;
                }
                
                // Check if clicking on scrollbar
                int maxScroll = Math.max(0, contentHeight - visibleHeight);
                if (maxScroll > 0 && button == 0) { // Left click only for scrollbar
                    int scrollbarX = dropdownX + dropdownWidth - scrollbarWidth - 2;
                    if (mouseX >= scrollbarX && mouseX < scrollbarX + scrollbarWidth) {
                        // Calculate scrollbar bounds
                        int thumbHeight = Math.max(visibleHeight * visibleHeight / contentHeight, 20);
                        int thumbY;
                        if (maxScroll > 0) {
                            thumbY = (dropdownY + searchBarHeight) + 
                                    (int)((float)(visibleHeight - thumbHeight) * customEquipmentDropdownScrollOffset / maxScroll);
                        } else {
                            thumbY = dropdownY + searchBarHeight;
                        }
                        
                        if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                            isDraggingCustomEquipmentScrollbar = true;
                            customEquipmentDragStartY = (int)mouseY;
                            customEquipmentDragStartOffset = customEquipmentDropdownScrollOffset;
                            return true;
                        }
                    }
                }
                
                // Click on item in list
                int listStartY = dropdownY + searchBarHeight;
                if (mouseY >= listStartY && mouseY < dropdownY + totalHeight) {
                    int clickedIndex = ((int)mouseY - listStartY + customEquipmentDropdownScrollOffset) / itemHeight;
                    if (clickedIndex >= 0 && clickedIndex < filteredList.size()) {
                        Item selected = filteredList.get(clickedIndex);
                        if (selected == null) { // Empty slot
                            customEquipmentItems.remove(currentCustomEquipmentSlot);
                        } else {
                            customEquipmentItems.put(currentCustomEquipmentSlot, new ItemStack(selected));
                        }
                        isCustomEquipmentDropdownOpen = false;
                        customEquipmentSearchText = "";
                        customEquipmentSearchBarFocused = false;
                        
                        // Mark that changes have been made
                        changesMade = true;
                        return true;
                    }
                }
                
                return true; // Click inside dropdown but on empty area
            }
            
            // Click outside dropdown - close it
            isCustomEquipmentDropdownOpen = false;
            customEquipmentSearchBarFocused = false;
            return true; // Consume the click to prevent it from passing through
        }
        
        // Handle attack goal dropdown clicks
        if (isAttackGoalDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69;
            int dropdownY = windowCenterY - 100;
            int dropdownWidth = 139;
            int searchBarHeight = 20;
            int itemHeight = 16;
            int maxVisibleItems = 10;
            int scrollbarWidth = 4;
            
            // Filter items
            List<String> filteredList = availableAttackGoals;
            if (!attackGoalSearchText.isEmpty()) {
                String searchLower = attackGoalSearchText.toLowerCase();
                filteredList = availableAttackGoals.stream()
                        .filter(goal -> goal.toLowerCase().contains(searchLower))
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int totalHeight = visibleHeight + searchBarHeight;
            
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                mouseY >= dropdownY && mouseY < dropdownY + totalHeight) {
                
                // Click on search bar
                if (mouseY >= dropdownY && mouseY < dropdownY + searchBarHeight) {
                    attackGoalSearchBarFocused = true;
                    return true;
                }
                
                // Check if clicking on scrollbar
                int maxScroll = Math.max(0, contentHeight - visibleHeight);
                if (maxScroll > 0 && button == 0) { // Left click only for scrollbar
                    int scrollbarX = dropdownX + dropdownWidth - scrollbarWidth - 2;
                    if (mouseX >= scrollbarX && mouseX < scrollbarX + scrollbarWidth) {
                        // Calculate scrollbar bounds
                        int thumbHeight = Math.max(visibleHeight * visibleHeight / contentHeight, 20);
                        int thumbY;
                        if (maxScroll > 0) {
                            thumbY = (dropdownY + searchBarHeight) + 
                                    (int)((float)(visibleHeight - thumbHeight) * attackGoalDropdownScrollOffset / maxScroll);
                        } else {
                            thumbY = dropdownY + searchBarHeight;
                        }
                        
                        if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                            isDraggingAttackGoalScrollbar = true;
                            attackGoalDragStartY = (int)mouseY;
                            attackGoalDragStartOffset = attackGoalDropdownScrollOffset;
                            return true;
                        }
                    }
                }
                
                // Click on item in list
                int listStartY = dropdownY + searchBarHeight;
                if (mouseY >= listStartY && mouseY < dropdownY + totalHeight) {
                    int clickedIndex = ((int)mouseY - listStartY + attackGoalDropdownScrollOffset) / itemHeight;
                    if (clickedIndex >= 0 && clickedIndex < filteredList.size()) {
                        String selected = filteredList.get(clickedIndex);
                        // Stores the goal's full class name, replacing any mode marker such as
                        // GOAL_SEARCH.
                        currentSelectedAttackGoal = selected;
                        isAttackGoalDropdownOpen = false;
                        attackGoalSearchText = "";
                        attackGoalSearchBarFocused = false;
                        
                        // Mark that changes have been made
                        changesMade = true;
                        return true;
                    }
                }
                
                return true; // Click inside dropdown but on empty area
            }
            
            // Click outside dropdown - close it
            isAttackGoalDropdownOpen = false;
            attackGoalSearchBarFocused = false;
            return true; // Consume the click to prevent it from passing through
        }
        
        // Let super handle the click normally (widgets, etc.)
        boolean handledByWidget = super.m_6375_(mouseX, mouseY, button);
        
        // If no widget handled it and we're in rideable preview, check for preview dragging
        if (!handledByWidget && isRideablePreviewOpen && button == 0) {
            // Check if clicking on the preview area
            int centerX = f_96543_ / 2;
            int centerY = f_96544_ / 2;
            int windowWidth = 256;
            int windowHeight = 256;
            int windowX = centerX - windowWidth / 2;
            int windowY = centerY - windowHeight / 2;
            int scissorInsetY = 34;
            int scissorWindowY = windowY + scissorInsetY;
            int scissorWindowHeight = windowHeight - (scissorInsetY * 2);
            
            if (mouseX >= windowX && mouseX <= windowX + windowWidth &&
                mouseY >= scissorWindowY && mouseY <= scissorWindowY + scissorWindowHeight) {
                // Start dragging the preview
                isDraggingRideablePreview = true;
                rideableDragStartX = mouseX;
                rideableDragStartY = mouseY;
                rideableDragStartOffsetX = rideablePreviewDragX;
                rideableDragStartOffsetY = rideablePreviewDragY;
                return true;
            }
        }
        
        return handledByWidget;
    }
    

    private void playSoundPreview(ForgedSoundLibrary.SoundEntry soundEntry) {
        // Entries without a SoundEvent are selected silently.
        if (soundEntry.event != null) {
            f_96541_.f_91074_.m_5496_(soundEntry.event, 1.0f, 1.0f);
        }
    }
    
    /**
     * Applies drags in the same priority as presses: the riding preview, then each dropdown's
     * thumb. Each thumb drag rebuilds the filtered list to find maxScroll and maps pointer travel
     * to scroll by maxScroll / (visible - thumb): 30 pixels of travel with 300 pixels of scroll
     * over a 120-pixel range moves 75. Results are clamped to 0..maxScroll.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingRideablePreview && isRideablePreviewOpen) {
            float dragDistanceX = (float)(mouseX - rideableDragStartX);
            float dragDistanceY = (float)(mouseY - rideableDragStartY);
            // Start offset plus total travel, so dropped or merged events do not make the preview
            // drift.
            rideablePreviewDragX = rideableDragStartOffsetX + dragDistanceX;
            rideablePreviewDragY = rideableDragStartOffsetY + dragDistanceY;
            return true;
        }
        
        if (isDraggingScrollbar && isEntityDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            List<EntityType<?>> filteredList = allEntityTypes;
            if (!searchText.isEmpty()) {
                String searchLower = searchText.toLowerCase();
                filteredList = allEntityTypes.stream()
                        .filter(type -> {
                            ResourceLocation id = ForgeRegistries.ENTITIES.getKey(type);
                            return id.toString().toLowerCase().contains(searchLower) ||
                                   ForgedFamiliarCreationRenderHelper.formatEntityName(id).toLowerCase().contains(searchLower);
                        })
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (maxScroll > 0) {
                int thumbHeight = Math.max((visibleHeight * visibleHeight) / contentHeight, 20);
                float dragDistance = (float)(mouseY - dragStartY);
                float scrollRange = visibleHeight - thumbHeight;
                float scrollMove = (dragDistance / scrollRange) * maxScroll;
                // The float result is clamped before the cast, so the offset always lands within
                // 0..maxScroll.
                dropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, dragStartOffset + scrollMove));
                return true;
            }
        }
        
        if (isDraggingSoundScrollbar && isSoundDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            List<ForgedSoundLibrary.SoundEntry> filteredList = dropdownSoundList;
            if (!soundSearchText.isEmpty()) {
                String searchLower = soundSearchText.toLowerCase();
                filteredList = dropdownSoundList.stream()
                        .filter(entry -> entry.id.toString().toLowerCase().contains(searchLower))
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (maxScroll > 0) {
                int thumbHeight = Math.max((visibleHeight * visibleHeight) / contentHeight, 20);
                float dragDistance = (float)(mouseY - soundDragStartY);
                float scrollRange = visibleHeight - thumbHeight;
                float scrollMove = (dragDistance / scrollRange) * maxScroll;
                soundDropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, soundDragStartOffset + scrollMove));
                return true;
            }
        }
        
        if (isDraggingAttackGoalScrollbar && isAttackGoalDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int itemHeight = 16; int maxVisibleItems = 10;
            List<String> filteredList = availableAttackGoals;
            if (!attackGoalSearchText.isEmpty()) {
                String searchLower = attackGoalSearchText.toLowerCase();
                filteredList = availableAttackGoals.stream()
                        .filter(goal -> goal.toLowerCase().contains(searchLower))
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (maxScroll > 0) {
                int thumbHeight = Math.max((visibleHeight * visibleHeight) / contentHeight, 20);
                float dragDistance = (float)(mouseY - attackGoalDragStartY);
                float scrollRange = visibleHeight - thumbHeight;
                float scrollMove = (dragDistance / scrollRange) * maxScroll;
                attackGoalDropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, attackGoalDragStartOffset + scrollMove));
                return true;
            }
        }
        
        if (isDraggingCustomEquipmentScrollbar && isCustomEquipmentDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            List<Item> filteredList = dropdownItemList;
            if (!customEquipmentSearchText.isEmpty()) {
                String searchLower = customEquipmentSearchText.toLowerCase();
                filteredList = dropdownItemList.stream()
                        .filter(item -> {
                            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
                            return itemId != null && itemId.toString().toLowerCase().contains(searchLower);
                        })
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (maxScroll > 0) {
                int thumbHeight = Math.max((visibleHeight * visibleHeight) / contentHeight, 20);
                float dragDistance = (float)(mouseY - customEquipmentDragStartY);
                float scrollRange = visibleHeight - thumbHeight;
                float scrollMove = (dragDistance / scrollRange) * maxScroll;
                customEquipmentDropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, customEquipmentDragStartOffset + scrollMove));
                return true;
            }
        }
        
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }
    
    /**
     * Clears the first active drag flag in this order and consumes the release. With no drag
     * active, the release goes to the base handler.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (isDraggingRideablePreview) {
            isDraggingRideablePreview = false;
            return true;
        }

        if (isDraggingScrollbar) {
            isDraggingScrollbar = false;
            return true;
        }
        if (isDraggingSoundScrollbar) {
            isDraggingSoundScrollbar = false;
            return true;
        }
        if (isDraggingAttackGoalScrollbar) {
            isDraggingAttackGoalScrollbar = false;
            return true;
        }
        if (isDraggingCustomEquipmentScrollbar) {
            isDraggingCustomEquipmentScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }
    
    /**
     * Wheel input first zooms the riding preview when the pointer is in its band, by 0.1 per notch
     * within 0.05-15. Otherwise it scrolls whichever dropdown is open and under the pointer by 20
     * pixels per notch, and any remaining event goes to the base handler.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        if (isRideablePreviewOpen) {
            int centerX = f_96543_ / 2;
            int centerY = f_96544_ / 2;
            int windowWidth = 256;
            int windowHeight = 256;
            int windowX = centerX - windowWidth / 2;
            int windowY = centerY - windowHeight / 2;

            int scissorInsetY = 34;
            int scissorWindowY = windowY + scissorInsetY;
            int scissorWindowHeight = windowHeight - (scissorInsetY * 2);

            if (mouseX >= windowX && mouseX <= windowX + windowWidth &&
                    mouseY >= scissorWindowY && mouseY <= scissorWindowY + scissorWindowHeight) {
                // Zoom 1.0 with three notches up gives 1.3; scrolling down far enough stops at
                // 0.05.
                rideablePreviewZoom = Math.max(0.05f, Math.min(15.0f, rideablePreviewZoom + (float) scrollDelta * 0.1f));
                return true;
            }
        }
        if (isEntityDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69 - 0;
            int dropdownY = windowCenterY - 100 - 0;
            int dropdownWidth = 139;
            int searchBarHeight = 20;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            List<EntityType<?>> filteredList = allEntityTypes;
            if (!searchText.isEmpty()) {
                String searchLower = searchText.toLowerCase();
                filteredList = allEntityTypes.stream()
                        .filter(type -> {
                            ResourceLocation id = ForgeRegistries.ENTITIES.getKey(type);
                            return id.toString().toLowerCase().contains(searchLower) ||
                                   ForgedFamiliarCreationRenderHelper.formatEntityName(id).toLowerCase().contains(searchLower);
                        })
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int totalHeight = visibleHeight + searchBarHeight;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                    mouseY >= dropdownY && mouseY < dropdownY + totalHeight &&
                    maxScroll > 0) {
                // The delta is subtracted, so a positive wheel delta lowers the offset and moves
                // toward the top of the list.
                dropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, dropdownScrollOffset - scrollDelta * 20));
                return true;
            }
        }
        if (isSoundDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69 - 0;
            int dropdownY = windowCenterY - 100 - 0;
            int dropdownWidth = 139;
            int searchBarHeight = 20;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            List<ForgedSoundLibrary.SoundEntry> filteredList = dropdownSoundList;
            if (!soundSearchText.isEmpty()) {
                String searchLower = soundSearchText.toLowerCase();
                filteredList = dropdownSoundList.stream()
                        .filter(entry -> entry.id.toString().toLowerCase().contains(searchLower))
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int totalHeight = visibleHeight + searchBarHeight;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                    mouseY >= dropdownY && mouseY < dropdownY + totalHeight &&
                    maxScroll > 0) {
                soundDropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, soundDropdownScrollOffset - scrollDelta * 20));
                return true;
            }
        }
        
        if (isAttackGoalDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69 - 0;
            int dropdownY = windowCenterY - 100 - 0;
            int dropdownWidth = 139;
            int searchBarHeight = 20; int itemHeight = 16; int maxVisibleItems = 10;
            List<String> filteredList = availableAttackGoals;
            if (!attackGoalSearchText.isEmpty()) {
                String searchLower = attackGoalSearchText.toLowerCase();
                filteredList = availableAttackGoals.stream()
                        .filter(goal -> goal.toLowerCase().contains(searchLower))
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int totalHeight = visibleHeight + searchBarHeight;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                    mouseY >= dropdownY && mouseY < dropdownY + totalHeight &&
                    maxScroll > 0) {
                attackGoalDropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, attackGoalDropdownScrollOffset - scrollDelta * 20));
                return true;
            }
        }
        
        if (isCustomEquipmentDropdownOpen) {
            int windowCenterX = f_96543_ / 2 - 202;
            int windowCenterY = f_96544_ / 2;
            int dropdownX = windowCenterX - 69 - 0;
            int dropdownY = windowCenterY - 100 - 0;
            int dropdownWidth = 139;
            int searchBarHeight = 20;
            int itemHeight = 20;
            int maxVisibleItems = 10;
            List<Item> filteredList = dropdownItemList;
            if (!customEquipmentSearchText.isEmpty()) {
                String searchLower = customEquipmentSearchText.toLowerCase();
                filteredList = dropdownItemList.stream()
                        .filter(item -> {
                            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
                            return itemId != null && itemId.toString().toLowerCase().contains(searchLower);
                        })
                        .collect(Collectors.toList());
            }
            
            int visibleItems = Math.min(filteredList.size(), maxVisibleItems);
            int contentHeight = filteredList.size() * itemHeight;
            int visibleHeight = visibleItems * itemHeight;
            int totalHeight = visibleHeight + searchBarHeight;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (mouseX >= dropdownX && mouseX < dropdownX + dropdownWidth &&
                    mouseY >= dropdownY && mouseY < dropdownY + totalHeight &&
                    maxScroll > 0) {
                customEquipmentDropdownScrollOffset = (int)Math.max(0, Math.min(maxScroll, customEquipmentDropdownScrollOffset - scrollDelta * 20));
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, scrollDelta);
    }
    
    /**
     * Appends a typed character to whichever focused dropdown search is open and resets that
     * list's scroll to the top. Every search allows letters, digits, space and underscore, plus
     * '.' and ':' for sounds, '.' for goals and ':' for items; any other character goes to the
     * base handler.
     */
    @Override
    public boolean m_5534_(char character, int keyCode) {
        if (searchBarFocused && isEntityDropdownOpen) {
            if (Character.isLetterOrDigit(character) || character == ' ' || character == '_') {
                searchText += character;
                dropdownScrollOffset = 0;
                return true;
            }
        }
        if (soundSearchBarFocused && isSoundDropdownOpen) {
            if (Character.isLetterOrDigit(character) || character == ' ' || character == '_' || character == '.' || character == ':') {
                soundSearchText += character;
                soundDropdownScrollOffset = 0;
                return true;
            }
        }
        
        if (attackGoalSearchBarFocused && isAttackGoalDropdownOpen) {
            if (Character.isLetterOrDigit(character) || character == ' ' || character == '_' || character == '.') {
                attackGoalSearchText += character;
                attackGoalDropdownScrollOffset = 0;
                return true;
            }
        }
        
        if (customEquipmentSearchBarFocused && isCustomEquipmentDropdownOpen) {
            if (Character.isLetterOrDigit(character) || character == ' ' || character == '_' || character == ':') {
                customEquipmentSearchText += character;
                customEquipmentDropdownScrollOffset = 0;
                return true;
            }
        }
        return super.m_5534_(character, keyCode);
    }
    
    /**
     * Handles three kinds of key for a focused search: 259 removes the last character and resets
     * scroll, 256 closes the dropdown and clears its search, and 257 or 335 only drop focus,
     * leaving the list open. Other keys, and all keys when no search is focused, go to the base
     * handler.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (searchBarFocused && isEntityDropdownOpen) {
            if (keyCode == 259) {
                if (!searchText.isEmpty()) {
                    searchText = searchText.substring(0, searchText.length() - 1);
                    dropdownScrollOffset = 0;
                }
                return true;
            }
            if (keyCode == 256) {
                isEntityDropdownOpen = false;
                searchBarFocused = false;
                searchText = "";
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                searchBarFocused = false;
                return true;
            }
        }
        if (soundSearchBarFocused && isSoundDropdownOpen) {
            if (keyCode == 259) {
                if (!soundSearchText.isEmpty()) {
                    soundSearchText = soundSearchText.substring(0, soundSearchText.length() - 1);
                    soundDropdownScrollOffset = 0;
                }
                return true;
            }
            if (keyCode == 256) {
                isSoundDropdownOpen = false;
                soundSearchBarFocused = false;
                soundSearchText = "";
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                soundSearchBarFocused = false;
                return true;
            }
        }
        
        if (attackGoalSearchBarFocused && isAttackGoalDropdownOpen) {
            if (keyCode == 259) {
                if (!attackGoalSearchText.isEmpty()) {
                    attackGoalSearchText = attackGoalSearchText.substring(0, attackGoalSearchText.length() - 1);
                    attackGoalDropdownScrollOffset = 0;
                }
                return true;
            }
            if (keyCode == 256) {
                isAttackGoalDropdownOpen = false;
                attackGoalSearchBarFocused = false;
                attackGoalSearchText = "";
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                attackGoalSearchBarFocused = false;
                return true;
            }
        }
        
        if (customEquipmentSearchBarFocused && isCustomEquipmentDropdownOpen) {
            if (keyCode == 259) {
                if (!customEquipmentSearchText.isEmpty()) {
                    customEquipmentSearchText = customEquipmentSearchText.substring(0, customEquipmentSearchText.length() - 1);
                    customEquipmentDropdownScrollOffset = 0;
                }
                return true;
            }
            if (keyCode == 256) {
                isCustomEquipmentDropdownOpen = false;
                customEquipmentSearchBarFocused = false;
                customEquipmentSearchText = "";
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                customEquipmentSearchBarFocused = false;
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // Scrollable panel for displaying forged familiars
    public class ForgedFamiliarScrollPanel extends AbstractWidget {
        // Textures
        private static final ResourceLocation SCROLLBAR_TRACK = new ResourceLocation("familiarsreimaginedapi", "textures/gui/scrollbar_track.png");
        private static final ResourceLocation SCROLLBAR_THUMB = new ResourceLocation("familiarsreimaginedapi", "textures/gui/scrollbar_thumb.png");

        // Constants for forged familiar rendering
        public static int FORGED_SQUARE_SIZE = 36;
        /**
         * These sizing values are public and static, shared by every panel instance. The screen
         * overwrites them from the grid preset in m_7856_ and in the grid size button, and they
         * are read when buttons are built and in every scroll calculation, so a preset change
         * moves buttons only once the panel is rebuilt.
         */
        public static int FORGED_SQUARE_PADDING = 4;
        public static int FORGED_SQUARES_PER_ROW = 3;
        // Center the grid horizontally
        public static int GRID_CENTER_OFFSET_X = 8;
        public static int GRID_CENTER_OFFSET_Y = 0;

        /**
         * The same list object the screen passed in, so its size in the scroll calculations
         * follows the screen's list.
         */
        private final List<ResourceLocation> forgedFamiliarList;
        /**
         * Index 0 is always the add button, and list entry i is button i + 1. Package-private so
         * renderTooltips can hover-test them.
         */
        final List<ForgedFamiliarButton> buttons = new ArrayList<>();

        // Scrolling properties
        int scrollOffset = 0;

        // Dragging state
        private boolean isDraggingScrollbar = false;
        /**
         * Pointer Y and scrollOffset saved when this panel's thumb drag starts, kept apart from
         * the screen's fields of the same names.
         */
        private int dragStartY;
        private int dragStartOffset;

        /**
         * Buttons are built once here, from the static sizes in effect at construction.
         */
        public ForgedFamiliarScrollPanel(int width, int height, int x, int y, List<ResourceLocation> forgedFamiliarList) {
            super(x, y, width, height, TextComponent.f_131282_); // Empty text component
            this.forgedFamiliarList = forgedFamiliarList;

            createButtons();
        }

        /**
         * Lays buttons out row by row with the add button in slot 0. With 3 per row, list entry 4
         * is index 5 at row 1, column 2, so its x is panel x + 2 * (36 + 4) + 8 = +88 and its y is
         * panel y + 40.
         */
        private void createButtons() {
            buttons.clear();

            int buttonSize = FORGED_SQUARE_SIZE;
            int padding = FORGED_SQUARE_PADDING;
            int buttonsPerRow = FORGED_SQUARES_PER_ROW;

            // Add "Add Form Button" first in the top-left position
            int buttonX = this.f_93620_ + (0) * (buttonSize + padding) + GRID_CENTER_OFFSET_X;
            int buttonY = this.f_93621_ + (0) * (buttonSize + padding) + GRID_CENTER_OFFSET_Y;

            ForgedFamiliarButton addButton = new ForgedFamiliarButton(buttonX, buttonY, buttonSize, buttonSize, null, true);
            buttons.add(addButton);

            // Then add forged familiar buttons
            for (int i = 0; i < forgedFamiliarList.size(); i++) {
                // Calculate grid position, accounting for the "Add" button in position 0
                int index = i + 1;
                int row = index / buttonsPerRow;
                int col = index % buttonsPerRow;

                buttonX = this.f_93620_ + col * (buttonSize + padding) + GRID_CENTER_OFFSET_X;
                buttonY = this.f_93621_ + row * (buttonSize + padding) + GRID_CENTER_OFFSET_Y;

                ResourceLocation familiarId = forgedFamiliarList.get(i);

                ForgedFamiliarButton familiarButton = new ForgedFamiliarButton(
                        buttonX, buttonY, buttonSize, buttonSize, familiarId, false);
                buttons.add(familiarButton);
            }
        }

        /**
         * A left press on the thumb, a 4-pixel column 6 pixels in from the right edge, starts a
         * drag. Otherwise a press inside the panel is offered to each button in order with its Y
         * shifted by scrollOffset, and the first button that accepts ends the search.
         */
        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Check if click is on scrollbar
            if (button == 0) { // Left click
                // Calculate if content exceeds visible area
                int totalButtons = forgedFamiliarList.size() + 1; // +1 for the add button
                int buttonsPerRow = FORGED_SQUARES_PER_ROW;
                int rows = (int) Math.ceil((double) totalButtons / buttonsPerRow);
                int contentHeight = rows * (FORGED_SQUARE_SIZE + FORGED_SQUARE_PADDING);
                int maxScroll = Math.max(0, contentHeight - f_93619_);

                if (maxScroll > 0) {
                    // Thumb height is panel height squared over content, at least 10, then cut to
                    // 90%: for content 400 in a 200-pixel panel, 200 * 200 / 400 = 100, then 90.
                    int scrollbarHeight = Math.max(f_93619_ * f_93619_ / contentHeight, 10);
                    // Apply 90% multiplier to scrollbar height
                    scrollbarHeight = (int)(scrollbarHeight * 0.9);
                    int scrollbarY = f_93621_ + (scrollOffset * (f_93619_ - scrollbarHeight) / maxScroll);

                    if (mouseX >= f_93620_ + f_93618_ - 6 && mouseX < f_93620_ + f_93618_ - 6 + 4 &&
                            mouseY >= scrollbarY && mouseY < scrollbarY + scrollbarHeight) {
                        isDraggingScrollbar = true;
                        dragStartY = (int) mouseY;
                        dragStartOffset = scrollOffset;
                        return true;
                    }
                }
            }

            // Check if click is within panel bounds
            if (mouseX >= f_93620_ && mouseX < f_93620_ + f_93618_ &&
                    mouseY >= f_93621_ && mouseY < f_93621_ + f_93619_) {

                // Temporarily shift each button by the scroll offset while testing the click
                for (ForgedFamiliarButton buttonWidget : buttons) {
                    // Y is put back before the result is checked, so the stored layout never keeps
                    // the scroll offset.
                    int originalY = buttonWidget.f_93621_;
                    buttonWidget.f_93621_ -= scrollOffset;

                    boolean clicked = buttonWidget.m_6375_(mouseX, mouseY, button);

                    buttonWidget.f_93621_ = originalY;

                    if (clicked) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Uses the same mapping as the dropdown thumbs with this panel's 90% thumb: travel times
         * maxScroll over (height - thumb).
         */
        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            // Handle scrollbar dragging
            if (isDraggingScrollbar) {
                // Calculate if content exceeds visible area
                int totalButtons = forgedFamiliarList.size() + 1; // +1 for the add button
                int buttonsPerRow = FORGED_SQUARES_PER_ROW;
                int rows = (int) Math.ceil((double) totalButtons / buttonsPerRow);
                int contentHeight = rows * (FORGED_SQUARE_SIZE + FORGED_SQUARE_PADDING);
                int maxScroll = Math.max(0, contentHeight - f_93619_);

                if (maxScroll > 0) {
                    int scrollbarHeight = Math.max(f_93619_ * f_93619_ / contentHeight, 10);
                    // Apply 90% multiplier to scrollbar height
                    scrollbarHeight = (int)(scrollbarHeight * 0.9);
                    float dragDistance = (float)(mouseY - dragStartY);
                    float scrollRange = f_93619_ - scrollbarHeight;
                    float scrollMove = (dragDistance / scrollRange) * maxScroll;

                    // Update scroll position
                    scrollOffset = (int)Math.max(0, Math.min(maxScroll, dragStartOffset + scrollMove));
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            // Release dragging state when mouse button is released
            if (isDraggingScrollbar) {
                isDraggingScrollbar = false;
                return true;
            }
            return false;
        }

        /**
         * Clips to the panel, draws the scrollbar 20 forward in Z, then draws each button that
         * overlaps the visible range at its scrolled Y, restoring Y afterwards.
         */
        @Override
        public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
            // Check if any dropdown is open (which would cover this panel)
            boolean dropdownOpen = isEntityDropdownOpen || isSoundDropdownOpen || isAttackGoalDropdownOpen;

            // Use default mouse coordinates or offscreen coordinates if dropdown is open
            // Use Integer.MIN_VALUE to ensure no buttons in the panel trigger hover effects when dropdown is open
            int effectiveMouseX = dropdownOpen ? Integer.MIN_VALUE : mouseX;
            int effectiveMouseY = dropdownOpen ? Integer.MIN_VALUE : mouseY;

            // Compute the scissor rectangle in window pixels
            double scale = Minecraft.m_91087_().m_91268_().m_85449_();
            int scissorX = (int) (f_93620_ * scale);
            int scissorY = (int) ((Minecraft.m_91087_().m_91268_().m_85446_() - (f_93621_ + f_93619_)) * scale);
            int scissorWidth = (int) (f_93618_ * scale);
            int scissorHeight = (int) (f_93619_ * scale);

            // Set up scissor test to clip child elements to the panel bounds
            RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);

            // Push a new pose to ensure the scrollbar renders on top
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 20); // Translate forward in Z-axis to render above buttons

            // Render scrollbar (only drawn when the content overflows)
            renderScrollbar(poseStack);

            // Pop the pose to continue with normal rendering
            poseStack.m_85849_();

            // Render visible buttons with offset for scrolling
            for (ForgedFamiliarButton btn : buttons) {
                // With the panel at top 0 and 200 tall and a scroll of 40, a button stored at y
                // 220 draws at 180 and is kept (180 + 36 > 0 and 180 < 200), while one at 250
                // would draw at 210 and is skipped.
                int adjustedY = btn.f_93621_ - scrollOffset;

                // Only render buttons that are at least partially visible
                if (adjustedY + btn.m_93694_() > f_93621_ && adjustedY < f_93621_ + f_93619_) {
                    int originalY = btn.f_93621_;
                    btn.f_93621_ = adjustedY;

                    // Pass adjusted mouse coordinates if dropdown is open
                    btn.m_6305_(poseStack, effectiveMouseX, effectiveMouseY, partialTicks);

                    btn.f_93621_ = originalY;
                }
            }

            // Reset scissor test
            RenderSystem.m_69471_();
        }

        /**
         * Draws the track and thumb only when content overflows, adding a white overlay while the
         * pointer is over the thumb. The pointer position is worked out from Minecraft state
         * inside this method rather than passed in by the caller.
         */
        private void renderScrollbar(PoseStack poseStack) {
            // Calculate if content exceeds visible area
            int totalButtons = forgedFamiliarList.size() + 1; // +1 for the add button
            int buttonsPerRow = FORGED_SQUARES_PER_ROW;
            int rows = (int) Math.ceil((double) totalButtons / buttonsPerRow);
            int contentHeight = rows * (FORGED_SQUARE_SIZE + FORGED_SQUARE_PADDING);
            int maxScroll = Math.max(0, contentHeight - f_93619_);

            if (maxScroll > 0) {
                // Calculate scrollbar position and height with 90% multiplier for height
                int scrollbarHeight = Math.max(f_93619_ * f_93619_ / contentHeight, 10);
                // Apply 90% multiplier to scrollbar height
                scrollbarHeight = (int)(scrollbarHeight * 0.9);

                // Add padding to prevent scrollbar from reaching the panel bottom edge
                int padding = 2;
                // Keeps the thumb 2 pixels above the panel's bottom edge: at full scroll in a
                // 200-pixel panel with a 90-pixel thumb it would sit at top + 110 but is capped at
                // top + 108.
                int maxScrollbarY = f_93621_ + f_93619_ - scrollbarHeight - padding;
                int scrollbarY = f_93621_ + (scrollOffset * (f_93619_ - scrollbarHeight) / maxScroll);
                // Ensure scrollbar doesn't go below the max position
                scrollbarY = Math.min(scrollbarY, maxScrollbarY);

                // Check if mouse is hovering over scrollbar thumb
                double mouseX = Minecraft.m_91087_().f_91067_.m_91589_() * Minecraft.m_91087_().m_91268_().m_85445_() / Minecraft.m_91087_().m_91268_().m_85441_();
                double mouseY = Minecraft.m_91087_().f_91067_.m_91594_() * Minecraft.m_91087_().m_91268_().m_85446_() / Minecraft.m_91087_().m_91268_().m_85442_();

                boolean isHoveringScrollbar = mouseX >= f_93620_ + f_93618_ - 6 &&
                        mouseX <= f_93620_ + f_93618_ - 6 + 4 &&
                        mouseY >= scrollbarY && mouseY <= scrollbarY + scrollbarHeight;

                // Set up shader, track texture and blending
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, SCROLLBAR_TRACK);
                RenderSystem.m_69478_();

                // Draw scrollbar track using texture
                m_93133_(poseStack, f_93620_ + f_93618_ - 6, f_93621_, 0, 0, 4, f_93619_, 4, 1);

                // Draw scrollbar thumb using texture
                RenderSystem.m_157456_(0, SCROLLBAR_THUMB);
                m_93133_(poseStack, f_93620_ + f_93618_ - 6, scrollbarY, 0, 0, 4, scrollbarHeight, 4, 1);

                // Add a slight highlight effect when hovering over the scrollbar thumb
                if (isHoveringScrollbar) {
                    m_93172_(poseStack, f_93620_ + f_93618_ - 6, scrollbarY,
                            f_93620_ + f_93618_ - 6 + 4, scrollbarY + scrollbarHeight,
                            0x80FFFFFF); // Semi-transparent white overlay
                }

                // Disable blending again
                RenderSystem.m_69461_();
            }
        }

        @Override
        public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
            int totalButtons = forgedFamiliarList.size() + 1; // +1 for the add button
            int buttonsPerRow = FORGED_SQUARES_PER_ROW;
            int rows = (int) Math.ceil((double) totalButtons / buttonsPerRow);
            int contentHeight = rows * (FORGED_SQUARE_SIZE + FORGED_SQUARE_PADDING);
            int maxScroll = Math.max(0, contentHeight - f_93619_);

            if (maxScroll > 0) {
                // 20 pixels per notch, clamped to 0..maxScroll. The method returns false when
                // nothing overflows, leaving the event unhandled.
                scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - scrollDelta * 20));
                return true;
            }
            return false;
        }

        @Override
        public void m_142291_(NarrationElementOutput narrationElementOutput) {

        }
    }

    public class ForgedFamiliarButton extends Button {
        /**
         * Each grid square is one of these: the add button with a null id, or an entry for one
         * forged familiar id.
         */
        private final ResourceLocation familiarId;
        private final boolean isAddButton;
        /**
         * Living instance of the familiar's stored type, created on first draw and kept for the
         * button's lifetime; a rebuilt panel makes new buttons and so new instances.
         */
        private LivingEntity cachedEntity = null;

        /**
         * The add button's action resets the form for a new familiar and toggles the entity
         * dropdown, forcing sync mode on when it opens; other buttons load their familiar.
         * prepareForNewFamiliarCreation runs before the toggle, so a press that closes the
         * dropdown still clears the form.
         */
        public ForgedFamiliarButton(int x, int y, int width, int height, ResourceLocation familiarId, boolean isAddButton) {
            super(x, y, width, height, TextComponent.f_131282_, button -> {
                if (isAddButton) {
                    prepareForNewFamiliarCreation();
                    isEntityDropdownOpen = !isEntityDropdownOpen;
                    if (isEntityDropdownOpen) {
                        // Reset position sync to default whenever the dropdown is opened
                        currentUsePositionSync = true;
                        dropdownEntityList.clear();
                        dropdownEntityList.addAll(allEntityTypes);
                        dropdownScrollOffset = 0;
                    }
                } else {
                    selectForgedFamiliar(familiarId);
                }
            });
            this.familiarId = familiarId;
            this.isAddButton = isAddButton;
        }

        /**
         * The add button draws a grey square with a black frame and a green plus. A familiar
         * button draws the icon background, then its entity, then a rarity border when a texture
         * for that rarity passes the m_7165_ check.
         */
        @Override
        public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
            boolean shouldHighlight = this.m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen;

            if (isAddButton) {
                int bgColor = shouldHighlight ? 0xFF4A4A4A : 0xFF2B2B2B;
                m_93172_(poseStack, f_93620_, f_93621_, f_93620_ + f_93618_, f_93621_ + f_93619_, bgColor);
                m_93172_(poseStack, f_93620_, f_93621_, f_93620_ + f_93618_, f_93621_ + 1, 0xFF000000);
                m_93172_(poseStack, f_93620_, f_93621_ + f_93619_ - 1, f_93620_ + f_93618_, f_93621_ + f_93619_, 0xFF000000);
                m_93172_(poseStack, f_93620_, f_93621_, f_93620_ + 1, f_93621_ + f_93619_, 0xFF000000);
                m_93172_(poseStack, f_93620_ + f_93618_ - 1, f_93621_, f_93620_ + f_93618_, f_93621_ + f_93619_, 0xFF000000);
            }

            if (isAddButton) {
                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, "+", f_93620_ + f_93618_ / 2, f_93621_ + (f_93619_ - 8) / 2, 0x55FF55);
            } else if (familiarId != null) {
                ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
                FamiliarRarity rarity = FamiliarRarity.COMMON;
                if (metadata != null) {
                    rarity = metadata.getRarity() != null ? metadata.getRarity() : FamiliarRarity.COMMON;
                }
                RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);

                ResourceLocation forgedIcon = new ResourceLocation("familiarsreimaginedapi", "textures/familiars/icons/forged_familiar_icon.png");
                RenderSystem.m_157456_(0, forgedIcon);
                RenderSystem.m_69478_();
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
                RenderSystem.m_69461_();
                renderEntityIcon(poseStack);

                // Border names come from the rarity: LEGENDARY looks for
                // textures/familiars/borders/legendary_border.png.
                ResourceLocation borderOverlay = new ResourceLocation("familiarsreimaginedapi", "textures/familiars/borders/" + rarity.name().toLowerCase() + "_border.png");
                if (Minecraft.m_91087_().m_91098_().m_7165_(borderOverlay)) {
                    RenderSystem.m_157456_(0, borderOverlay);
                    m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
                }
                RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
            }
        }

        /**
         * Draws the familiar's entity inside its square, clipped to the overlap of the square
         * (inset 2) and the panel, then restores the panel's clip for the next button. The
         * selected entry uses the live button scale and Y offset so edits show before saving;
         * others use their stored values, and both are scaled by the size category's factor for
         * the current row count.
         */
        private void renderEntityIcon(PoseStack poseStack) {
            ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
            if (metadata == null) return;

            if (cachedEntity == null) {
                EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(metadata.getEntityTypeId());
                if (entityType != null) {
                    try {
                        Entity entity = entityType.m_20615_(Minecraft.m_91087_().f_91073_);
                        if (entity instanceof LivingEntity) {
                            cachedEntity = (LivingEntity) entity;
                            if (cachedEntity instanceof Mob) {
                                Mob mob = (Mob) cachedEntity;
                                // cachedEntity is assigned before this call, so if it throws, the
                                // catch skips only this frame and the next frame draws the entity.
                                mob.m_6518_((ServerLevelAccessor) mob.f_19853_, mob.f_19853_.m_6436_(mob.m_142538_()), MobSpawnType.COMMAND, null, null);
                            }
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            }

            if (cachedEntity != null) {
                int centerX = f_93620_ + f_93618_ / 2;
                int baseYOffset = 5;

                FamiliarSizeCategory sizeCategory = metadata.getSizeCategory();
                int categoryYOffset = sizeCategory.getYOffsetAdjustment(ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW);
                // centerY is the square's middle plus 5 plus the size category's adjustment for
                // the row count; autoCenterYOffset then adds half the entity's scaled height.
                int centerY = f_93621_ + f_93619_ / 2 + baseYOffset + categoryYOffset;

                boolean isSelected = familiarId.equals(selectedForgedFamiliar);
                int baseButtonScale = isSelected ? currentButtonScale : metadata.getButtonScale();
                int baseButtonYOffset = isSelected ? currentButtonYOffset : metadata.getButtonYOffset();

                float categoryScaleMultiplier = sizeCategory.getScaleMultiplier(ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW);
                // Button scale 15 with a multiplier of 0.8 gives (int) 12.0 = 12.
                int scaledButtonScale = (int) (baseButtonScale * categoryScaleMultiplier);
                int scaledButtonYOffset = baseButtonYOffset;

                int inset = 2;
                int buttonLeft = f_93620_ + inset;
                int buttonTop = f_93621_ + inset;
                int buttonRight = f_93620_ + f_93618_ - inset;
                int buttonBottom = f_93621_ + f_93619_ - inset;

                ForgedFamiliarScrollPanel panel = forgedScrollPanel;
                int panelLeft = panel != null ? panel.f_93620_ : buttonLeft;
                int panelTop = panel != null ? panel.f_93621_ : buttonTop;
                int panelRight = panel != null ? panel.f_93620_ + panel.m_5711_() : buttonRight;
                int panelBottom = panel != null ? panel.f_93621_ + panel.m_93694_() : buttonBottom;

                int finalLeft = Math.max(buttonLeft, panelLeft);
                int finalTop = Math.max(buttonTop, panelTop);
                int finalRight = Math.min(buttonRight, panelRight);
                int finalBottom = Math.min(buttonBottom, panelBottom);

                double guiScale = Minecraft.m_91087_().m_91268_().m_85449_();
                int scissorX = (int) (finalLeft * guiScale);
                int scissorY = (int) ((Minecraft.m_91087_().m_91268_().m_85446_() - finalBottom) * guiScale);
                int scissorWidth = (int) ((finalRight - finalLeft) * guiScale);
                int scissorHeight = (int) ((finalBottom - finalTop) * guiScale);

                // When the square is scrolled fully outside the panel the overlap is empty and
                // drawing is skipped.
                if (scissorWidth > 0 && scissorHeight > 0) {
                    RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);

                    float entityHeight = cachedEntity.m_20206_();
                    // Half the entity's height in pixels: a 2-tall entity at scale 12 moves down
                    // 12.
                    int autoCenterYOffset = (int) (entityHeight * scaledButtonScale * 0.5f);

                    poseStack.m_85836_();
                    try {
                        if (cachedEntity instanceof LivingEntity) {
                            LivingEntity livingEntity = (LivingEntity) cachedEntity;
                            livingEntity.m_146922_(180.0F);
                            livingEntity.m_146926_(0.0F);
                            livingEntity.f_19859_ = 180.0F;
                            livingEntity.f_19860_ = 0.0F;
                            livingEntity.f_20883_ = 180.0F;
                            livingEntity.f_20884_ = 180.0F;
                            livingEntity.f_20885_ = 180.0F;
                            livingEntity.f_20886_ = 180.0F;
                        }
                        // The look offsets are fixed at 45 and -10 rather than following the
                        // pointer, so every icon holds one pose.
                        InventoryScreen.m_98850_(centerX, centerY + autoCenterYOffset + scaledButtonYOffset, scaledButtonScale, 45.0F, -10.0F, cachedEntity);
                    } catch (Exception e) {

                    }
                    poseStack.m_85849_();

                    // Restores the panel's clip, which the icon clip replaced; the panel's render
                    // ends clipping after all buttons are drawn.
                    if (panel != null) {
                        double panelScale = Minecraft.m_91087_().m_91268_().m_85449_();
                        int panelScissorX = (int) (panel.f_93620_ * panelScale);
                        int panelScissorY = (int) ((Minecraft.m_91087_().m_91268_().m_85446_() - (panel.f_93621_ + panel.m_93694_())) * panelScale);
                        int panelScissorWidth = (int) (panel.m_5711_() * panelScale);
                        int panelScissorHeight = (int) (panel.m_93694_() * panelScale);
                        RenderSystem.m_69488_(panelScissorX, panelScissorY, panelScissorWidth, panelScissorHeight);
                    }
                }
            }
        }

        /**
         * Shows "Forge a Familiar" for the add button and the familiar id's m_135815_() text for
         * others, drawn through the current screen; nothing shows under the three dropdowns.
         */
        public void m_7428_(PoseStack poseStack, int mouseX, int mouseY) {
            if (isEntityDropdownOpen || isSoundDropdownOpen || isAttackGoalDropdownOpen) {
                return;
            }
            if (isAddButton) {
                Minecraft.m_91087_().f_91080_.m_96602_(poseStack, new TextComponent("Forge a Familiar"), mouseX, mouseY);
            } else if (familiarId != null) {
                Minecraft.m_91087_().f_91080_.m_96602_(poseStack, new TextComponent(familiarId.m_135815_()), mouseX, mouseY);
            }
        }

        @Override
        public void m_7435_(SoundManager soundManager) {
            soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
        }
    }

    /**
     * Registers the helper's cached preview entity's render reference as a summon of the client's
     * player under the selected familiar, then stores its UUID. It first drops any earlier
     * registration, and returns without registering when nothing is selected, the player is null,
     * or the helper has no entity or reference yet.
     */
    private void registerPreviewEntity() {
        unregisterPreviewEntity();

        if (selectedForgedFamiliar == null || f_96541_.f_91074_ == null) {
            return;
        }

        SimpleFamiliarEntity previewEntity = ForgedFamiliarCreationRenderHelper.getCachedPreviewEntity();
        if (previewEntity == null) {
            return;
        }

        LivingEntity ref = previewEntity.getRenderReference();
        if (ref == null) {
            return;
        }

        // Register the preview's render reference as a summon of the local player
        DynamicForgedFamiliarRegistry.registerSummon(ref, f_96541_.f_91074_.m_142081_(), selectedForgedFamiliar);
        ref.m_6210_();
        registeredPreviewEntityUUID = ref.m_142081_();
    }

    /**
     * Unregisters only when the helper's current reference carries the stored UUID. If the cached
     * entity was replaced, only the stored UUID is forgotten. Calls after that find a null UUID
     * and do nothing.
     */
    private void unregisterPreviewEntity() {
        if (registeredPreviewEntityUUID != null) {
            SimpleFamiliarEntity previewEntity = ForgedFamiliarCreationRenderHelper.getCachedPreviewEntity();
            if (previewEntity != null) {
                LivingEntity ref = previewEntity.getRenderReference();
                if (ref != null && ref.m_142081_().equals(registeredPreviewEntityUUID)) {
                    DynamicForgedFamiliarRegistry.unregisterSummon(ref);
                    ref.m_6210_();
                }
            }
            registeredPreviewEntityUUID = null;
        }
    }

    /**
     * Unregisters the preview before delegating, then calls ClientMenuSettings.save().
     */
    @Override
    public void m_7379_() {
        unregisterPreviewEntity();

        super.m_7379_();
        ClientMenuSettings.getInstance().save();
    }

    /**
     * Unregisters the preview and clears the helper's entity cache after the base method. A second
     * unregister finds a null UUID and does nothing.
     */
    @Override
    public void m_7861_() {
        super.m_7861_();
        unregisterPreviewEntity();
        ForgedFamiliarCreationRenderHelper.clearEntityCache();
    }

    /**
     * Draws a vehicle and its passengers directly with the entity render dispatcher. The pose is
     * moved to the GUI point, pushed forward in Z, flipped, scaled and turned from the pointer
     * offset; the vehicle's rotation fields are saved before and restored after.
     */
    private void renderEntityWithPassengers(PoseStack poseStack, LivingEntity vehicle, int guiX, int guiY, int renderScale, float mouseXOffset, float mouseYOffset, float partialTick) {
        EntityRenderDispatcher dispatcher = f_96541_.m_91290_();
        MultiBufferSource.BufferSource buffer = f_96541_.m_91269_().m_110104_();

        float oldBodyRot = vehicle.f_20883_;
        float oldYRot = vehicle.m_146908_();
        float oldXRot = vehicle.m_146909_();
        float oldHeadRot = vehicle.f_20885_;
        float oldBodyRotO = vehicle.f_20884_;
        float oldYRotO = vehicle.f_19859_;
        float oldXRotO = vehicle.f_19860_;
        float oldHeadRotO = vehicle.f_20886_;

        poseStack.m_85836_();
        poseStack.m_85837_(guiX, guiY, 1050.0D);
        poseStack.m_85841_(1.0F, 1.0F, -1.0F);
        poseStack.m_85837_(0.0D, 0.0D, 1000.0D);
        poseStack.m_85841_(renderScale, renderScale, renderScale);

        // atan(offset / 40) * 20 gives 15.7 for a 40-pixel offset and never more than 31.4 for any
        // offset, so the tilt stays bounded.
        Quaternion pitchRotation = Vector3f.f_122223_.m_122240_((float) Math.atan(mouseYOffset / 40.0F) * 20.0F);
        Quaternion yawRotation = Vector3f.f_122225_.m_122240_((float) Math.atan(mouseXOffset / 40.0F) * -20.0F);

        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(180.0F));
        poseStack.m_85845_(pitchRotation);
        poseStack.m_85845_(yawRotation);

        vehicle.f_20884_ = vehicle.f_20883_;
        vehicle.f_19859_ = vehicle.m_146908_();
        vehicle.f_19860_ = vehicle.m_146909_();
        vehicle.f_20886_ = vehicle.f_20885_;

        // The same 0xF000F0 light value goes to the vehicle and every passenger;
        // renderEntityRecursive also overwrites its light argument with it.
        int fullBright = 0xF000F0;
        renderEntityRecursive(poseStack, buffer, dispatcher, vehicle, 0, 0, 0, partialTick, fullBright);

        buffer.m_109911_();

        vehicle.f_20883_ = oldBodyRot;
        vehicle.m_146922_(oldYRot);
        vehicle.m_146926_(oldXRot);
        vehicle.f_20885_ = oldHeadRot;
        vehicle.f_20884_ = oldBodyRotO;
        vehicle.f_19859_ = oldYRotO;
        vehicle.f_19860_ = oldXRotO;
        vehicle.f_20886_ = oldHeadRotO;

        poseStack.m_85849_();
    }

    /**
     * Forces each entity to face 180 with zero pitch, draws it at the accumulated offset, then
     * recurses into its passengers, offset by their position relative to this entity, so a rider
     * appears where its own position places it.
     */
    private void renderEntityRecursive(PoseStack poseStack, MultiBufferSource buffer, EntityRenderDispatcher dispatcher, Entity entity, double offsetX, double offsetY, double offsetZ, float partialTick, int packedLight) {
        if (entity instanceof LivingEntity) {
            LivingEntity le = (LivingEntity) entity;
            le.f_20883_ = 180.0F;
            le.m_146922_(180.0F);
            le.m_146926_(0.0F);
            le.f_20885_ = 180.0F;
            le.f_20884_ = le.f_20883_;
            le.f_19859_ = le.m_146908_();
            le.f_19860_ = le.m_146909_();
            le.f_20886_ = le.f_20885_;
        } else {
            entity.m_146922_(180.0F);
            entity.m_146926_(0.0F);
            entity.f_19859_ = entity.m_146908_();
            entity.f_19860_ = entity.m_146909_();
        }

        packedLight = 0xF000F0;

        // Front-facing shader lights for the entity render
        Lighting.m_166384_();
        RenderSystem.m_157450_(new com.mojang.math.Vector3f(0.0f, 0.0f, 1.0f), new com.mojang.math.Vector3f(0.0f, 0.0f, 1.0f));

        dispatcher.m_114384_(entity, offsetX, offsetY, offsetZ, entity.m_146908_(), partialTick, poseStack, buffer, packedLight);

        Lighting.m_84931_();

        for (Entity passenger : entity.m_20197_()) {
            // A rider 1.5 above its vehicle's position draws at offsetY + 1.5 in entity units,
            // which the pose scale turns into screen pixels.
            double deltaX = passenger.m_20185_() - entity.m_20185_();
            double deltaY = passenger.m_20186_() - entity.m_20186_();
            double deltaZ = passenger.m_20189_() - entity.m_20189_();
            renderEntityRecursive(poseStack, buffer, dispatcher, passenger, offsetX + deltaX, offsetY + deltaY, offsetZ + deltaZ, partialTick, packedLight);
        }
    }
}
