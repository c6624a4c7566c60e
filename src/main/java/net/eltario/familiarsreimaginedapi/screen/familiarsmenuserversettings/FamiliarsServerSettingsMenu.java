/*
 * Builds a client screen for editing familiar settings that apply server-wide. It shows a
 * filterable, scrollable grid of familiar buttons, a detail pane for the selected familiar with
 * quest and ability dropdowns, and tool buttons for bulk enable or disable, grid size, the
 * inventory button position, render style and familiar creation. On first setup it asks the server
 * for the familiar list and shows an empty grid until refreshAfterDataLoad copies IDs from the
 * shared ClientFamiliarCache and rebuilds every widget. Edits change client-side managers and
 * registries directly (two paths through reflection on private maps) and then send matching
 * packets to the server. Filters, selection, grid preset and scroll offset are kept in
 * ClientMenuSettings, and grid dimensions live in static FamiliarsServerMenuConfig fields that
 * every FamiliarScrollPanel reads.
 */
package net.eltario.familiarsreimaginedapi.screen.familiarsmenuserversettings;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.entity.custom.BaseFamiliarEntity;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilitySlotIndex;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.client.ClientFamiliarCache;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestMetadata;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings;
import net.eltario.familiarsreimaginedapi.familiars.util.config.InventoryButtonConfig;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarSizeCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarAdminMode;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.client.RequestFamiliarListPacket;
import net.eltario.familiarsreimaginedapi.network.server.save.SavePlayerDataPacket;
import net.eltario.familiarsreimaginedapi.network.server.save.SaveServerCustomizationsPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.AbilitySlotXpSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.BatchedFamiliarDisableSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.FamiliarDisableSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.FamiliarXpSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.InventoryButtonPositionSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.RequestFamiliarDataSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.RequestFamiliarXpSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.SyncFamiliarAbilitySettingsPacket;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsServerMenuConfig;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers.FamiliarsMenuBackgroundLayer;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers.FamiliarsMenuRenderMethods;
import net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation.ForgedFamiliarCreationScreen;

/**
 * Admin-only GUI for server-wide familiar management.
 */
public class FamiliarsServerSettingsMenu extends Screen {
    /**
     * Created empty here and handed to renderMethods and xpManager in the constructor, so all
     * three read the same familiar data; other code reaches it only through getFamiliarCache.
     */
    private final ClientFamiliarCache familiarCache; // Primary cache for rendering data
    /**
     * Chooses between the two branches of m_7856_. While false, m_7856_ sends
     * RequestFamiliarListPacket, shows an empty grid and only stores the selection on xpManager.
     * Once true, m_7856_ reads IDs from familiarCache and builds the XP buttons. Nothing in this
     * class sets it back to false.
     */
    private boolean dataLoadedFromServer = false;
    
    /**
     * Gets the familiar cache.
     * @return The ClientFamiliarCache instance
     */
    public ClientFamiliarCache getFamiliarCache() {
        // Returns the same instance that renderMethods and xpManager hold, so whatever is put into
        // it is seen by all three.
        return familiarCache;
    }
    
    /**
     * Called when server data has been received and UI needs refresh.
     * Populates familiar list from cache and refreshes UI widgets.
     */
    public void refreshAfterDataLoad() {
        // The flag is set before m_7856_ runs below because m_7856_ branches on it; with it true,
        // m_7856_ takes the IDs from the cache and creates the XP buttons instead of sending
        // another list request.
        this.dataLoadedFromServer = true;
        
        // Populate familiar list from cache (was empty on init since cache was empty)
        this.allFamiliarsList = new ArrayList<>(familiarCache.getAllFamiliarIds());
        
        // Filtering runs first so the panel that m_7856_ builds gets the new
        // filteredFamiliarsList. m_169413_ is called before m_7856_ re-creates every button and
        // the scroll panel.
        applyFilters();
        m_169413_();
        m_7856_();
    }
    
    public static final ResourceLocation FAMILIAR_WINDOW_BACKGROUND_TEXTURE =
            new ResourceLocation("familiarsreimaginedapi", "textures/gui/familiar_window_background.png");
    /**
     * Tiled over the whole screen by renderBackgroundTexture in 16-pixel steps.
     */
    private static final ResourceLocation BACKGROUND_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/obsidian.png");
    /**
     * Drawn at z 10 as a 256×256 quad around windowCenterX/windowCenterY, the offset window
     * center, not around the screen center like the background and foreground frames.
     */
    private static final ResourceLocation FAMILIAR_SELECT_WINDOW_TEXTURE =
            new ResourceLocation("familiarsreimaginedapi", "textures/gui/scrollable_window_ui.png");
    /**
     * Drawn at z 50, above the familiar model at z 10 and below the detail UI, so it frames the
     * model's edges.
     */
    private static final ResourceLocation FAMILIAR_WINDOW_FOREGROUND_TEXTURE =
            new ResourceLocation("familiarsreimaginedapi", "textures/gui/familiar_window_foreground.png");
    
    /**
     * Status filter letter: "A" shows all, "E" only enabled, "D" only disabled. applyFilters, the
     * filter button texture and its tooltip all switch on these letters. m_7856_ overwrites this
     * start value from ClientMenuSettings.
     */
    private String statusSortState = "A";
    /**
     * Pack name to filter by, or FamiliarsServerMenuConfig.ALL_PACKS_VALUE for no pack filter.
     * Also overwritten in m_7856_ from the saved setting and changed only through cyclePackFilter.
     */
    private String selectedPack = "ALL";
    /**
     * Target of the back button. When it is a FamiliarsMenu, quest and ability edits also ask it
     * to rebuild its list, panel and layout.
     */
    private final Screen parentScreen;
    /**
     * Taken once in the constructor and reused for model rendering, the preview entity's owner and
     * the initial selection.
     */
    private final Player player;
    /**
     * Center of the layout window: half of f_96543_ and f_96544_ plus WINDOW_OFFSET_X/Y,
     * recomputed in each m_7856_. Grid, filter and tool buttons are placed from it, while the
     * detail pane, dropdowns and their hit boxes use the unshifted screen center.
     */
    private int windowCenterX, windowCenterY;
    /**
     * Familiar shown in the detail pane; null until m_7856_ restores or picks one. Changes go
     * through saveSelectedFamiliar so they persist.
     */
    private ResourceLocation selectedFamiliarId = null;
    /**
     * One preview entity reused across frames while its type's registry name equals
     * selectedFamiliarId; prepareEntityForRendering replaces it when the selection changes.
     */
    private BaseFamiliarEntity cachedFamiliar = null;
    /**
     * renderMethods draws the detail pane and holds the dropdown state this screen reads and
     * drives: the open category, quest mode, scroll offset, drag state and search text. xpManager
     * owns the XP and unlock buttons.
     */
    private final FamiliarsServerMenuRenderMethods renderMethods;
    private final FamiliarsServerMenuXpManager xpManager;
    /**
     * Every familiar ID taken from the cache. The stats box counts enabled and disabled familiars
     * over this list, not over the filtered one, and cyclePackFilter builds its pack list from it.
     */
    private List<ResourceLocation> allFamiliarsList = new ArrayList<>();
    /**
     * allFamiliarsList after applyFilters, sorted by rarity; the grid shows it and the bulk
     * buttons act on it. applyFilters replaces the list object, and a panel keeps the list it was
     * built with, so the panel must be rebuilt after filtering to show the change.
     */
    private List<ResourceLocation> filteredFamiliarsList = new ArrayList<>();
    /**
     * Rebuilt by m_7856_, updateLayout and updateScrollPanel; renderForgedEntityOnButton also
     * reads it to clip entity previews to the panel.
     */
    private FamiliarScrollPanel familiarScrollPanel;
    private Button backButton;
    private Button saveButton;
    private Button enableAllButton;
    private Button disableAllButton;
    private Button statusFilterButton;
    private Button packFilterButton;
    private Button gridPresetsButton;
    private Button inventoryButtonPositionButton;
    private Button createFamiliarButton;
    private Button renderToggleButton;
    private final FamiliarsMenuRenderMethods familiarsMenuRenderMethods;

    /**
     * Creates the cache and both helpers, gives renderMethods the XP manager and the cache, gives
     * xpManager the cache and this screen, and then turns admin mode on. The player reference is
     * read from the client here and kept for the life of the screen.
     */
    public FamiliarsServerSettingsMenu(Screen parentScreen) {
        super(new TextComponent("Server Settings"));
        this.parentScreen = parentScreen;
        this.familiarCache = new ClientFamiliarCache();
        this.player = Minecraft.m_91087_().f_91074_;
        this.renderMethods = new FamiliarsServerMenuRenderMethods(player);
        this.xpManager = new FamiliarsServerMenuXpManager(player, this);
        this.familiarsMenuRenderMethods = new FamiliarsMenuRenderMethods(Minecraft.m_91087_().f_91074_);
        renderMethods.setXpManager(xpManager);
        renderMethods.setFamiliarCache(familiarCache);
        xpManager.setFamiliarCache(familiarCache);
        FamiliarAdminMode.setAdminMode(true);
    }

    /**
     * Rebuilds the whole screen. It settles the familiar list source, the window center, the
     * selection, the XP buttons, the saved filters and grid preset, and then creates every widget.
     * The order matters: applyFilters runs after statusSortState and selectedPack are loaded, and
     * the scroll panel is built after applyFilters so it gets the filtered list.
     * refreshAfterDataLoad calls this again once server data is in.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Set again on each rebuild, as well as in the constructor; m_7861_ turns it off.
        FamiliarAdminMode.setAdminMode(true);

        // Before server data arrives the cache is empty, so a list request is sent and the grid
        // starts empty; refreshAfterDataLoad later sets the flag and calls this method again.
        if (!dataLoadedFromServer) {
            ModNetworking.INSTANCE.sendToServer(new RequestFamiliarListPacket());
            this.allFamiliarsList = new ArrayList<>();
        } else {
            this.allFamiliarsList = new ArrayList<>(familiarCache.getAllFamiliarIds());
        }

        // With f_96543_ 480, f_96544_ 270 and offsets 10 and −5, the window center is (240 + 10,
        // 135 − 5) = (250, 130).
        windowCenterX = this.f_96543_ / 2 + FamiliarsServerMenuConfig.WINDOW_OFFSET_X;
        windowCenterY = this.f_96544_ / 2 + FamiliarsServerMenuConfig.WINDOW_OFFSET_Y;

        // When nothing is selected, the saved ID is tried first, then the saved index, then
        // initializeSelectedFamiliar. While the list is still empty, the saved ID is kept without
        // being checked, because the membership test below only runs for a non-empty list.
        if (selectedFamiliarId == null) {
            ClientMenuSettings settings = ClientMenuSettings.getInstance();
            ResourceLocation restoredFamiliar = null;
            if (settings.serverLastSelectedFamiliarId != null) {
                restoredFamiliar = new ResourceLocation(settings.serverLastSelectedFamiliarId);
            }
            // With IDs available, a saved ID missing from the list becomes null here so the index
            // fallback can apply.
            if (settings.serverLastSelectedFamiliarId != null && !allFamiliarsList.isEmpty()) {
                ResourceLocation savedId = new ResourceLocation(settings.serverLastSelectedFamiliarId);
                restoredFamiliar = allFamiliarsList.contains(savedId) ? savedId : null;
            }
            // The index is checked against the list size, so an index saved with a longer list is
            // ignored rather than throwing.
            if (restoredFamiliar == null && settings.serverLastSelectedFamiliarIndex >= 0 && settings.serverLastSelectedFamiliarIndex < allFamiliarsList.size()) {
                restoredFamiliar = allFamiliarsList.get(settings.serverLastSelectedFamiliarIndex);
            }
            // Last resort when neither saved value fits: initializeSelectedFamiliar picks from the
            // list using the player's m_142081_ value.
            if (restoredFamiliar == null && !allFamiliarsList.isEmpty()) {
                restoredFamiliar = FamiliarsServerMenuInitializationSetup.initializeSelectedFamiliar(player.m_142081_(), allFamiliarsList);
            }
            selectedFamiliarId = restoredFamiliar;
            // Writing the restored choice back keeps the stored ID and index in step with the
            // current selection.
            if (selectedFamiliarId != null) {
                saveSelectedFamiliar(selectedFamiliarId);
            }
        }

        // Before data arrives only the field on xpManager is set and no XP buttons exist. After
        // load, setSelectedFamiliar and createXpButtons run with the screen center, not the window
        // center.
        if (!dataLoadedFromServer) {
            xpManager.selectedFamiliarId = this.selectedFamiliarId;
        } else {
            xpManager.setSelectedFamiliar(this.selectedFamiliarId);
            xpManager.createXpButtons(this.f_96543_ / 2, this.f_96544_ / 2);
        }

        // Filters and grid preset are read from settings on each rebuild, so changes made with the
        // filter and preset buttons survive closing and reopening.
        ClientMenuSettings settings = ClientMenuSettings.getInstance();
        statusSortState = settings.serverLastStatusSortState;
        selectedPack = settings.serverLastSelectedPack;
        // Preset names map to static grid sizes shared by all panels. MEDIUM gives 26-pixel
        // buttons four to a row, SMALL gives 20 pixels five to a row, and any other name, DEFAULT
        // included, gives 36 pixels three to a row.
        switch (settings.serverCurrentGridPreset) {
            case "MEDIUM" -> {
                FamiliarsServerMenuConfig.BUTTON_SIZE = 26;
                FamiliarsServerMenuConfig.BUTTONS_PER_ROW = 4;
            }
            case "SMALL" -> {
                FamiliarsServerMenuConfig.BUTTON_SIZE = 20;
                FamiliarsServerMenuConfig.BUTTONS_PER_ROW = 5;
            }
            default -> {
                FamiliarsServerMenuConfig.BUTTON_SIZE = 36;
                FamiliarsServerMenuConfig.BUTTONS_PER_ROW = 3;
            }
        }

        // Must follow the settings load above and come before the scroll panel is built below.
        applyFilters();
        createFilterButtons();
        createBulkActionButtons();
        createGridPresetsButton();
        createCreateFamiliarButton();
        createInventoryButtonPositionButton();
        createRenderToggleButton();

				// Placed from the back-button config values and moved 3 pixels left; clicking it
				// calls saveChanges. Its label is drawn again over the default rendering with
				// 0x55FF55. updateLayout builds an identical copy, so a change here needs the same
				// change there.
				this.saveButton = new Button(windowCenterX - (FamiliarsServerMenuConfig.BACK_BUTTON_WIDTH / 2 - FamiliarsServerMenuConfig.BACK_BUTTON_OFFSET_X) - 3,
				        windowCenterY + FamiliarsServerMenuConfig.BACK_BUTTON_OFFSET_Y, FamiliarsServerMenuConfig.BACK_BUTTON_WIDTH, FamiliarsServerMenuConfig.BACK_BUTTON_HEIGHT, new TextComponent("Save"),
				        button -> saveChanges()) {
				    @Override
				    public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
				        super.m_6303_(poseStack, mouseX, mouseY, partialTicks);
				        // m_6035_ is null-checked before being drawn centered on the button, with
				        // the text row starting (height − 8) / 2 below the top.
				        if (this.m_6035_() != null) {
				            m_93215_(poseStack, Minecraft.m_91087_().f_91062_, this.m_6035_(),
				                this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, 0x55FF55);
				        }
				    }
				};

        // A 16×16 button at (windowCenterX − 84, windowCenterY − 122) that passes parentScreen to
        // m_91152_. As with the save button, updateLayout holds a matching copy.
        this.backButton = new Button(windowCenterX - 84, windowCenterY - 122, 16, 16, new TextComponent("<<"), 
            button -> Minecraft.m_91087_().m_91152_(parentScreen)) {
            @Override
            public void m_6303_(PoseStack matrices, int mouseX, int mouseY, float partialTicks) {
                // The texture is chosen each frame from the hover check, and the "Back" tooltip is
                // moved to z 400 so it lies above the other layers.
                ResourceLocation texture = this.m_198029_() 
                    ? new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png")
                    : new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(matrices, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                m_93208_(matrices, Minecraft.m_91087_().f_91062_, "<<", 
                    this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, 0xFFFFFF);
                if (this.m_198029_()) {
                    matrices.m_85836_();
                    matrices.m_85837_(0, 0, 400);
                    Minecraft.m_91087_().f_91080_.m_96602_(matrices, new TextComponent("Back"), mouseX, mouseY);
                    matrices.m_85849_();
                }
            }
            // Overridden so the button plays SoundEvents.f_12490_ through the given SoundManager;
            // the other custom buttons in this screen use the same override.
            @Override
            public void m_7435_(SoundManager pHandler) {
                pHandler.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };

        // Gets filteredFamiliarsList by reference and is placed so its center sits
        // SCROLL_PANEL_OFFSET_X/Y away from the window center.
        this.familiarScrollPanel = new FamiliarScrollPanel(
            FamiliarsServerMenuConfig.SCROLL_PANEL_WIDTH, 
            FamiliarsServerMenuConfig.SCROLL_PANEL_HEIGHT,
            windowCenterX - FamiliarsServerMenuConfig.SCROLL_PANEL_WIDTH / 2 + FamiliarsServerMenuConfig.SCROLL_PANEL_OFFSET_X, 
            windowCenterY - FamiliarsServerMenuConfig.SCROLL_PANEL_HEIGHT / 2 + FamiliarsServerMenuConfig.SCROLL_PANEL_OFFSET_Y,
            filteredFamiliarsList
        );
        // setScrollOffset clamps the saved offset to the new panel's range, so an offset saved
        // with a longer list or a larger grid cannot scroll past the end.
        familiarScrollPanel.setScrollOffset(ClientMenuSettings.getInstance().serverLastScrollOffset);

        // Back, save and panel are passed to m_142416_ last; the filter, bulk, preset, creation,
        // position and render buttons were passed to it inside their create methods above.
        m_142416_(this.backButton);
        m_142416_(this.saveButton);
        m_142416_(this.familiarScrollPanel);
    }

    /**
     * Draws in layers ordered by pose translation: obsidian background, window textures, title,
     * stats box and unlock panel, then the model at z 10 in its clip, the foreground frame at z
     * 50, the detail UI, XP buttons at z 300 and any dropdown at z 400. Registered widgets are
     * drawn by super.m_6305_ near the end, and renderFilterTooltips runs last so hover text covers
     * everything.
     */
    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        this.m_7333_(poseStack);
        renderBackgroundTexture(poseStack);
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;

        FamiliarsMenuBackgroundLayer.renderCenteredWindow(poseStack, centerX, centerY, 256, 256, FAMILIAR_WINDOW_BACKGROUND_TEXTURE);

        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, 10);
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, FAMILIAR_SELECT_WINDOW_TEXTURE);
        RenderSystem.m_69478_();
        m_93133_(poseStack, windowCenterX - 128, windowCenterY - 128, 0, 0, 256, 256, 256, 256);
        RenderSystem.m_69461_();
        poseStack.m_85849_();

        m_93215_(poseStack, this.f_96547_, this.f_96539_, windowCenterX + 1, windowCenterY + FamiliarsServerMenuConfig.TITLE_OFFSET_Y, FamiliarsServerMenuConfig.TITLE_TEXT_COLOR);

        // Counts cover allFamiliarsList: 12 familiars with 3 disabled show Enabled 12 − 3 = 9 and
        // Disabled 3, whatever the filters hide.
        int totalFamiliars = allFamiliarsList.size();
        int disabledFamiliars = (int) allFamiliarsList.stream()
            .filter(FamiliarRegistryAPI::isFamiliarDisabled)
            .count();
        int enabledFamiliars = totalFamiliars - disabledFamiliars;
        int visibleFamiliars = filteredFamiliarsList.size();
        // A third "Showing" column is wanted only when a status or pack filter is active; −1 tells
        // renderStatsBox to leave it out.
        boolean isFiltering = !FamiliarsServerMenuConfig.STATUS_ALL.equals(statusSortState) ||
                             !FamiliarsServerMenuConfig.ALL_PACKS_VALUE.equals(selectedPack);

        renderStatsBox(poseStack, enabledFamiliars, disabledFamiliars, isFiltering ? visibleFamiliars : -1);

        int unlockCenterY = this.f_96544_ / 2;
        // Subtracting −202 puts the unlock panel 202 pixels right of the screen center.
        int unlockCenterX = this.f_96543_ / 2 - -202; //adjust this to move ability booster UI manually

        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, 0);

        FamiliarsMenuBackgroundLayer.renderWindowBackground(poseStack, unlockCenterX, unlockCenterY, 256, 256, FamiliarsMenu.UNLOCK_UI_TEXTURE);

        poseStack.m_85849_();

        // The model is drawn before the foreground frame so the frame at z 50 covers its edges.
        if (selectedFamiliarId != null) {
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 10);
            renderFamiliarModelOnly(poseStack, mouseX, mouseY, partialTicks);
            poseStack.m_85849_();
        }
        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, 50);
        FamiliarsMenuBackgroundLayer.renderCenteredWindow(poseStack, centerX, centerY, 256, 256, FAMILIAR_WINDOW_FOREGROUND_TEXTURE);
        poseStack.m_85849_();

        if (selectedFamiliarId != null) {
            renderSelectedFamiliarUI(poseStack, mouseX, mouseY, partialTicks);
            if (xpManager != null) {
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 300);
                xpManager.renderButtons(poseStack, mouseX, mouseY, partialTicks);
                poseStack.m_85849_();
            }
            // The familiar quest dropdown is drawn from the screen center, while a category
            // dropdown is anchored at its ability box: x = center + 138 and the y that
            // getAbilityBoxYPosition gives for the slot index.
            if (renderMethods.isShowingFamiliarQuestDropdown()) {
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 400);
                renderMethods.showFamiliarQuestDropdown(poseStack, this.f_96543_ / 2, this.f_96544_ / 2);
                poseStack.m_85849_();
            }
            if (renderMethods.getCurrentDropdownCategory() != null) {
                String category = renderMethods.getCurrentDropdownCategory();
                int index = AbilitySlotIndex.getSlotIndex(category);
                int abilityBoxX = centerX + 138;
                int abilityBoxY = centerY + renderMethods.getAbilityBoxYPosition(index);
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 400);
                // One anchor serves both lists of a slot: the quest list when
                // isShowingQuestDropdown is true, the ability list otherwise.
                if (renderMethods.isShowingQuestDropdown()) {
                    renderMethods.showQuestDropdown(poseStack, abilityBoxX, abilityBoxY, selectedFamiliarId, category);
                } else {
                    renderMethods.showAbilityDropdown(poseStack, abilityBoxX, abilityBoxY, selectedFamiliarId, category);
                }
                poseStack.m_85849_();
            }
        }

        super.m_6305_(poseStack, mouseX, mouseY, partialTicks);
        renderFilterTooltips(poseStack, mouseX, mouseY);
    }

    /**
     * Only points the XP buttons at the new selection; the model and detail pane read
     * selectedFamiliarId on the next frame.
     */
    private void refreshSelectedFamiliar() {
        updateXpButtons();
    }

    /**
     * Rebuilds every widget without re-running filters or the server request. It calls m_169413_,
     * fills an empty selection with the first filtered familiar, then re-creates the panel and all
     * buttons. The panel's offset comes from the saved setting, so a caller that wants the grid at
     * the top must save 0 first, as the grid preset button does.
     */
    public void updateLayout() {
        m_169413_();
        if (selectedFamiliarId == null && !filteredFamiliarsList.isEmpty()) {
            selectedFamiliarId = filteredFamiliarsList.get(0);
            saveSelectedFamiliar(selectedFamiliarId);
        }
        
        // Runs before the widgets are re-created; xpManager is only updated when a selection
        // exists.
        updateXpButtons();
        this.familiarScrollPanel = new FamiliarScrollPanel(
            FamiliarsServerMenuConfig.SCROLL_PANEL_WIDTH, 
            FamiliarsServerMenuConfig.SCROLL_PANEL_HEIGHT,
            windowCenterX - FamiliarsServerMenuConfig.SCROLL_PANEL_WIDTH / 2 + FamiliarsServerMenuConfig.SCROLL_PANEL_OFFSET_X, 
            windowCenterY - FamiliarsServerMenuConfig.SCROLL_PANEL_HEIGHT / 2 + FamiliarsServerMenuConfig.SCROLL_PANEL_OFFSET_Y,
            filteredFamiliarsList
        );
        familiarScrollPanel.setScrollOffset(ClientMenuSettings.getInstance().serverLastScrollOffset);
        createFilterButtons();
        createBulkActionButtons();
        createGridPresetsButton();
        createCreateFamiliarButton();
        createInventoryButtonPositionButton();
        createRenderToggleButton();

				this.saveButton = new Button(windowCenterX - (FamiliarsServerMenuConfig.BACK_BUTTON_WIDTH / 2 - FamiliarsServerMenuConfig.BACK_BUTTON_OFFSET_X) - 3,
				        windowCenterY + FamiliarsServerMenuConfig.BACK_BUTTON_OFFSET_Y, FamiliarsServerMenuConfig.BACK_BUTTON_WIDTH, FamiliarsServerMenuConfig.BACK_BUTTON_HEIGHT, new TextComponent("Save"),
				        button -> saveChanges()) {
				    @Override
				    public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
				        super.m_6303_(poseStack, mouseX, mouseY, partialTicks);
				        if (this.m_6035_() != null) {
				            m_93215_(poseStack, Minecraft.m_91087_().f_91062_, this.m_6035_(),
				                this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, 0x55FF55);
				        }
				    }
				};

        this.backButton = new Button(windowCenterX - 84, windowCenterY - 122, 16, 16, new TextComponent("<<"), 
            button -> Minecraft.m_91087_().m_91152_(parentScreen)) {
            @Override
            public void m_6303_(PoseStack matrices, int mouseX, int mouseY, float partialTicks) {
                ResourceLocation texture = this.m_198029_() 
                    ? new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png")
                    : new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(matrices, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                m_93208_(matrices, Minecraft.m_91087_().f_91062_, "<<", 
                    this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, 0xFFFFFF);
                if (this.m_198029_()) {
                    matrices.m_85836_();
                    matrices.m_85837_(0, 0, 400);
                    Minecraft.m_91087_().f_91080_.m_96602_(matrices, new TextComponent("Back"), mouseX, mouseY);
                    matrices.m_85849_();
                }
            }
            @Override
            public void m_7435_(SoundManager pHandler) {
                pHandler.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };

        m_142416_(this.backButton);
        m_142416_(this.saveButton);
        m_142416_(this.familiarScrollPanel);
    }

    /**
     * Routes clicks in priority order: an open dropdown's scrollbar, then xpManager's buttons,
     * then a consumed right-click strip, then the open dropdown's items, search bar and
     * outside-close check, then the description and ability boxes, and finally super. A handler
     * that returns true stops all later ones, so moving a block changes which control wins an
     * overlapping click.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && renderMethods != null) {
            // Only left-clicks reach the scrollbar test, and only while the familiar quest
            // dropdown or a category dropdown is open.
            if ((renderMethods.isShowingFamiliarQuestDropdown() || renderMethods.getCurrentDropdownCategory() != null)) {
                if (handleScrollbarClick(mouseX, mouseY)) {
                    return true;
                }
            }
        }

        if (xpManager != null && xpManager.checkButtonClicks(mouseX, mouseY, button)) {
            return true;
        }

        // Right-clicks from center + 245 to + 272 horizontally and center − 124 to + 89 vertically
        // are consumed with no action, so they reach neither the box handlers nor super. With
        // center (240, 135) that strip is x 485–512, y 11–224.
        if (button == 1) { // right-click
            int centerX = this.f_96543_ / 2;
            int centerY = this.f_96544_ / 2;
            int xpAreaLeft = centerX + 250 - 5;
            int xpAreaRight = xpAreaLeft + 17 + 10;
            int xpAreaTop = centerY - 114 - 10;
            int xpAreaBottom = centerY + 39 + 50;
            if (mouseX >= xpAreaLeft && mouseX <= xpAreaRight && mouseY >= xpAreaTop && mouseY <= xpAreaBottom) {
                return true;
            }
        }

        // With the familiar quest dropdown open, a left-click may pick an item or focus the search
        // bar. Otherwise the dropdown closes if the click is outside it, and processing goes on,
        // so the same click can also hit a box below.
        if (button == 0 && renderMethods != null && renderMethods.isShowingFamiliarQuestDropdown()) {
            if (handleFamiliarQuestDropdownClick(mouseX, mouseY)) {
                return true;
            }
            if (handleSearchBarClick(mouseX, mouseY)) {
                return true;
            }
            closeFamiliarQuestDropdownIfClickedOutside(mouseX, mouseY);
        }

        // The same three steps for an open category dropdown, with its own close rule.
        if (button == 0 && renderMethods != null && renderMethods.getCurrentDropdownCategory() != null) {
            if (handleDropdownClick(mouseX, mouseY)) {
                return true;
            }
            if (handleSearchBarClick(mouseX, mouseY)) {
                return true;
            }
            closeDropdownIfClickedOutside(mouseX, mouseY);
        }

        // A right-click on the 129×49 box at center + (138, −118) flips
        // renderMethods.showingFamiliarQuest, plays the click sound and is consumed.
        if (button == 1) { // right-click
            int centerX = this.f_96543_ / 2;
            int centerY = this.f_96544_ / 2;
            int boxX = centerX + 138;
            int boxY = centerY - 118;
            int descBoxWidth = 129;
            int descBoxHeight = 49;
            
            if (mouseX >= boxX && mouseX < boxX + descBoxWidth && mouseY >= boxY && mouseY < boxY + descBoxHeight) {
                renderMethods.showingFamiliarQuest = !renderMethods.showingFamiliarQuest;
                Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                return true;
            }
            
            // Each category in the cached ability map owns a 129×49 box at x = center + 138 and
            // the y from getAbilityBoxYPosition; the first box under the cursor gets
            // handleRightClick.
            if (renderMethods != null) {
                Map<String, String> abilities = null;
                if (selectedFamiliarId != null) {
                    abilities = renderMethods.getCachedAbilitiesForFamiliar(selectedFamiliarId);
                }
                
                if (abilities != null) {
                    for (String category : abilities.keySet()) {
                        int index = AbilitySlotIndex.getSlotIndex(category);
                        int abilityBoxX = this.f_96543_ / 2 + 138;
                        int abilityBoxY = this.f_96544_ / 2 + renderMethods.getAbilityBoxYPosition(index);
                        int abilityBoxWidth = 129;
                        int abilityBoxHeight = 49;
                        
                        if (mouseX >= abilityBoxX && mouseX < abilityBoxX + abilityBoxWidth && mouseY >= abilityBoxY && mouseY < abilityBoxY + abilityBoxHeight) {
                            renderMethods.handleRightClick(category);
                            Minecraft.m_91087_().m_91106_().m_120367_(
                                SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                            return true;
                        }
                    }
                }
            }
        } else if (button == 0) { // left-click
            // A left-click on the top box opens the familiar quest dropdown only while
            // showingFamiliarQuest is set; otherwise it falls through to the ability boxes.
            if (renderMethods != null && renderMethods.showingFamiliarQuest && selectedFamiliarId != null) {
                int centerX = this.f_96543_ / 2;
                int centerY = this.f_96544_ / 2;
                int boxX = centerX + 138;
                int boxY = centerY - 118;
                int questBoxWidth = 129;
                int questBoxHeight = 49;
                if (mouseX >= boxX && mouseX < boxX + questBoxWidth && mouseY >= boxY && mouseY < boxY + questBoxHeight) {
                    renderMethods.openFamiliarQuestDropdown();
                    Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                    return true;
                }
            }

            if (renderMethods != null) {
                Map<String, String> abilities = null;
                if (selectedFamiliarId != null) {
                    abilities = renderMethods.getCachedAbilitiesForFamiliar(selectedFamiliarId);
                }
                
                if (abilities != null) {
                    for (String category : abilities.keySet()) {
                        int index = AbilitySlotIndex.getSlotIndex(category);
                        int abilityBoxX = this.f_96543_ / 2 + 138;
                        int abilityBoxY = this.f_96544_ / 2 + renderMethods.getAbilityBoxYPosition(index);
                        int slotBoxWidth = 129;
                        int slotBoxHeight = 49;
                        
                        if (mouseX >= abilityBoxX && mouseX < abilityBoxX + slotBoxWidth && mouseY >= abilityBoxY && mouseY < abilityBoxY + slotBoxHeight) {
                            // Clicking the box whose dropdown is already open closes it. Any other
                            // box opens its dropdown in the mode stored in showQuestPerCategory,
                            // defaulting to abilities when the category has no entry.
                            if (category.equals(renderMethods.getCurrentDropdownCategory())) {
                                renderMethods.closeDropdown();
                            } else {
                                boolean showQuests = renderMethods.showQuestPerCategory.getOrDefault(category, false);
                                renderMethods.openDropdown(category, showQuests);
                            }
                            Minecraft.m_91087_().m_91106_().m_120367_(
                                SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                            return true;
                        }
                    }
                }
            }
        }
        // Clicks not consumed above are passed to super.m_6375_.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * While a dropdown is open the wheel scrolls it and is consumed; otherwise the event goes to
     * super. The range is the item count × 20 minus a three-row, 60-pixel window: 7 items give
     * content 140 and maxScroll 80, and one step of delta 1 lowers the offset by 20, clamped to
     * 0..80.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (renderMethods != null) {
            if (renderMethods.isShowingFamiliarQuestDropdown()) {
                List<String> items = renderMethods.getFilteredQuests();
                int itemHeight = 20;
                int contentHeight = items.size() * itemHeight;
                int visibleItems = 3;
                // With three or fewer items visibleHeight equals contentHeight, maxScroll is 0 and
                // the offset stays 0.
                int visibleHeight = Math.min(visibleItems * itemHeight, contentHeight);
                int maxScroll = Math.max(0, contentHeight - visibleHeight);
                int currentScroll = renderMethods.getDropdownScrollOffset();
                int scrollIncrement = 20;
                int newScroll = currentScroll - (int)(delta * scrollIncrement);
                newScroll = Math.max(0, Math.min(newScroll, maxScroll));
                renderMethods.setDropdownScrollOffset(newScroll);
                return true;
            }
            if (renderMethods.getCurrentDropdownCategory() != null) {
                List<String> items = renderMethods.isShowingQuestDropdown() ? 
                    renderMethods.getFilteredQuests() : 
                    renderMethods.getFilteredAbilities();
                int itemHeight = 20;
                int contentHeight = items.size() * itemHeight;
                int visibleItems = 3;
                int visibleHeight = Math.min(visibleItems * itemHeight, contentHeight);
                int maxScroll = Math.max(0, contentHeight - visibleHeight);
                int currentScroll = renderMethods.getDropdownScrollOffset();
                int scrollIncrement = 20;
                int newScroll = currentScroll - (int)(delta * scrollIncrement);
                newScroll = Math.max(0, Math.min(newScroll, maxScroll));
                renderMethods.setDropdownScrollOffset(newScroll);
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * While a dropdown scrollbar drag is active, turns cursor travel since the drag began into an
     * offset: travel / visibleHeight × 2 × maxScroll is added to the starting offset. Dragging 15
     * pixels with a 60-pixel window and maxScroll 80 moves 15 / 60 × 2 × 80 = 40. The move is
     * consumed even when there is nothing to scroll.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (renderMethods != null && renderMethods.isDraggingScrollbar()) {
            List<String> items;
            // Both quest modes scroll the filtered quests; only a category dropdown in ability
            // mode scrolls the filtered abilities.
            if (renderMethods.isShowingFamiliarQuestDropdown()) {
                items = renderMethods.getFilteredQuests();
            } else if (renderMethods.isShowingQuestDropdown()) {
                items = renderMethods.getFilteredQuests();
            } else {
                items = renderMethods.getFilteredAbilities();
            }
            int itemHeight = 20;
            int contentHeight = items.size() * itemHeight;
            int visibleItems = 3;
            int visibleHeight = Math.min(visibleItems * itemHeight, contentHeight);
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (maxScroll > 0) {
                int centerX = this.f_96543_ / 2;
                int centerY = this.f_96544_ / 2;
                int scrollableHeight;
                if (renderMethods.isShowingFamiliarQuestDropdown()) {
                    int boxY = centerY - 118;
                    int searchBarHeight = 20;
                    scrollableHeight = visibleHeight;
                } else {
                    scrollableHeight = visibleHeight;
                }
                float dragRatio = (float)(mouseY - renderMethods.getDragStartY()) / scrollableHeight * 2.0f;
                int newScrollPosition = renderMethods.getDragStartOffset() + (int)(dragRatio * maxScroll);
                // Clamped to 0..maxScroll, so dragging past either end holds the list there.
                newScrollPosition = Math.max(0, Math.min(newScrollPosition, maxScroll));
                renderMethods.setDropdownScrollOffset(newScrollPosition);
                return true;
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * A release during a dropdown scrollbar drag ends the drag and is consumed; other releases go
     * to super.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (renderMethods != null && renderMethods.isDraggingScrollbar()) {
            renderMethods.endScrollDrag();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Tests a strip around an open dropdown's scrollbar. On a hit, the offset jumps to the clicked
     * share of the range and a drag starts from that y. The 10-pixel bar sits at boxX + 117 and
     * the strip adds 5 pixels each side; vertically it starts 69 pixels below the box top (49 for
     * the box plus 20 for the search bar) and spans one dropdown height.
     */
    private boolean handleScrollbarClick(double mouseX, double mouseY) {
        if (renderMethods == null) return false;
        if (renderMethods.isShowingFamiliarQuestDropdown()) {
            int centerX = this.f_96543_ / 2;
            int centerY = this.f_96544_ / 2;
            int boxX = centerX + 138;
            int boxY = centerY - 118;
            int searchBarHeight = 20;
            int scrollbarWidth = 10;
            int scrollbarX = boxX + 129 - scrollbarWidth - 2;
            int visibleItems = 5;
            // The familiar quest dropdown's strip is five rows, 100 pixels, tall; a click 25
            // pixels into it sets the offset to 0.25 × maxScroll.
            int dropdownHeight = visibleItems * 20;
            List<String> items = renderMethods.getFilteredQuests();
            int itemHeight = 20;
            int contentHeight = items.size() * itemHeight;
            int visibleHeight = Math.min(visibleItems * itemHeight, contentHeight);
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (mouseX >= scrollbarX - 5 && mouseX < scrollbarX + scrollbarWidth + 5 &&
                mouseY >= boxY + 49 + searchBarHeight && mouseY <= boxY + 49 + searchBarHeight + dropdownHeight) {
                if (maxScroll > 0) {
                    float clickPos = (float)(mouseY - (boxY + 49 + searchBarHeight)) / dropdownHeight;
                    int newScrollOffset = (int)(clickPos * maxScroll);
                    renderMethods.setDropdownScrollOffset(newScrollOffset);
                }
                // The drag starts even when nothing can scroll; m_7979_ then consumes moves
                // without changing the offset.
                renderMethods.startScrollDrag((int)mouseY);
                return true;
            }
            return false;
        } else if (renderMethods.getCurrentDropdownCategory() != null) {
            String category = renderMethods.getCurrentDropdownCategory();
            int index = AbilitySlotIndex.getSlotIndex(category);
            int centerX = this.f_96543_ / 2;
            int centerY = this.f_96544_ / 2;
            int boxX = centerX + 138;
            int boxY = centerY + renderMethods.getAbilityBoxYPosition(index);
            int searchBarHeight = 20;
            int scrollbarWidth = 10;
            int scrollbarX = boxX + 129 - scrollbarWidth - 2;
            int visibleItems = 3;
            // A category dropdown's strip is three rows, 60 pixels: a click 30 pixels in gives
            // clickPos 0.5, so with maxScroll 80 the offset becomes 40.
            int dropdownHeight = visibleItems * 20;
            List<String> items = renderMethods.isShowingQuestDropdown() ? 
                renderMethods.getFilteredQuests() : 
                renderMethods.getFilteredAbilities();
            int itemHeight = 20;
            int contentHeight = items.size() * itemHeight;
            int visibleHeight = Math.min(visibleItems * itemHeight, contentHeight);
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            if (mouseX >= scrollbarX - 5 && mouseX < scrollbarX + scrollbarWidth + 5 &&
                mouseY >= boxY + 49 + searchBarHeight && mouseY <= boxY + 49 + searchBarHeight + dropdownHeight) {
                if (maxScroll > 0) {
                    float clickPos = (float)(mouseY - (boxY + 49 + searchBarHeight)) / dropdownHeight;
                    int newScrollOffset = (int)(clickPos * maxScroll);
                    renderMethods.setDropdownScrollOffset(newScrollOffset);
                }
                renderMethods.startScrollDrag((int)mouseY);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Turns a left-click on an open dropdown's list into a selection, applies it through the
     * matching handler and closes the dropdown. Clicks count from boxX up to boxX + 119, short of
     * the scrollbar strip; because m_6375_ tests the scrollbar first, a click between boxX + 112
     * and + 119 goes to the scrollbar.
     */
    private boolean handleDropdownClick(double mouseX, double mouseY) {
        if (renderMethods == null) return false;
        if (renderMethods.isShowingFamiliarQuestDropdown()) {
            int centerX = this.f_96543_ / 2;
            int centerY = this.f_96544_ / 2;
            int boxX = centerX + 138;
            int boxY = centerY - 118;
            int searchBarHeight = 20;
            int scrollbarWidth = 6;
            int dropdownArea = boxY + 49 + searchBarHeight;
            int scrollbarX = boxX + 129 - scrollbarWidth - 2;
            // Items can only be chosen to the left of the scrollbar strip, below the search bar
            // and within the five rows shown.
            if (mouseX >= boxX && mouseX < scrollbarX - 2 && mouseY >= dropdownArea && mouseY < dropdownArea + 5 * 20) {
                List<String> items = renderMethods.getFilteredQuests();
                int itemHeight = 20;
                for (int i = 0; i < items.size(); i++) {
                    // Rows are spaced 20 apart in content space and moved by the dropdown scroll
                    // offset.
                    int itemY = dropdownArea + i * itemHeight - renderMethods.getDropdownScrollOffset();
                    // With offset 40, a click 5 pixels below the list top matches i = 2, whose
                    // itemY is top + 40 − 40. Rows scrolled above the top cannot match, because
                    // the y test above limits clicks to the visible rows.
                    if (mouseY >= itemY && mouseY < itemY + itemHeight) {
                        String selectedId = items.get(i);
                        // A throwing handler is reported on stderr, and the dropdown is closed
                        // either way.
                        try {
                            if (selectedFamiliarId != null) {
                                handleFamiliarQuestSelection(selectedFamiliarId, selectedId);
                                Minecraft.m_91087_().m_91106_().m_120367_(
                                    SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                            }
                            } catch (Exception e) {
                            System.err.println("Error setting familiar quest: " + e.getMessage());
                        }
                        renderMethods.closeFamiliarQuestDropdown();
                        return true;
                    }
                }
            }
            return false;
        } else if (renderMethods.getCurrentDropdownCategory() != null) {
            String category = renderMethods.getCurrentDropdownCategory();
            int index = AbilitySlotIndex.getSlotIndex(category);
            int centerX = this.f_96543_ / 2;
            int centerY = this.f_96544_ / 2;
            int boxX = centerX + 138;
            int boxY = centerY + renderMethods.getAbilityBoxYPosition(index);
            int searchBarHeight = 20;
            int scrollbarWidth = 6;
            int dropdownArea = boxY + 49 + searchBarHeight;
            int scrollbarX = boxX + 129 - scrollbarWidth - 2;
            // A category dropdown offers three rows, 60 pixels, of items below its search bar.
            if (mouseX >= boxX && mouseX < scrollbarX - 2 && mouseY >= dropdownArea && mouseY < dropdownArea + 3 * 20) {
                List<String> items;
                if (renderMethods.isShowingQuestDropdown()) {
                    items = renderMethods.getFilteredQuests();
                } else {
                    items = renderMethods.getFilteredAbilities();
                }
                int itemHeight = 20;
                for (int i = 0; i < items.size(); i++) {
                    int itemY = dropdownArea + i * itemHeight - renderMethods.getDropdownScrollOffset();
                    if (mouseY >= itemY && mouseY < itemY + itemHeight) {
                        String selectedId = items.get(i);
                        try {
                            if (selectedFamiliarId != null) {
                                // The mode is read at click time: quest mode writes a slot unlock
                                // requirement, ability mode writes the slot's ability.
                                if (renderMethods.isShowingQuestDropdown()) {
                                    handleQuestSelection(selectedFamiliarId, category, selectedId);
                                } else {
                                    handleAbilitySelection(selectedFamiliarId, category, selectedId);
                                }
                                Minecraft.m_91087_().m_91106_().m_120367_(
                                    SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                            }
                            } catch (Exception e) {
                            System.err.println("Error setting " + (renderMethods.isShowingQuestDropdown() ? "quest" : "ability") + ": " + e.getMessage());
                        }
                        renderMethods.closeDropdown();
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Same hit test and selection as the familiar quest branch of handleDropdownClick, but handler
     * errors go to printStackTrace. m_6375_ calls this first, so that branch only runs after this
     * returns false.
     */
    private boolean handleFamiliarQuestDropdownClick(double mouseX, double mouseY) {
        if (renderMethods != null && renderMethods.isShowingFamiliarQuestDropdown()) {
            int centerX = this.f_96543_ / 2;
            int centerY = this.f_96544_ / 2;
            int boxX = centerX + 138;
            int boxY = centerY - 118;
            int searchBarHeight = 20;
            int scrollbarWidth = 6;
            int dropdownArea = boxY + 49 + searchBarHeight;
            int scrollbarX = boxX + 129 - scrollbarWidth - 2;

            if (mouseX >= boxX && mouseX < scrollbarX - 2 && mouseY >= dropdownArea && mouseY < dropdownArea + 5 * 20) {
                List<String> items = renderMethods.getFilteredQuests();
                int itemHeight = 20;
                for (int i = 0; i < items.size(); i++) {
                    int itemY = dropdownArea + i * itemHeight - renderMethods.getDropdownScrollOffset();
                    if (mouseY >= itemY && mouseY < itemY + itemHeight) {
                    String selectedId = items.get(i);
                        try {
                            if (selectedFamiliarId != null) {
                                handleFamiliarQuestSelection(selectedFamiliarId, selectedId);
                                Minecraft.m_91087_().m_91106_().m_120367_(
                                    SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                            }
                            } catch (Exception e) {
                            e.printStackTrace();
                        }
                        renderMethods.closeFamiliarQuestDropdown();
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Stores the chosen ability for one slot category in AbilityActionManager's private
     * familiarAbilities map, read by reflection and changed in place; a familiar without an entry
     * gets a new HashMap. The server is told through SyncFamiliarAbilitySettingsPacket, the
     * familiar's ability cache is cleared, and a FamiliarsMenu parent is asked through
     * Minecraft.execute to rebuild its list, panel and layout. Any exception, such as a missing
     * field, is caught and printed.
     */
    private void handleAbilitySelection(ResourceLocation familiarId, String category, String abilityId) {
        try {
            Field familiarAbilitiesField = AbilityActionManager.class.getDeclaredField("familiarAbilities");
            familiarAbilitiesField.setAccessible(true);
            Map<ResourceLocation, Map<String, String>> familiarAbilities = 
                    (Map<ResourceLocation, Map<String, String>>) familiarAbilitiesField.get(AbilityActionManager.getInstance());
            
            Map<String, String> abilities = familiarAbilities.computeIfAbsent(familiarId, k -> new HashMap<>());
            
            String previousAbility = abilities.get(category);
            abilities.put(category, abilityId);
            
            // Sync ability selection to the server
            ModNetworking.INSTANCE.sendToServer(
                new SyncFamiliarAbilitySettingsPacket(familiarId, category, abilityId)
            );
            
            // Clear ability cache to trigger refetch with new ability name
            renderMethods.clearAbilityCache(familiarId);
            
            Minecraft.m_91087_().execute(() -> {
                if (parentScreen instanceof FamiliarsMenu menu) {
                    menu.updateFamiliarListForSelectedPack();
                    menu.updateScrollPanel();
                    menu.updateLayout();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Makes a quest the unlock requirement of one ability slot. The key adds _slot and the 1-based
     * slot number to the familiar's path in its own namespace: slot index 1 of mymod:fox gives
     * mymod:fox_slot2. A new UnlockRequirement is built through its (String, int) constructor and
     * put under both the player's UUID and serverTemplateUUID in the manager's private map, read
     * by reflection. The server gets AbilitySlotXpSyncPacket with the zero-based slot index.
     */
    private void handleQuestSelection(ResourceLocation familiarId, String category, String questId) {
        try {
            int slotNumber = AbilitySlotIndex.getSlotIndex(category) + 1;
            UUID playerUUID = Minecraft.m_91087_().f_91074_.m_142081_();
            UUID serverTemplateUUID = new UUID(0L, 0L);
            ResourceLocation slotKey = new ResourceLocation(familiarId.m_135827_(), familiarId.m_135815_() + "_slot" + slotNumber);
            Field requirementsField = AbilitySlotUnlockManager.class.getDeclaredField("playerAbilityUnlockRequirements");
            requirementsField.setAccessible(true);
            Map<UUID, Map<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement>> requirements =
                (Map<UUID, Map<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement>>) requirementsField.get(AbilitySlotUnlockManager.getInstance());
            // computeIfAbsent adds a ConcurrentHashMap for a UUID that has no entries yet, so the
            // puts below always find a map.
            Map<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement> playerReqs =
                requirements.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>());
            Map<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement> serverTemplateReqs =
                requirements.computeIfAbsent(serverTemplateUUID, k -> new ConcurrentHashMap<>());
            int xpLevel = 0;
            // The level already stored under the template is kept, so changing the quest does not
            // reset the XP level set with the XP buttons; with no requirement it is 0.
            AbilitySlotUnlockManager.UnlockRequirement currentReq = serverTemplateReqs.get(slotKey);
            if (currentReq != null) {
                xpLevel = currentReq.xpLevel;
            }
            Constructor<AbilitySlotUnlockManager.UnlockRequirement> ctor =
                AbilitySlotUnlockManager.UnlockRequirement.class.getDeclaredConstructor(String.class, int.class);
            ctor.setAccessible(true);
            AbilitySlotUnlockManager.UnlockRequirement newReq = ctor.newInstance(questId, xpLevel);
            playerReqs.put(slotKey, newReq);
            serverTemplateReqs.put(slotKey, newReq);
            // === SYNC QUEST ASSIGNMENT ===
            ModNetworking.INSTANCE.sendToServer(
                new AbilitySlotXpSyncPacket(
                    serverTemplateUUID,
                    familiarId,
                    slotNumber - 1,
                    xpLevel,
                    questId
                )
            );
            Minecraft.m_91087_().execute(() -> {
                if (parentScreen instanceof FamiliarsMenu menu) {
                    menu.updateFamiliarListForSelectedPack();
                    menu.updateScrollPanel();
                    menu.updateLayout();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles familiar quest selection - assigns quest ID to familiar
     * and syncs it to the server.
     */
    public void handleFamiliarQuestSelection(ResourceLocation familiarId, String questId) {
        // Null IDs return at once. The quest becomes the familiar's unlock requirement under both
        // serverTemplateUUID and the player's UUID, keeping the template's XP level (0 without
        // one). A non-empty quest ID without metadata gets a placeholder QuestMetadata put
        // straight into questMetadataMap, so later lookups of it find an entry. The packet carries
        // the familiar's default-unlock flag from getUnlockState(0).
        if (familiarId == null) return;
        UUID serverTemplateUUID = new UUID(0L, 0L);
        UUID playerId = Minecraft.m_91087_().f_91074_.m_142081_();
        FamiliarUnlockManager.UnlockRequirement currentReq = FamiliarUnlockManager.getInstance().getUnlockRequirement(serverTemplateUUID, familiarId);
        int xpLevel = currentReq != null ? currentReq.getRequiredXpLevel() : 0;
        FamiliarUnlockManager.getInstance().setFamiliarUnlockRequirement(serverTemplateUUID, familiarId, questId, xpLevel);
        FamiliarUnlockManager.getInstance().setFamiliarUnlockRequirement(playerId, familiarId, questId, xpLevel);
        if (questId != null && !questId.isEmpty()) {
            QuestMetadata existingMetadata = QuestActionManager.getInstance().getQuestMetadata(questId);
            if (existingMetadata == null) {
                QuestMetadata metadata = QuestMetadata.createSyncedInstance(
                    questId, "customQuest", 0x55AAFF, 0, 1, "", false, false, false);
                QuestActionManager.getInstance().questMetadataMap.put(questId, metadata);
            }
        }
        // === SYNC QUEST ASSIGNMENT ===
        ModNetworking.INSTANCE.sendToServer(
            new FamiliarXpSyncPacket(serverTemplateUUID, familiarId, xpLevel, questId, getUnlockState(0)));
        // Afterwards the dropdown is closed, both the instance cache and the static render cache
        // are cleared, the XP buttons are re-pointed, and a FamiliarsMenu parent is asked to
        // rebuild.
        renderMethods.closeFamiliarQuestDropdown();
        renderMethods.clearCache();
        FamiliarsServerMenuRenderMethods.invalidateRenderCache();
        updateXpButtons();
        Minecraft.m_91087_().execute(() -> {
            if (parentScreen instanceof FamiliarsMenu menu) {
                menu.updateFamiliarListForSelectedPack();
                menu.updateScrollPanel();
                menu.updateLayout();
            }
        });
    }

    /**
     * The search bar is the 129×20 strip right under the 49-pixel box of the open dropdown; a
     * click there focuses it and is consumed. In this screen, focus is cleared by key 256 in
     * m_7933_.
     */
    private boolean handleSearchBarClick(double mouseX, double mouseY) {
        if (renderMethods == null) return false;
        if (renderMethods.isShowingFamiliarQuestDropdown()) {
            int centerX = this.f_96543_ / 2;
            int centerY = this.f_96544_ / 2;
            int boxX = centerX + 138;
            int boxY = centerY - 118;
            int searchBarHeight = 20;
            if (mouseX >= boxX && mouseX < boxX + 129 && mouseY >= boxY + 49 && mouseY < boxY + 49 + searchBarHeight) {
                renderMethods.setSearchBarFocused(true);
                return true;
            }
            return false;
        } else if (renderMethods.getCurrentDropdownCategory() != null) {
            String category = renderMethods.getCurrentDropdownCategory();
            int index = AbilitySlotIndex.getSlotIndex(category);
            int centerX = this.f_96543_ / 2;
            int centerY = this.f_96544_ / 2;
            int boxX = centerX + 138;
            int boxY = centerY + renderMethods.getAbilityBoxYPosition(index);
            int searchBarHeight = 20;
            if (mouseX >= boxX && mouseX < boxX + 129 && mouseY >= boxY + 49 && mouseY < boxY + 49 + searchBarHeight) {
                renderMethods.setSearchBarFocused(true);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Closes the category dropdown when a click is left or right of its column, boxX to boxX +
     * 129, above boxY, or more than 269 pixels below boxY (49 for the box plus 220 for ten
     * 20-pixel rows and the search bar).
     */
    private void closeDropdownIfClickedOutside(double mouseX, double mouseY) {
        if (renderMethods == null || renderMethods.getCurrentDropdownCategory() == null) return;
        String category = renderMethods.getCurrentDropdownCategory();
        int index = AbilitySlotIndex.getSlotIndex(category);
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        int boxX = centerX + 138;
        int boxY = centerY + renderMethods.getAbilityBoxYPosition(index);
        int searchBarHeight = 20;
        int dropdownWidth = 129;
        int itemHeight = 20;
        int visibleItems = 10;
        int dropdownHeight = visibleItems * itemHeight + searchBarHeight;
        boolean outsideDropdownX = mouseX < boxX || mouseX >= boxX + dropdownWidth;
        boolean outsideDropdownY = mouseY < boxY || mouseY > boxY + 49 && mouseY > boxY + 49 + dropdownHeight;
        if (outsideDropdownX || outsideDropdownY) {
            renderMethods.closeDropdown();
        }
    }
    
    /**
     * The same rule for the familiar quest dropdown at center + (138, −118), using five rows, so
     * the lower limit is boxY + 49 + 120.
     */
    private void closeFamiliarQuestDropdownIfClickedOutside(double mouseX, double mouseY) {
        if (renderMethods == null || !renderMethods.isShowingFamiliarQuestDropdown()) return;
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        int boxX = centerX + 138;
        int boxY = centerY - 118;
        int searchBarHeight = 20;
        int dropdownWidth = 129;
        int itemHeight = 20;
        int visibleItems = 5;
        int dropdownHeight = visibleItems * itemHeight + searchBarHeight;
        boolean outsideDropdownX = mouseX < boxX || mouseX >= boxX + dropdownWidth;
        boolean outsideDropdownY = mouseY < boxY || mouseY > boxY + 49 && mouseY > boxY + 49 + dropdownHeight;
        if (outsideDropdownX || outsideDropdownY) {
            renderMethods.closeFamiliarQuestDropdown();
        }
    }

    /**
     * While the search bar has focus, no key reaches super: key 256 unfocuses, 259 calls
     * handleBackspace, and any other key returns false.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (renderMethods != null && renderMethods.isSearchBarFocused()) {
            if (keyCode == 256) {
                renderMethods.setSearchBarFocused(false);
                return true;
            } else if (keyCode == 259) {
                renderMethods.handleBackspace();
                return true;
            }
            return false;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    
    /**
     * Typed characters go to the search text while it has focus and are consumed; otherwise super
     * gets them.
     */
    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (renderMethods != null && renderMethods.isSearchBarFocused()) {
            renderMethods.addCharToSearch(c);
            return true;
        }
        return super.m_5534_(c, modifiers);
    }

    /**
     * A clipped, scrollable grid of ToggleableFamiliarButton built once from the list given at
     * construction. Buttons keep unscrolled positions; each click and draw moves a button up by
     * scrollOffset for that call and puts it back, so the grid is never laid out again while
     * scrolling. The scroll range is rows × (BUTTON_SIZE + BUTTON_PADDING) minus the panel height,
     * read from FamiliarsServerMenuConfig each time.
     */
    public class FamiliarScrollPanel extends AbstractWidget {
        private static final ResourceLocation SCROLLBAR_TRACK = new ResourceLocation("familiarsreimaginedapi", "textures/gui/scrollbar_track.png");
        private static final ResourceLocation SCROLLBAR_THUMB = new ResourceLocation("familiarsreimaginedapi", "textures/gui/scrollbar_thumb.png");
        private final List<ResourceLocation> familiarList;
        private final List<ToggleableFamiliarButton> buttons = new ArrayList<>();
        /**
         * Static, so it is shared by every panel instance and a rebuilt panel starts from the last
         * value until setScrollOffset clamps or replaces it. Drag and wheel changes are also
         * written to ClientMenuSettings.
         */
        private static int scrollOffset = 0;
        /**
         * Thumb drag state: the mouse y and offset at the press, which m_7979_ measures from.
         */
        private boolean isDraggingScrollbar = false;
        private int dragStartY;
        private int dragStartOffset;

        /**
         * The list is kept by reference, and buttons are built from it at once using the grid
         * settings current at this moment.
         */
        public FamiliarScrollPanel(int width, int height, int x, int y, List<ResourceLocation> familiarList) {
            super(x, y, width, height, TextComponent.f_131282_);
            this.familiarList = familiarList;
            createButtons();
        }

        /**
         * Lays buttons out row by row: index i goes to row i / perRow and column i % perRow, with
         * cells BUTTON_SIZE + BUTTON_PADDING apart. With 36-pixel buttons, padding 4 and three to
         * a row, i = 4 is at row 1, column 1, 40 pixels right of and below the grid origin.
         */
        private void createButtons() {
            buttons.clear();
            int buttonSize = FamiliarsServerMenuConfig.BUTTON_SIZE;
            int padding = FamiliarsServerMenuConfig.BUTTON_PADDING;
            int buttonsPerRow = FamiliarsServerMenuConfig.BUTTONS_PER_ROW;

            ResourceLocation DEFAULT_ICON = new ResourceLocation("familiarsreimaginedapi", "textures/familiars/icons/default_icon.png");

			for (int i = 0; i < familiarList.size(); i++) {
			    int row = i / buttonsPerRow;
			    int col = i % buttonsPerRow;
			    int buttonX = this.f_93620_ + col * (buttonSize + padding) + FamiliarsServerMenuConfig.BUTTON_GRID_OFFSET_X;
			    int buttonY = this.f_93621_ + row * (buttonSize + padding) + FamiliarsServerMenuConfig.BUTTON_GRID_OFFSET_Y;
			    ResourceLocation familiarId = familiarList.get(i);
			    boolean isDisabled = FamiliarRegistryAPI.isFamiliarDisabled(familiarId);
			    ResourceLocation familiarTexture;
			    // The icon is looked up at textures/familiars/icons/<path>_icon.png in the
			    // familiar's namespace; when the m_7165_ check fails or building the location
			    // throws, DEFAULT_ICON is used.
			    try {
			        familiarTexture = new ResourceLocation(familiarId.m_135827_(), "textures/familiars/icons/" + familiarId.m_135815_() + "_icon.png");
			        if (!Minecraft.m_91087_().m_91098_().m_7165_(familiarTexture)) {
			            familiarTexture = DEFAULT_ICON;
			        }
			    } catch (Exception e) {
			        familiarTexture = DEFAULT_ICON;
			    }
			    ToggleableFamiliarButton familiarButton = new ToggleableFamiliarButton(buttonX, buttonY, buttonSize, buttonSize, familiarId, familiarTexture, isDisabled);
			    buttons.add(familiarButton);
			}
        }

        /**
         * A left-click on the thumb starts a drag. Otherwise, within the panel bounds, each button
         * is tried in list order at its scrolled position and the first to accept wins. The thumb
         * test uses the same size formula as renderScrollbar.
         */
        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            if (button == 0) {
                int contentHeight = (int) Math.ceil((double) familiarList.size() / FamiliarsServerMenuConfig.BUTTONS_PER_ROW) *
                        (FamiliarsServerMenuConfig.BUTTON_SIZE + FamiliarsServerMenuConfig.BUTTON_PADDING);
                int maxScroll = Math.max(0, contentHeight - this.f_93619_);
                if (maxScroll > 0) {
                    // Thumb height is the visible share of the content, at least 10, then cut to
                    // 90%: a 120-pixel panel with content 160 gives 120 × 120 / 160 = 90, then 81.
                    // Its top moves down from the panel top by offset × (120 − 81) / maxScroll.
                    int scrollbarHeight = Math.max(this.f_93619_ * this.f_93619_ / contentHeight, 10);
                    scrollbarHeight = (int) (scrollbarHeight * 0.9);
                    int scrollbarY = this.f_93621_ + scrollOffset * (this.f_93619_ - scrollbarHeight) / maxScroll;
                    if (mouseX >= this.f_93620_ + this.f_93618_ - FamiliarsServerMenuConfig.SCROLLBAR_RIGHT_OFFSET &&
                            mouseX < this.f_93620_ + this.f_93618_ - FamiliarsServerMenuConfig.SCROLLBAR_RIGHT_OFFSET + FamiliarsServerMenuConfig.SCROLLBAR_WIDTH &&
                            mouseY >= scrollbarY &&
                            mouseY < scrollbarY + scrollbarHeight) {
                        isDraggingScrollbar = true;
                        dragStartY = (int) mouseY;
                        dragStartOffset = scrollOffset;
                        return true;
                    }
                }
            }
            // Clicks outside the panel reach no button, so buttons scrolled past the clip cannot
            // be clicked where they would lie.
            if (mouseX >= this.f_93620_ && mouseX < this.f_93620_ + this.f_93618_ && mouseY >= this.f_93621_ && mouseY < this.f_93621_ + this.f_93619_) {
                for (ToggleableFamiliarButton buttonWidget : buttons) {
                    // The shift is undone right after the call so stored positions stay
                    // unscrolled.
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
         * Maps mouse travel to content travel by maxScroll over the thumb's free track: with a
         * track of 120 − 81 = 39 and maxScroll 40, a 39-pixel drag scrolls 40. The result is
         * clamped and saved to ClientMenuSettings.
         */
        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (isDraggingScrollbar) {
                int contentHeight = (int) Math.ceil((double) familiarList.size() / FamiliarsServerMenuConfig.BUTTONS_PER_ROW) *
                        (FamiliarsServerMenuConfig.BUTTON_SIZE + FamiliarsServerMenuConfig.BUTTON_PADDING);
                int maxScroll = Math.max(0, contentHeight - this.f_93619_);
                if (maxScroll > 0) {
                    int scrollbarHeight = Math.max(this.f_93619_ * this.f_93619_ / contentHeight, 10);
                    scrollbarHeight = (int) (scrollbarHeight * 0.9);
                    float dragDistance = (float) (mouseY - dragStartY);
                    float scrollRange = this.f_93619_ - scrollbarHeight;
                    float scrollMove = (dragDistance / scrollRange) * maxScroll;
                    scrollOffset = (int) Math.max(0, Math.min(maxScroll, dragStartOffset + scrollMove));
                    ClientMenuSettings.getInstance().setServerLastScrollOffset(scrollOffset);
                    return true;
                }
            }
            // Returns false when no drag is active or nothing can scroll, leaving the event to the
            // caller.
            return false;
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            // Releasing ends a thumb drag and consumes the release; other releases are left alone.
            if (isDraggingScrollbar) {
                isDraggingScrollbar = false;
                return true;
            }
            return false;
        }

        /**
         * Sets a scissor rectangle from the panel bounds times the scale from m_85449_, with its y
         * taken from the panel's bottom edge, then draws either the empty message or the scrollbar
         * and the buttons. Only buttons whose shifted rectangle overlaps the panel are drawn; the
         * last one reporting hover is kept for its tooltip.
         */
        @Override
        public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
            double scale = Minecraft.m_91087_().m_91268_().m_85449_();
            int scissorX = (int) (this.f_93620_ * scale);
            int scissorY = (int) ((Minecraft.m_91087_().m_91268_().m_85446_() - (this.f_93621_ + this.f_93619_)) * scale);
            int scissorWidth = (int) (this.f_93618_ * scale);
            int scissorHeight = (int) (this.f_93619_ * scale);
            RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);
            // An empty list, as before server data arrives or when filters match nothing, shows
            // one message instead of buttons.
            if (familiarList.isEmpty()) {
                RenderSystem.m_69471_();
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 20);
                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, "No familiars found", this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + 30, 0xFF5555);
                poseStack.m_85849_();
            } else {
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 20);
                renderScrollbar(poseStack);
                poseStack.m_85849_();
                ToggleableFamiliarButton hoveredButton = null;
                for (ToggleableFamiliarButton button : buttons) {
                    int adjustedY = button.f_93621_ - scrollOffset;
                    // A 36-pixel button stored at y 200 with offset 100 and a panel from 80 to 200
                    // is drawn at 100; one whose shifted top is at or below the panel bottom, or
                    // whose bottom is at or above its top, is skipped.
                    if (adjustedY + button.m_93694_() > this.f_93621_ && adjustedY < this.f_93621_ + this.f_93619_) {
                        int originalY = button.f_93621_;
                        button.f_93621_ = adjustedY;
                        button.m_6305_(poseStack, mouseX, mouseY, partialTicks);
                        if (button.m_198029_()) {
                            hoveredButton = button;
                        }
                        button.f_93621_ = originalY;
                    }
                }
                // The tooltip is drawn after all buttons, at z 500, between an m_69471_ call and a
                // re-application of the panel's scissor, with the button moved to its on-screen y
                // and then restored.
                if (hoveredButton != null) {
                    RenderSystem.m_69471_();
                    int adjustedY = hoveredButton.f_93621_ - scrollOffset;
                    hoveredButton.f_93621_ = adjustedY;
                    poseStack.m_85836_();
                    poseStack.m_85837_(0, 0, 500);
                    hoveredButton.m_7428_(poseStack, mouseX, mouseY);
                    poseStack.m_85849_();
                    hoveredButton.f_93621_ += scrollOffset;
                    RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);
                }
            }
            RenderSystem.m_69471_();
        }

        /**
         * Draws the track over the full panel height and the thumb at the offset-derived y;
         * nothing is drawn when the content fits. Hover is tested against a cursor position
         * computed here from the mouse handler values scaled by two window-size ratios, since this
         * method gets no mouse arguments.
         */
        private void renderScrollbar(PoseStack poseStack) {
            int contentHeight = (int) Math.ceil((double) familiarList.size() / FamiliarsServerMenuConfig.BUTTONS_PER_ROW) *
                    (FamiliarsServerMenuConfig.BUTTON_SIZE + FamiliarsServerMenuConfig.BUTTON_PADDING);
            int maxScroll = Math.max(0, contentHeight - this.f_93619_);
            if (maxScroll > 0) {
                int scrollbarHeight = Math.max(this.f_93619_ * this.f_93619_ / contentHeight, 10);
                scrollbarHeight = (int) (scrollbarHeight * 0.9);
                int maxScrollbarY = this.f_93621_ + this.f_93619_ - scrollbarHeight - 2;
                int scrollbarY = this.f_93621_ + scrollOffset * (this.f_93619_ - scrollbarHeight) / maxScroll;
                // The thumb top is capped 2 pixels above its lowest spot: top 80, height 120,
                // thumb 81 gives a cap of 80 + 120 − 81 − 2 = 117, so at offset 40 of 40 the raw y
                // 119 becomes 117.
                scrollbarY = Math.min(scrollbarY, maxScrollbarY);
                double mouseX = Minecraft.m_91087_().f_91067_.m_91589_() * Minecraft.m_91087_().m_91268_().m_85445_() / Minecraft.m_91087_().m_91268_().m_85441_();
                double mouseY = Minecraft.m_91087_().f_91067_.m_91594_() * Minecraft.m_91087_().m_91268_().m_85446_() / Minecraft.m_91087_().m_91268_().m_85442_();
                boolean isHoveringScrollbar = mouseX >= this.f_93620_ + this.f_93618_ - FamiliarsServerMenuConfig.SCROLLBAR_RIGHT_OFFSET &&
                        mouseX <= this.f_93620_ + this.f_93618_ - FamiliarsServerMenuConfig.SCROLLBAR_RIGHT_OFFSET + FamiliarsServerMenuConfig.SCROLLBAR_WIDTH &&
                        mouseY >= scrollbarY &&
                        mouseY <= scrollbarY + scrollbarHeight;
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, SCROLLBAR_TRACK);
                RenderSystem.m_69478_();
                m_93133_(poseStack, this.f_93620_ + this.f_93618_ - FamiliarsServerMenuConfig.SCROLLBAR_RIGHT_OFFSET, this.f_93621_, 0, 0, FamiliarsServerMenuConfig.SCROLLBAR_WIDTH, this.f_93619_,
                        FamiliarsServerMenuConfig.SCROLLBAR_WIDTH, 1);
                RenderSystem.m_157456_(0, SCROLLBAR_THUMB);
                m_93133_(poseStack, this.f_93620_ + this.f_93618_ - FamiliarsServerMenuConfig.SCROLLBAR_RIGHT_OFFSET, scrollbarY, 0, 0, FamiliarsServerMenuConfig.SCROLLBAR_WIDTH, scrollbarHeight,
                        FamiliarsServerMenuConfig.SCROLLBAR_WIDTH, 1);
                if (isHoveringScrollbar) {
                    m_93172_(poseStack, this.f_93620_ + this.f_93618_ - FamiliarsServerMenuConfig.SCROLLBAR_RIGHT_OFFSET, scrollbarY,
                            this.f_93620_ + this.f_93618_ - FamiliarsServerMenuConfig.SCROLLBAR_RIGHT_OFFSET + FamiliarsServerMenuConfig.SCROLLBAR_WIDTH,
                            scrollbarY + scrollbarHeight,
                            0x80FFFFFF);
                }
                RenderSystem.m_69461_();
            }
        }

        /**
         * The wheel moves 20 pixels per unit of delta, positive delta scrolling up, clamped to
         * 0..maxScroll and saved. It returns true even when nothing moved.
         */
        @Override
        public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
            int contentHeight = (int) Math.ceil((double) familiarList.size() / FamiliarsServerMenuConfig.BUTTONS_PER_ROW) *
                    (FamiliarsServerMenuConfig.BUTTON_SIZE + FamiliarsServerMenuConfig.BUTTON_PADDING);
            int maxScroll = Math.max(0, contentHeight - this.f_93619_);
            int scrollSpeed = 20;
            scrollOffset = Math.max(0, Math.min(scrollOffset - (int) (scrollDelta * scrollSpeed), maxScroll));
            ClientMenuSettings.getInstance().setServerLastScrollOffset(scrollOffset);
            return true;
        }

        /**
         * Clamps to this panel's range without saving: a saved 300 against maxScroll 40 becomes
         * 40, and any value becomes 0 when the grid fits.
         */
        public void setScrollOffset(int offset) {
            int contentHeight = (int) Math.ceil((double) familiarList.size() / FamiliarsServerMenuConfig.BUTTONS_PER_ROW) *
                    (FamiliarsServerMenuConfig.BUTTON_SIZE + FamiliarsServerMenuConfig.BUTTON_PADDING);
            int maxScroll = Math.max(0, contentHeight - this.f_93619_);
            scrollOffset = Math.max(0, Math.min(offset, maxScroll));
        }

        @Override
        public void m_142291_(NarrationElementOutput pNarrationElementOutput) {
        }

        /**
         * One grid cell. It draws the icon or a forged familiar preview, a rarity border, a
         * disabled-state toggle and a hover highlight. Left-click selects the familiar;
         * right-click flips its disabled state locally and on the server. The flag is read from
         * FamiliarRegistryAPI when built and again on each draw, so the toggle follows the
         * registry.
         */
        public class ToggleableFamiliarButton extends AbstractWidget {
            private static final ResourceLocation DISABLED_OVERLAY = new ResourceLocation("familiarsreimaginedapi", "textures/gui/disabled_overlay.png");
            private static final ResourceLocation TOGGLE_INACTIVE = new ResourceLocation("familiarsreimaginedapi", "textures/gui/quickswap_button.png");
            private static final ResourceLocation TOGGLE_ACTIVE = new ResourceLocation("familiarsreimaginedapi", "textures/gui/quickswap_button_active.png");
            private final ResourceLocation familiarId;
            private final ResourceLocation texture;
            private boolean isDisabled;

            public ToggleableFamiliarButton(int x, int y, int width, int height, ResourceLocation familiarId, ResourceLocation texture, boolean initialDisabledState) {
                super(x, y, width, height, TextComponent.f_131282_);
                this.familiarId = familiarId;
                this.texture = texture;
                this.isDisabled = FamiliarRegistryAPI.isFamiliarDisabled(familiarId);
            }

            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // Rarity falls back to COMMON when the familiar has no registry data. Familiars
                // with ForgedFamiliarMetadata get the forged backdrop and a live entity preview
                // instead of their icon.
                FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);
                FamiliarRarity rarity = FamiliarRarity.COMMON;
                if (familiarData != null) {
                    rarity = familiarData.getRarity();
                }
                RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
                ForgedFamiliarMetadata forgedMetadata = ForgedFamiliarRegistry.getMetadata(familiarId);
                if (forgedMetadata != null) {
                    renderForgedFamiliarIcon(poseStack, forgedMetadata);
                } else {
                    RenderSystem.m_157427_(GameRenderer::m_172817_);
                    RenderSystem.m_157456_(0, texture);
                    m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                }
                // The border path uses the lowercased rarity name, for COMMON
                // textures/familiars/borders/common_border.png; no border is drawn when the
                // m_7165_ check fails.
                ResourceLocation borderOverlay = new ResourceLocation("familiarsreimaginedapi", "textures/familiars/borders/" + rarity.name().toLowerCase() + "_border.png");
                if (Minecraft.m_91087_().m_91098_().m_7165_(borderOverlay)) {
                    RenderSystem.m_157456_(0, borderOverlay);
                    m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                }
                // Read the current disabled state from the API so external updates are reflected
                boolean apiDisabledState = FamiliarRegistryAPI.isFamiliarDisabled(familiarId);
                if (this.isDisabled != apiDisabledState) {
                    this.isDisabled = apiDisabledState;
                }
                // The toggle sits right of the button, moved by TOGGLE_OFFSET_X/Y, and shows
                // TOGGLE_ACTIVE while the familiar is disabled.
                int toggleSize = FamiliarsServerMenuConfig.TOGGLE_SIZE;
                int toggleOffsetX = this.f_93620_ + this.f_93618_ + FamiliarsServerMenuConfig.TOGGLE_OFFSET_X;
                int toggleOffsetY = this.f_93621_ + FamiliarsServerMenuConfig.TOGGLE_OFFSET_Y;
                ResourceLocation toggleTexture = isDisabled ? TOGGLE_ACTIVE : TOGGLE_INACTIVE;
                RenderSystem.m_157456_(0, toggleTexture);
                RenderSystem.m_69478_();
                m_93133_(poseStack, toggleOffsetX, toggleOffsetY, 0, 0, toggleSize, toggleSize, toggleSize, toggleSize);
                RenderSystem.m_69461_();
                if (this.m_198029_()) {
                    m_93172_(poseStack, this.f_93620_, this.f_93621_, this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_, 0x80FFFFFF);
                }
            }

            /**
             * Draws the shared forged icon as a backdrop, then the entity preview over it.
             */
            private void renderForgedFamiliarIcon(PoseStack poseStack, ForgedFamiliarMetadata metadata) {
                ResourceLocation forgedIcon = new ResourceLocation("familiarsreimaginedapi", "textures/familiars/icons/forged_familiar_icon.png");
                RenderSystem.m_157456_(0, forgedIcon);
                RenderSystem.m_69478_();
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                RenderSystem.m_69461_();
                renderForgedEntityOnButton(poseStack, metadata);
            }

            /**
             * Creates a fresh entity of the forged type on each call, draws it into the button
             * through InventoryScreen.m_98850_ and passes it to m_146870_ afterwards. Nothing is
             * drawn when the type is unknown, when there is no f_91073_, or when the entity is not
             * a LivingEntity.
             */
            private void renderForgedEntityOnButton(PoseStack poseStack, ForgedFamiliarMetadata metadata) {
                EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(metadata.getEntityTypeId());
                if (entityType == null || Minecraft.m_91087_().f_91073_ == null) {
                    return;
                }
                Entity entity = entityType.m_20615_(Minecraft.m_91087_().f_91073_);
                if (!(entity instanceof LivingEntity livingEntity)) {
                    if (entity != null) {
                        entity.m_146870_();
                    }
                    return;
                }
                // The y anchor adds 5, the size category's offset for the current per-row count,
                // half the entity height times the scale, and the metadata's own offset. The scale
                // is the metadata scale times the category multiplier, truncated: 20 × 0.8 gives
                // 16, and an entity height of 0.6 then adds (int)(0.6 × 16 × 0.5) = 4.
                int centerX = this.f_93620_ + this.f_93618_ / 2;
                int baseYOffset = 5;
                FamiliarSizeCategory sizeCategory = metadata.getSizeCategory();
                float categoryScaleMultiplier = sizeCategory.getScaleMultiplier(FamiliarsServerMenuConfig.BUTTONS_PER_ROW);
                int categoryYOffset = sizeCategory.getYOffsetAdjustment(FamiliarsServerMenuConfig.BUTTONS_PER_ROW);
                int centerY = this.f_93621_ + this.f_93619_ / 2 + baseYOffset + categoryYOffset;
                int scaledButtonScale = (int)(metadata.getButtonScale() * categoryScaleMultiplier);
                int scaledButtonYOffset = metadata.getButtonYOffset();
                int inset = 2;
                int buttonLeft = this.f_93620_ + inset;
                int buttonTop = this.f_93621_ + inset;
                int buttonRight = this.f_93620_ + this.f_93618_ - inset;
                int buttonBottom = this.f_93621_ + this.f_93619_ - inset;
                FamiliarsServerSettingsMenu.FamiliarScrollPanel panel = FamiliarsServerSettingsMenu.this.familiarScrollPanel;
                int panelLeft = (panel != null) ? panel.f_93620_ : buttonLeft;
                int panelTop = (panel != null) ? panel.f_93621_ : buttonTop;
                int panelRight = (panel != null) ? panel.f_93620_ + panel.m_5711_() : buttonRight;
                int panelBottom = (panel != null) ? panel.f_93621_ + panel.m_93694_() : buttonBottom;
                // The clip is the button shrunk by 2 pixels and cut to the panel, so a
                // half-scrolled button draws no entity outside the panel: an inset top 10 pixels
                // above the panel is clipped at the panel top. An empty result skips drawing.
                int finalLeft = Math.max(buttonLeft, panelLeft);
                int finalTop = Math.max(buttonTop, panelTop);
                int finalRight = Math.min(buttonRight, panelRight);
                int finalBottom = Math.min(buttonBottom, panelBottom);
                double guiScale = Minecraft.m_91087_().m_91268_().m_85449_();
                int scissorX = (int) (finalLeft * guiScale);
                int scissorY = (int) ((Minecraft.m_91087_().m_91268_().m_85446_() - finalBottom) * guiScale);
                int scissorWidth = (int) ((finalRight - finalLeft) * guiScale);
                int scissorHeight = (int) ((finalBottom - finalTop) * guiScale);
                if (scissorWidth > 0 && scissorHeight > 0) {
                    RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);
                    float entityHeight = livingEntity.m_20206_();
                    int autoCenterYOffset = (int)(entityHeight * scaledButtonScale * 0.5f);
                    poseStack.m_85836_();
                    try {
                        // Fixed values are written to the entity's setters and fields first, so
                        // each preview starts from the same values.
                        livingEntity.m_146922_(180.0f);
                        livingEntity.m_146926_(0.0F);
                        livingEntity.f_19859_ = 180.0f;
                        livingEntity.f_19860_ = 0.0F;
                        livingEntity.f_20883_ = 180.0f;
                        livingEntity.f_20884_ = 180.0f;
                        livingEntity.f_20885_ = 180.0f;
                        livingEntity.f_20886_ = 180.0f;
                        InventoryScreen.m_98850_(
                            centerX, 
                            centerY + autoCenterYOffset + scaledButtonYOffset, 
                            scaledButtonScale, 
                            45.0F, -10F, 
                            livingEntity
                        );
                    } catch (Exception e) {
                    }
                    poseStack.m_85849_();
                    // The panel's own scissor is set again because the panel keeps drawing its
                    // other buttons under it.
                    if (panel != null) {
                        double panelScale = Minecraft.m_91087_().m_91268_().m_85449_();
                        int panelScissorX = (int) (panel.f_93620_ * panelScale);
                        int panelScissorY = (int) ((Minecraft.m_91087_().m_91268_().m_85446_() - (panel.f_93621_ + panel.m_93694_())) * panelScale);
                        int panelScissorWidth = (int) (panel.m_5711_() * panelScale);
                        int panelScissorHeight = (int) (panel.m_93694_() * panelScale);
                        RenderSystem.m_69488_(panelScissorX, panelScissorY, panelScissorWidth, panelScissorHeight);
                    }
                }
                // Reached whether or not the entity was drawn.
                livingEntity.m_146870_();
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.m_5953_(mouseX, mouseY)) {
                    if (button == 0) {
                        selectedFamiliarId = familiarId;
                        saveSelectedFamiliar(familiarId);
                        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                        refreshSelectedFamiliar();
                        return true;
                    } else if (button == 1) {
                        isDisabled = !isDisabled;
                        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                        ModNetworking.INSTANCE.sendToServer(new FamiliarDisableSyncPacket(familiarId, isDisabled));
                        FamiliarRegistryAPI.setDisabledFamiliar(familiarId, isDisabled);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void m_142291_(NarrationElementOutput narrationElementOutput) {
            }

            @Override
            public void m_7428_(PoseStack poseStack, int mouseX, int mouseY) {
                if (this.m_198029_()) {
                    FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);
                    String name = familiarData != null ? familiarData.getDisplayName() : familiarId.m_135815_();
                    String status = isDisabled ? "§c" + FamiliarsServerMenuConfig.DISABLED_FILTER_TEXT.replace("Show ", "") : "§a" + FamiliarsServerMenuConfig.ENABLED_FILTER_TEXT.replace("Show ", "");
                    Minecraft.m_91087_().f_91080_.m_96602_(poseStack, new TextComponent(name + " - " + status), mouseX, mouseY);
                }
            }
        }
    }

    /**
     * Replaces only the panel, built from the current filteredFamiliarsList with offset 0, which
     * is not saved. The back and save buttons go through m_169411_ and m_142416_ again before the
     * new panel is added. The filter and bulk buttons call this after filtering so the grid shows
     * the new list.
     */
    public void updateScrollPanel() {
        if (this.familiarScrollPanel != null) {
            m_169411_(this.familiarScrollPanel);
        }
        this.familiarScrollPanel = new FamiliarScrollPanel(
            FamiliarsServerMenuConfig.SCROLL_PANEL_WIDTH, 
            FamiliarsServerMenuConfig.SCROLL_PANEL_HEIGHT,
            windowCenterX - FamiliarsServerMenuConfig.SCROLL_PANEL_WIDTH / 2 + FamiliarsServerMenuConfig.SCROLL_PANEL_OFFSET_X, 
            windowCenterY - FamiliarsServerMenuConfig.SCROLL_PANEL_HEIGHT / 2 + FamiliarsServerMenuConfig.SCROLL_PANEL_OFFSET_Y,
            filteredFamiliarsList);
        familiarScrollPanel.setScrollOffset(0);
        if (backButton != null) {
            m_169411_(backButton);
            m_142416_(backButton);
        }
        if (saveButton != null) {
            m_169411_(saveButton);
            m_142416_(saveButton);
        }
        m_142416_(familiarScrollPanel);
    }

    /**
     * Cycles "A" to STATUS_ENABLED, "E" to STATUS_DISABLED and "D" to STATUS_ALL, then saves the
     * result; a value matching none of the three letters is saved unchanged.
     */
    private void cycleStatusFilter() {
        switch (statusSortState) {
            case "A" -> statusSortState = FamiliarsServerMenuConfig.STATUS_ENABLED;
            case "E" -> statusSortState = FamiliarsServerMenuConfig.STATUS_DISABLED;
            case "D" -> statusSortState = FamiliarsServerMenuConfig.STATUS_ALL;
        }
        ClientMenuSettings.getInstance().setServerLastStatusSortState(statusSortState);
    }

    /**
     * Creates the status and pack filter buttons at config offsets from the window center. Each
     * click cycles its filter, re-filters and rebuilds the panel, in that order, so the new panel
     * gets the new list.
     */
    private void createFilterButtons() {
        statusFilterButton = new Button(
                windowCenterX + FamiliarsServerMenuConfig.STATUS_FILTER_BUTTON_X, 
                windowCenterY + FamiliarsServerMenuConfig.STATUS_FILTER_BUTTON_Y, 
                FamiliarsServerMenuConfig.STATUS_FILTER_BUTTON_SIZE, 18, TextComponent.f_131282_, button -> {
                    cycleStatusFilter();
                    applyFilters();
                    updateScrollPanel();
                }) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // The texture follows the filter letter; anything other than "D" or "E" is drawn
                // as all.
                ResourceLocation texture = switch (statusSortState) {
                    case "D" -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/disable_button.png");
                    case "E" -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/enable_button.png");
                    default -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/sort_all.png");
                };
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                if (this.m_198029_()) {
                    m_93172_(poseStack, this.f_93620_, this.f_93621_, this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_, 
                        FamiliarsServerMenuConfig.BUTTON_HIGHLIGHT_COLOR);
                }
            }
            @Override
            public void m_7435_(SoundManager pHandler) {
                pHandler.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };
        packFilterButton = new Button(
                windowCenterX + FamiliarsServerMenuConfig.PACK_FILTER_BUTTON_X, 
                windowCenterY + FamiliarsServerMenuConfig.PACK_FILTER_BUTTON_Y, 
                FamiliarsServerMenuConfig.PACK_FILTER_BUTTON_SIZE, 18, TextComponent.f_131282_, button -> {
                    cyclePackFilter();
                    applyFilters();
                    updateScrollPanel();
                }) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                ResourceLocation packTexture;
                // ALL_PACKS_VALUE uses all_packs.png. A name without a colon is lowercased with
                // spaces turned to underscores and looked up in the namespace of the first
                // registry entry with that pack name, or the mod's own namespace if none matches;
                // a namespace:name value is split at the colon. "My Pack" on entries in mymod
                // gives mymod:textures/gui/my_pack.png, and a missing texture falls back to
                // no_pack_icon.png.
                if (FamiliarsServerMenuConfig.ALL_PACKS_VALUE.equals(selectedPack)) {
                    packTexture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/all_packs.png");
                } else {
                    String namespace = "familiarsreimaginedapi";
                    String path = selectedPack.toLowerCase().replace(" ", "_");
                    if (!selectedPack.contains(":")) {
                        for (Map.Entry<ResourceLocation, FamiliarRegistryAPI.FamiliarData> entry : FamiliarRegistryAPI.getGlobalRegistry().entrySet()) {
                            FamiliarRegistryAPI.FamiliarData data = entry.getValue();
                            if (data != null && selectedPack.equals(data.getPackName())) {
                                namespace = entry.getKey().m_135827_();
                                break;
                            }
                        }
                    } else {
                        String[] split = selectedPack.split(":");
                        namespace = split[0];
                        path = split[1].toLowerCase().replace(" ", "_");
                    }
                    packTexture = new ResourceLocation(namespace, "textures/gui/" + path + ".png");
                    if (!Minecraft.m_91087_().m_91098_().m_7165_(packTexture)) {
                        packTexture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/no_pack_icon.png");
                    }
                }
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, packTexture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                if (this.m_198029_()) {
                    m_93172_(poseStack, this.f_93620_, this.f_93621_, this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_, FamiliarsServerMenuConfig.BUTTON_HIGHLIGHT_COLOR);
                }
            }
            @Override
            public void m_7435_(SoundManager pHandler) {
                pHandler.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };
        m_142416_(statusFilterButton);
        m_142416_(packFilterButton);
    }

    /**
     * Draws hover text for the filter, bulk, save and render buttons and the XP buttons, and, with
     * no dropdown open and no XP button hovered, for the selected familiar's description and
     * ability boxes. It runs after the widgets are drawn, so this text lies over them.
     */
    private void renderFilterTooltips(PoseStack poseStack, int mouseX, int mouseY) {
        if (statusFilterButton != null && statusFilterButton.m_198029_()) {
            String tooltipText = switch (statusSortState) {
                case "D" -> FamiliarsServerMenuConfig.DISABLED_FILTER_TEXT;
                case "E" -> FamiliarsServerMenuConfig.ENABLED_FILTER_TEXT;
                default -> FamiliarsServerMenuConfig.ALL_FILTER_TEXT;
            };
            m_96602_(poseStack, new TextComponent(tooltipText), mouseX, mouseY);
        }
        if (packFilterButton != null && packFilterButton.m_198029_()) {
            m_96602_(poseStack, new TextComponent(FamiliarsServerMenuConfig.PACK_FILTER_PREFIX + selectedPack), mouseX, mouseY);
        }
        if (enableAllButton != null && enableAllButton.m_198029_()) {
            m_96602_(poseStack, new TextComponent("Enable All Familiars"), mouseX, mouseY);
        }
        if (disableAllButton != null && disableAllButton.m_198029_()) {
            m_96602_(poseStack, new TextComponent("Disable All Familiars"), mouseX, mouseY);
        }
        if (saveButton != null && saveButton.m_198029_()) {
           m_96602_(poseStack, new TextComponent("Save Changes"), mouseX, mouseY);
        }
        if (xpManager != null) {
            renderXpAndUnlockTooltips(poseStack, mouseX, mouseY);
        }
        if (renderToggleButton != null && renderToggleButton.m_198029_()) {
            List<Component> tooltip = new ArrayList<>();
            // Names the current render style: "Animation" while useGeckoLibRender is set, "Follow"
            // otherwise.
            Component tooltipText = ClientMenuSettings.getInstance().useGeckoLibRender ?
                    new TextComponent("Render Style: Animation").m_130938_(style -> style.m_178520_(0xFFAA00)) :
                    new TextComponent("Render Style: Follow").m_130938_(style -> style.m_178520_(0x55FF55));
            tooltip.add(tooltipText);
            this.m_96597_(poseStack, tooltip, mouseX, mouseY);
        }
        // The hint follows what a click does in m_6375_: with showingFamiliarQuest set a
        // left-click changes the quest, otherwise a right-click shows it.
        if (selectedFamiliarId != null) {
            boolean anyDropdownOpen = renderMethods.getCurrentDropdownCategory() != null ||
                                     renderMethods.isShowingFamiliarQuestDropdown();
            if (!anyDropdownOpen) {
                if (xpManager == null || !xpManager.isMouseOverAnyButton(mouseX, mouseY)) {
                    int centerX = this.f_96543_ / 2;
                    int centerY = this.f_96544_ / 2;
                    int descBoxX = centerX + 138;
                    int descBoxY = centerY - 116;
                    int boxWidth = 129;
                    int boxHeight = 49;
                    if (mouseX >= descBoxX && mouseX < descBoxX + boxWidth && mouseY >= descBoxY && mouseY < descBoxY + boxHeight) {
                        if (renderMethods.showingFamiliarQuest) {
                            m_96602_(poseStack, new TextComponent("Left-click: Change Quest"), mouseX, mouseY);
                        } else {
                            m_96602_(poseStack, new TextComponent("Right-click: Show Quest"), mouseX, mouseY);
                        }
                    }
                }
            }
        }
        // For ability boxes the hints follow showQuestPerCategory; only the first matching box
        // shows a tooltip because of the break.
        if (selectedFamiliarId != null) {
            boolean anyDropdownOpen = renderMethods.getCurrentDropdownCategory() != null ||
                                     renderMethods.isShowingFamiliarQuestDropdown();
            if (!anyDropdownOpen) {
                if (xpManager == null || !xpManager.isMouseOverAnyButton(mouseX, mouseY)) {
                    Map<String, String> abilities = renderMethods.getCachedAbilitiesForFamiliar(selectedFamiliarId);
                    if (abilities != null) {
                        for (String category : abilities.keySet()) {
                            int index = AbilitySlotIndex.getSlotIndex(category);
                            int centerX = this.f_96543_ / 2;
                            int centerY = this.f_96544_ / 2;
                            int abilityBoxX = centerX + 138;
                            int abilityBoxY = centerY + renderMethods.getAbilityBoxYPosition(index);
                            int boxWidth = 129;
                            int boxHeight = 49;
                            if (mouseX >= abilityBoxX && mouseX < abilityBoxX + boxWidth && mouseY >= abilityBoxY && mouseY < abilityBoxY + boxHeight) {
                                boolean showingQuest = renderMethods.showQuestPerCategory.getOrDefault(category, false);
                                List<Component> tooltip = new ArrayList<>();
                                if (showingQuest) {
                                    tooltip.add(new TextComponent("Left-click: Select Quest"));
                                    tooltip.add(new TextComponent("Right-click: Show Ability"));
                                } else {
                                    tooltip.add(new TextComponent("Left-click: Select Ability"));
                                    tooltip.add(new TextComponent("Right-click: Show Quest"));
                                }
                                m_96597_(poseStack, tooltip, mouseX, mouseY);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each of xpManager's four XP and four unlock buttons shows its current value while hovered.
     * Index 0 is the familiar itself and 1–3 the ability slots. XP tooltips give the level cost
     * and click steps; unlock tooltips say whether the target starts unlocked, colored to match.
     */
    private void renderXpAndUnlockTooltips(PoseStack poseStack, int mouseX, int mouseY) {
        if (xpManager.familiarXpButton != null && xpManager.familiarXpButton.m_198029_()) {
            List<Component> tooltip = new ArrayList<>();
            int xp = getXpValue(0);
            TextComponent xpText = new TextComponent("Costs " + xp + " Levels");
            xpText.m_6270_(xpText.m_7383_().m_131140_(ChatFormatting.GREEN));
            tooltip.add(xpText);
            tooltip.add(new TextComponent("Left: +1 | Right: -1"));
            tooltip.add(new TextComponent("Shift Left: +10 | Shift Right: -10"));
            m_96597_(poseStack, tooltip, mouseX, mouseY);
        }
        if (xpManager.slot1XpButton != null && xpManager.slot1XpButton.m_198029_()) {
            List<Component> tooltip = new ArrayList<>();
            int xp = getXpValue(1);
            TextComponent xpText = new TextComponent("Costs " + xp + " Levels");
            xpText.m_6270_(xpText.m_7383_().m_131140_(ChatFormatting.GREEN));
            tooltip.add(xpText);
            tooltip.add(new TextComponent("Left: +1 | Right: -1"));
            tooltip.add(new TextComponent("Shift Left: +10 | Shift Right: -10"));
            m_96597_(poseStack, tooltip, mouseX, mouseY);
        }
        if (xpManager.slot2XpButton != null && xpManager.slot2XpButton.m_198029_()) {
            List<Component> tooltip = new ArrayList<>();
            int xp = getXpValue(2);
            TextComponent xpText = new TextComponent("Costs " + xp + " Levels");
            xpText.m_6270_(xpText.m_7383_().m_131140_(ChatFormatting.GREEN));
            tooltip.add(xpText);
            tooltip.add(new TextComponent("Left: +1 | Right: -1"));
            tooltip.add(new TextComponent("Shift Left: +10 | Shift Right: -10"));
            m_96597_(poseStack, tooltip, mouseX, mouseY);
        }
        if (xpManager.slot3XpButton != null && xpManager.slot3XpButton.m_198029_()) {
            List<Component> tooltip = new ArrayList<>();
            int xp = getXpValue(3);
            TextComponent xpText = new TextComponent("Costs " + xp + " Levels");
            xpText.m_6270_(xpText.m_7383_().m_131140_(ChatFormatting.GREEN));
            tooltip.add(xpText);
            tooltip.add(new TextComponent("Left: +1 | Right: -1"));
            tooltip.add(new TextComponent("Shift Left: +10 | Shift Right: -10"));
            m_96597_(poseStack, tooltip, mouseX, mouseY);
        }
        if (xpManager.familiarUnlockedButton != null && xpManager.familiarUnlockedButton.m_198029_()) {
            boolean unlocked = getUnlockState(0);
            TextComponent tooltip = new TextComponent(unlocked ? "Unlocked by Default" : "Locked by Default");
            tooltip.m_6270_(tooltip.m_7383_().m_131140_(unlocked ? ChatFormatting.GREEN : ChatFormatting.RED));
            m_96602_(poseStack, tooltip, mouseX, mouseY);
        }
        if (xpManager.slot1UnlockedButton != null && xpManager.slot1UnlockedButton.m_198029_()) {
            boolean unlocked = getUnlockState(1);
            TextComponent tooltip = new TextComponent(unlocked ? "Unlocked by Default" : "Locked by Default");
            tooltip.m_6270_(tooltip.m_7383_().m_131140_(unlocked ? ChatFormatting.GREEN : ChatFormatting.RED));
            m_96602_(poseStack, tooltip, mouseX, mouseY);
        }
        if (xpManager.slot2UnlockedButton != null && xpManager.slot2UnlockedButton.m_198029_()) {
            boolean unlocked = getUnlockState(2);
            TextComponent tooltip = new TextComponent(unlocked ? "Unlocked by Default" : "Locked by Default");
            tooltip.m_6270_(tooltip.m_7383_().m_131140_(unlocked ? ChatFormatting.GREEN : ChatFormatting.RED));
            m_96602_(poseStack, tooltip, mouseX, mouseY);
        }
        if (xpManager.slot3UnlockedButton != null && xpManager.slot3UnlockedButton.m_198029_()) {
            boolean unlocked = getUnlockState(3);
            TextComponent tooltip = new TextComponent(unlocked ? "Unlocked by Default" : "Locked by Default");
            tooltip.m_6270_(tooltip.m_7383_().m_131140_(unlocked ? ChatFormatting.GREEN : ChatFormatting.RED));
            m_96602_(poseStack, tooltip, mouseX, mouseY);
        }
    }

    /**
     * Returns the XP level stored under serverTemplateUUID, 0 with no selection or no requirement.
     * Type 0 reads FamiliarUnlockManager for the familiar; types 1–3 read AbilitySlotUnlockManager
     * under <path>_slot<n>, for type 3 of mymod:fox that is mymod:fox_slot3.
     */
    private int getXpValue(int buttonType) {
        if (selectedFamiliarId == null) return 0;
        UUID serverTemplateUUID = new UUID(0L, 0L);
        if (buttonType == 0) {
            FamiliarUnlockManager.UnlockRequirement req = FamiliarUnlockManager.getInstance().getUnlockRequirement(serverTemplateUUID, selectedFamiliarId);
            return req != null ? req.getRequiredXpLevel() : 0;
        } else {
            // For slot buttons (1-3), convert to slot key and use AbilitySlotUnlockManager
            ResourceLocation slotKey = new ResourceLocation(selectedFamiliarId.m_135827_(), 
                                                           selectedFamiliarId.m_135815_() + "_slot" + buttonType);
            AbilitySlotUnlockManager.UnlockRequirement req = AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(serverTemplateUUID, slotKey);
            return req != null ? req.xpLevel : 0;
        }
    }

    /**
     * Type 0 reads isUnlockedByDefault from familiarCache, false with no entry. Types 1–3 ask
     * AbilitySlotUnlockManager about serverTemplateUUID with the zero-based slot, so type 1 asks
     * about slot 0. Returns false with no selection.
     */
    private boolean getUnlockState(int buttonType) {
        if (selectedFamiliarId == null) return false;
        UUID playerId = this.f_96541_.f_91074_.m_142081_();
        if (buttonType == 0) {
            if (familiarCache == null) return false;
            ClientFamiliarCache.FamiliarDisplayData data = familiarCache.getFamiliar(selectedFamiliarId);
            return data != null && data.isUnlockedByDefault;
        } else {
            return AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(new UUID(0L, 0L), selectedFamiliarId, buttonType - 1);
        }
    }

    /**
     * Builds the pack list from allFamiliarsList in first-seen order. Familiars without data count
     * as "Unknown", null names and names starting with _ are dropped, and ALL_PACKS_VALUE is put
     * first if absent. The entry after selectedPack is chosen, wrapping around; an unlisted
     * selectedPack gives index −1 and so the first entry. With [ALL, Core, Extra] and Extra
     * selected, (2 + 1) % 3 = 0 selects ALL.
     */
    private void cyclePackFilter() {
        List<String> packs = allFamiliarsList.stream()
            .map(familiar -> {
                FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getGlobalFamiliarData(familiar);
                return data != null ? data.getPackName() : "Unknown";
            })
            .filter(packName -> packName != null && !packName.startsWith("_"))
            .distinct()
            .collect(Collectors.toCollection(ArrayList::new));
        if (!packs.contains(FamiliarsServerMenuConfig.ALL_PACKS_VALUE)) {
            packs.add(0, FamiliarsServerMenuConfig.ALL_PACKS_VALUE);
        }
        int currentIndex = packs.indexOf(selectedPack);
        selectedPack = packs.get((currentIndex + 1) % packs.size());
        ClientMenuSettings.getInstance().setServerLastSelectedPack(selectedPack);
    }

    /**
     * Keeps familiars that have registry data, whose pack name does not start with _, that match
     * selectedPack unless it is ALL_PACKS_VALUE, and whose disabled flag fits statusSortState. The
     * result replaces filteredFamiliarsList, sorted by rarity; a panel built before this call
     * still shows the old list.
     */
    public void applyFilters() {
        this.filteredFamiliarsList = allFamiliarsList.stream()
                .filter(familiarId -> {
                    FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);
                    if (familiarData == null) return false;
                    String pack = familiarData.getPackName();
                    if (pack != null && pack.startsWith("_")) return false;
                    boolean matchesPack = FamiliarsServerMenuConfig.ALL_PACKS_VALUE.equals(selectedPack) || selectedPack.equals(pack);
                    if (!matchesPack) return false;
                    boolean isDisabled = FamiliarRegistryAPI.isFamiliarDisabled(familiarId);
                    return switch (statusSortState) {
                        case "E" -> !isDisabled;
                        case "D" -> isDisabled;
                        default -> true;
                    };
                })
                .collect(Collectors.toList());
        this.filteredFamiliarsList = sortByRarity(this.filteredFamiliarsList);
    }

    /**
     * Two 16×16 buttons at window center + (121, 99) and + (137, 99), labelled E and D; E calls
     * bulkEnableDisable(false) and D calls bulkEnableDisable(true).
     */
    private void createBulkActionButtons() {
        enableAllButton = new Button(windowCenterX + 121, windowCenterY + 99, 16, 16, TextComponent.f_131282_,
                button -> bulkEnableDisable(false)) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                ResourceLocation texture = this.f_93622_ ?
                        new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png") :
                        new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                int textX = this.f_93620_ + this.f_93618_ / 2;
                int textY = this.f_93621_ + (this.f_93619_ - 8) / 2;
                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, "E", textX, textY, FamiliarsServerMenuConfig.ENABLE_ALL_TEXT_COLOR);
            }
        };
        disableAllButton = new Button(windowCenterX + 137, windowCenterY + 99, 16, 16, TextComponent.f_131282_,
                button -> bulkEnableDisable(true)) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                ResourceLocation texture = this.f_93622_ ?
                        new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png") :
                        new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                int textX = this.f_93620_ + this.f_93618_ / 2;
                int textY = this.f_93621_ + (this.f_93619_ - 8) / 2;
                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, "D", textX, textY, FamiliarsServerMenuConfig.DISABLE_ALL_TEXT_COLOR);
            }
        };
        m_142416_(enableAllButton);
        m_142416_(disableAllButton);
    }
    
    /**
     * Acts on the filtered list only. Each familiar whose state differs is set locally and
     * recorded, and all changes go out in one BatchedFamiliarDisableSyncPacket, skipped when
     * nothing changed: disabling five shown familiars of which two are already disabled sends
     * three entries. The panel is rebuilt but the filter is not re-run, so with a status filter
     * active the changed familiars stay listed until the next applyFilters.
     */
    private void bulkEnableDisable(boolean disable) {
        Map<ResourceLocation, Boolean> changes = new HashMap<>();
        for (ResourceLocation familiarId : filteredFamiliarsList) {
            if (FamiliarRegistryAPI.isFamiliarDisabled(familiarId) != disable) {
                FamiliarRegistryAPI.setDisabledFamiliar(familiarId, disable);
                changes.put(familiarId, disable);
            }
        }
        if (!changes.isEmpty()) {
            ModNetworking.INSTANCE.sendToServer(new BatchedFamiliarDisableSyncPacket(changes));
        }
        updateScrollPanel();
    }

    /**
     * Cycles the preset DEFAULT to MEDIUM to SMALL and back, writing the size and per-row count
     * into the static config; padding and grid offsets are reset on each click. The saved scroll
     * offset is set to 0 before the panel and layout are rebuilt, so the new grid opens at the
     * top. A stored name outside the three leaves size and per-row count as they were.
     */
    private void createGridPresetsButton() {
        final int RENDER_BUTTON_WIDTH = 16;
        final int RENDER_BUTTON_HEIGHT = 16;
        final int RENDER_BUTTON_X_OFFSET = 105;
        final int RENDER_BUTTON_Y_OFFSET = -114;
        gridPresetsButton = new Button(
                windowCenterX + RENDER_BUTTON_X_OFFSET,
                windowCenterY + RENDER_BUTTON_Y_OFFSET + 213,
                RENDER_BUTTON_WIDTH,
                RENDER_BUTTON_HEIGHT,
                TextComponent.f_131282_,
                button -> {
                    ClientMenuSettings settings = ClientMenuSettings.getInstance();
                    switch (settings.serverCurrentGridPreset) {
                        case "DEFAULT" -> {
                            settings.setServerCurrentGridPreset("MEDIUM");
                            FamiliarsServerMenuConfig.BUTTON_SIZE = 26;
                            FamiliarsServerMenuConfig.BUTTONS_PER_ROW = 4;
                        }
                        case "MEDIUM" -> {
                            settings.setServerCurrentGridPreset("SMALL");
                            FamiliarsServerMenuConfig.BUTTON_SIZE = 20;
                            FamiliarsServerMenuConfig.BUTTONS_PER_ROW = 5;
                        }
                        case "SMALL" -> {
                            settings.setServerCurrentGridPreset("DEFAULT");
                            FamiliarsServerMenuConfig.BUTTON_SIZE = 36;
                            FamiliarsServerMenuConfig.BUTTONS_PER_ROW = 3;
                        }
                    }
                    FamiliarsServerMenuConfig.BUTTON_PADDING = 4;
                    FamiliarsServerMenuConfig.BUTTON_GRID_OFFSET_X = 8;
                    FamiliarsServerMenuConfig.BUTTON_GRID_OFFSET_Y = 0;
                    ClientMenuSettings.getInstance().setServerLastScrollOffset(0);
                    updateScrollPanel();
                    updateLayout();
                    // Plays the button's own m_7435_ sound with the client's sound manager.
                    button.m_7435_(Minecraft.m_91087_().m_91106_());
                }
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi",
                        this.m_198029_() ? "textures/gui/xp_button_hovered.png" : "textures/gui/xp_button.png");
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                // The label shows the per-row count with × in a color chosen per preset; an
                // unknown name uses the DEFAULT color.
                String currentGridPreset = ClientMenuSettings.getInstance().serverCurrentGridPreset;
                int buttonsPerRow = FamiliarsServerMenuConfig.BUTTONS_PER_ROW;
                String displayText = buttonsPerRow + "×";
                int textColor = switch (currentGridPreset) {
                    case "DEFAULT" -> 0xFFAA00;
                    case "MEDIUM" -> 0x55FFFF;
                    case "SMALL" -> 0xFF55FF;
                    default -> 0xFFAA00;
                };
                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, displayText,
                        this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, textColor);
                if (this.m_198029_()) {
                    poseStack.m_85836_();
                    poseStack.m_85837_(0, 0, FamiliarsServerMenuConfig.TOOLTIP_Z_LEVEL);
                    Minecraft.m_91087_().f_91080_.m_96602_(poseStack,
                            new TextComponent("Grid Layout: " + buttonsPerRow + " per row"), mouseX, mouseY);
                    poseStack.m_85849_();
                }
            }
            @Override
            public void m_7435_(SoundManager pHandler) {
                pHandler.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };
        m_142416_(gridPresetsButton);
    }

    /**
     * Cycles InventoryButtonConfig's position through nextPosition and stores it locally. It is
     * sent to the server only when the local player exists and the f_46443_ flag of its f_19853_
     * is true. Positions 0–4 each have an icon pair, and any other value shows the position-0
     * icon.
     */
    private void createInventoryButtonPositionButton() {
        inventoryButtonPositionButton = new Button(
            windowCenterX + 268, 
            windowCenterY - 114, 
            16, 
            16,
            TextComponent.f_131282_,
            button -> {
                int currentPosition = InventoryButtonConfig.getButtonPosition();
                int nextPosition = InventoryButtonConfig.nextPosition(currentPosition);
                InventoryButtonConfig.setButtonPosition(nextPosition);
                Player serverPlayer = Minecraft.m_91087_().f_91074_;
                if (serverPlayer != null && serverPlayer.f_19853_.f_46443_) {
                    ModNetworking.INSTANCE.sendToServer(new InventoryButtonPositionSyncPacket(nextPosition));
                }
                button.m_7435_(Minecraft.m_91087_().m_91106_());
            }
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                int currentPosition = InventoryButtonConfig.getButtonPosition();
                ResourceLocation texture;
                if (this.m_198029_()) {
                    texture = switch (currentPosition) {
                        case 0 -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/hud_top_right_hovered.png");
                        case 1 -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/hud_top_left_hovered.png");
                        case 2 -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/hud_bottom_left_hovered.png");
                        case 3 -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/hud_bottom_right_hovered.png");
                        case 4 -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/hud_disabled_hovered.png");
                        default -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/hud_top_right_hovered.png");
                    };
                } else {
                    texture = switch (currentPosition) {   
                        case 0 -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/hud_top_right.png");
                        case 1 -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/hud_top_left.png");
                        case 2 -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/hud_bottom_left.png");
                        case 3 -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/hud_bottom_right.png");
                        case 4 -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/hud_disabled.png");
                        default -> new ResourceLocation("familiarsreimaginedapi", "textures/gui/hud_top_right.png");
                    };
                }
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                if (this.m_198029_()) {
                    poseStack.m_85836_();
                    poseStack.m_85837_(0, 0, FamiliarsServerMenuConfig.TOOLTIP_Z_LEVEL);
                    Minecraft.m_91087_().f_91080_.m_96602_(poseStack,
                        new TextComponent("Familiars Menu Button Position: " + InventoryButtonConfig.getDisplayName(currentPosition)), mouseX, mouseY);
                    poseStack.m_85849_();
                }
            }
            @Override
            public void m_7435_(SoundManager pHandler) {
                pHandler.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };
        m_142416_(inventoryButtonPositionButton);
    }

    /**
     * Flips useGeckoLibRender in the settings and passes the inverse of the new value to
     * updateFamiliarRenderMode, so turning it on passes false. The label is A while the flag is
     * set and F otherwise.
     */
    private void createRenderToggleButton() {
        this.renderToggleButton = new Button(windowCenterX + 105, windowCenterY - 114, 15, 15, TextComponent.f_131282_, button -> {
            ClientMenuSettings settings = ClientMenuSettings.getInstance();
            settings.setUseGeckoLibRender(!settings.useGeckoLibRender);
            renderMethods.updateFamiliarRenderMode(!settings.useGeckoLibRender);
        }) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                ResourceLocation texture = m_198029_() ? new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png") : new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, 16, 16, 16, 16);
                String letter = ClientMenuSettings.getInstance().useGeckoLibRender ? "A" : "F";
                int textColor = ClientMenuSettings.getInstance().useGeckoLibRender ? 0xFFAA00 : 0x55FF55;
                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, letter, this.f_93620_ + 8, this.f_93621_ + 4, textColor);
            }
            @Override
            public void m_7435_(SoundManager pHandler) {
                pHandler.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };
        m_142416_(this.renderToggleButton);
    }

    /**
     * A 16×16 "+" button at window center + (472, −122) that opens ForgedFamiliarCreationScreen
     * with this screen passed in.
     */
    private void createCreateFamiliarButton() {
        createFamiliarButton = new Button(
            windowCenterX + 472, 
            windowCenterY - 122, 
            16, 
            16, 
            TextComponent.f_131282_, 
            button -> openCreateFamiliarMenu()
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
                if (this.m_198029_()) {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png");
                }
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, "+", 
                                  this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, 0x55FF55);
                if (this.m_198029_()) {
                    poseStack.m_85836_();
                    poseStack.m_85837_(0, 0, FamiliarsServerMenuConfig.TOOLTIP_Z_LEVEL);
                    Minecraft.m_91087_().f_91080_.m_96602_(poseStack, new TextComponent("Create Familiar"), mouseX, mouseY);
                    poseStack.m_85849_();
                }
            }
            @Override
            public void m_7435_(SoundManager pHandler) {
                pHandler.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };
        m_142416_(createFamiliarButton);
    }

    private void openCreateFamiliarMenu() {
        Minecraft.m_91087_().m_91152_(new ForgedFamiliarCreationScreen(this));
    }

    /**
     * Does nothing without a selection; otherwise re-points xpManager at it.
     */
    public void updateXpButtons() {
        if (xpManager != null && selectedFamiliarId != null) {
            xpManager.setSelectedFamiliar(selectedFamiliarId);
        }
    }

    /**
     * Lets xpManager add its buttons as widgets of this screen; null is ignored.
     */
    public void addXpButton(Button button) {
        if (button != null) {
            m_142416_(button);
        }
    }

    /**
     * Lets xpManager remove its buttons again; null is ignored.
     */
    public void removeXpButton(Button button) {
        if (button != null) {
            m_169411_(button);
        }
    }

    /**
     * Draws only the selected familiar's model after preparing the preview entity, clipped to the
     * 256×256 screen-centered window with 34 pixels cut from top and bottom, 188 tall. With center
     * y 150 the band runs from 22 + 34 = 56 to 244; the scissor values are these times the scale
     * from m_85449_, with y measured from the m_85442_ edge. Nothing is drawn without registry
     * data.
     */
    private void renderFamiliarModelOnly(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getGlobalFamiliarData(selectedFamiliarId);
        if (familiarData == null) {
            return;
        }
        prepareEntityForRendering(familiarData);
        int windowWidth = 256;
        int windowHeight = 256;
        int windowX = centerX - windowWidth / 2;
        int windowY = centerY - windowHeight / 2;
        int scissorInsetY = 34;
        int scissorWindowY = windowY + scissorInsetY;
        int scissorWindowHeight = windowHeight - scissorInsetY * 2;
        double guiScale = this.f_96541_.m_91268_().m_85449_();
        int scissorX = (int)(windowX * guiScale);
        int scissorY = (int)(this.f_96541_.m_91268_().m_85442_() - (scissorWindowY + scissorWindowHeight) * guiScale);
        int scissorWidth = (int)(windowWidth * guiScale);
        int scissorHeight = (int)(scissorWindowHeight * guiScale);
        RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);
        renderMethods.renderFamiliarModel(poseStack, player, selectedFamiliarId, centerX, centerY, familiarData.scale, mouseX, mouseY);
        RenderSystem.m_69471_();
    }

    /**
     * Draws the detail pane over the model: the server UI at z 50, then the rarity border (COMMON
     * when rarity is null) and the stars at z 100. ensureAllSlotCategories runs each frame first.
     * Exceptions are printed and the rest of the frame goes on.
     */
    private void renderSelectedFamiliarUI(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getGlobalFamiliarData(selectedFamiliarId);
        if (familiarData == null) {
            return;
        }
        ensureAllSlotCategories(selectedFamiliarId);
        try {
            // Render UI elements around the model
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 50);
            renderMethods.renderServerFamiliarUI(poseStack, centerX, centerY, selectedFamiliarId, 
                this.f_96543_, this.f_96544_, this.f_96547_);
            poseStack.m_85849_();
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 100);
            FamiliarsServerMenuRenderMethods.renderRarityBorder(poseStack, centerX, centerY, 256, 256, 
                familiarData.getRarity() != null ? familiarData.getRarity() : FamiliarRarity.COMMON);
            poseStack.m_85849_();
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 100);
            FamiliarsMenuRenderMethods.renderFamiliarStars(poseStack, centerX, centerY, 256, 256, familiarData);
            poseStack.m_85849_();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void renderSelectedFamiliar(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getGlobalFamiliarData(selectedFamiliarId);
        if (familiarData == null) {
            return;
        }
        ensureAllSlotCategories(selectedFamiliarId);
        try {
            prepareEntityForRendering(familiarData);
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 10);
            renderMethods.renderFamiliarModel(poseStack, player, selectedFamiliarId, centerX, centerY, familiarData.scale, mouseX, mouseY);
            poseStack.m_85849_();
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 50);
            renderMethods.renderServerFamiliarUI(poseStack, centerX, centerY, selectedFamiliarId, 
                this.f_96543_, this.f_96544_, this.f_96547_);
            poseStack.m_85849_();
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 100);
            FamiliarsServerMenuRenderMethods.renderRarityBorder(poseStack, centerX, centerY, 256, 256, 
                familiarData.getRarity() != null ? familiarData.getRarity() : FamiliarRarity.COMMON);
            poseStack.m_85849_();
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 100);
            FamiliarsMenuRenderMethods.renderFamiliarStars(poseStack, centerX, centerY, 256, 256, familiarData);
            poseStack.m_85849_();
        } catch (Exception e) {
            m_93215_(poseStack, this.f_96547_, new TextComponent("Error rendering model").m_130940_(ChatFormatting.RED), centerX, centerY, 0xFF0000);
        }
    }

    /**
     * Keeps one preview entity. It is reused while its type's registry name matches the selection
     * and is marked unlocked again; otherwise the old one is removed with RemovalReason.DISCARDED
     * and a new one is created in the player's f_19853_, owned by the player and unlocked. A type
     * that is not a BaseFamiliarEntity fails the cast, is reported on stderr and leaves
     * cachedFamiliar null.
     */
    private void prepareEntityForRendering(FamiliarRegistryAPI.FamiliarData familiarData) {
        if (selectedFamiliarId == null || familiarData.entityType == null) {
            return;
        }
        if (cachedFamiliar != null && selectedFamiliarId.equals(cachedFamiliar.m_6095_().getRegistryName())) {
            cachedFamiliar.setUnlocked(true);
            return;
        }
        if (cachedFamiliar != null) {
            cachedFamiliar.m_142687_(Entity.RemovalReason.DISCARDED);
            cachedFamiliar = null;
        }
        try {
            EntityType<?> entityType = familiarData.entityType.get();
            BaseFamiliarEntity tempEntity = (BaseFamiliarEntity) entityType.m_20615_(player.f_19853_);
            if (tempEntity != null) {
                tempEntity.setFamOwnerUUID(player.m_142081_());
                tempEntity.setUnlocked(true);
                cachedFamiliar = tempEntity;
            }
        } catch (Exception e) {
            System.err.println("Error creating entity for server menu rendering: " + e.getMessage());
        }
    }

    /**
     * Covers the screen with 16-pixel obsidian tiles: values of 480 and 270 for f_96543_ and
     * f_96544_ need 30 × 17 tiles, the last row partly off screen. m_157429_ is set to 0.3 on the
     * first three channels while tiling and back to 1.0 afterwards, so later draws don't inherit
     * it.
     */
    private void renderBackgroundTexture(PoseStack poseStack) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, BACKGROUND_TEXTURE);
        RenderSystem.m_157429_(0.3F, 0.3F, 0.3F, 1.0F);
        int textureSize = 16;
        for (int x = 0; x < this.f_96543_; x += textureSize) {
            for (int y = 0; y < this.f_96544_; y += textureSize) {
                m_93133_(poseStack, x, y, 0, 0, textureSize, textureSize, textureSize, textureSize);
            }
        }
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Columns have equal width, measured from "Enabled: 9999", with padding between and around
     * them: boxWidth = statWidth × n + padding × (n + 1), so 70 × 3 + 4 × 4 = 226 with the
     * filtered column. Label and number are drawn separately so each number has its own color, and
     * text is centered vertically using half of f_92710_.
     */
    private void renderStatsBox(PoseStack poseStack, int enabledCount, int disabledCount, int filteredCount) {
        boolean showFiltered = filteredCount >= 0;
        int numStats = showFiltered ? 3 : 2;
        int statWidth = f_96547_.m_92895_("Enabled: 9999");
        int boxWidth = statWidth * numStats + FamiliarsServerMenuConfig.STATS_BOX_PADDING * (numStats + 1);
        int boxX = windowCenterX - boxWidth / 2;
        int boxY = windowCenterY + FamiliarsServerMenuConfig.STATS_BOX_Y;
        m_93172_(poseStack, boxX, boxY, boxX + boxWidth, boxY + FamiliarsServerMenuConfig.STATS_BOX_HEIGHT, 
            FamiliarsServerMenuConfig.STATS_BOX_BG_COLOR);
        drawBorder(poseStack, boxX, boxY, boxWidth, FamiliarsServerMenuConfig.STATS_BOX_HEIGHT, 
            FamiliarsServerMenuConfig.STATS_BOX_BORDER_COLOR);
        int textY = boxY + FamiliarsServerMenuConfig.STATS_BOX_HEIGHT / 2 - f_96547_.f_92710_ / 2;
        int padding = FamiliarsServerMenuConfig.STATS_BOX_PADDING;
        int position = 0;
        String enabledText = "Enabled: ";
        int enabledX = boxX + padding + position * (statWidth + padding);
        int enabledTextWidth = f_96547_.m_92895_(enabledText);
        f_96547_.m_92883_(poseStack, enabledText, enabledX, textY, FamiliarsServerMenuConfig.STATS_TEXT_COLOR);
        f_96547_.m_92883_(poseStack, String.valueOf(enabledCount), enabledX + enabledTextWidth, textY, 
            FamiliarsServerMenuConfig.ENABLED_TEXT_COLOR);
        position++;
        String disabledText = "Disabled: ";
        int disabledX = boxX + padding + position * (statWidth + padding);
        int disabledTextWidth = f_96547_.m_92895_(disabledText);
        f_96547_.m_92883_(poseStack, disabledText, disabledX, textY, FamiliarsServerMenuConfig.STATS_TEXT_COLOR);
        f_96547_.m_92883_(poseStack, String.valueOf(disabledCount), disabledX + disabledTextWidth, textY, 
            FamiliarsServerMenuConfig.DISABLED_TEXT_COLOR);
        position++;
        if (showFiltered) {
            String filteredText = "Showing: ";
            int filteredX = boxX + padding + position * (statWidth + padding);
            int filteredTextWidth = f_96547_.m_92895_(filteredText);
            f_96547_.m_92883_(poseStack, filteredText, filteredX, textY, FamiliarsServerMenuConfig.STATS_TEXT_COLOR);
            f_96547_.m_92883_(poseStack, String.valueOf(filteredCount), filteredX + filteredTextWidth, textY, 
                FamiliarsServerMenuConfig.FILTERED_TEXT_COLOR);
        }
    }

    /**
     * Returns a new list sorted by rarity enum order, then by the full ID string; familiars
     * without data go last.
     */
    private List<ResourceLocation> sortByRarity(List<ResourceLocation> familiars) {
        return familiars.stream()
            .sorted((a, b) -> {
                FamiliarRegistryAPI.FamiliarData dataA = FamiliarRegistryAPI.getGlobalFamiliarData(a);
                FamiliarRegistryAPI.FamiliarData dataB = FamiliarRegistryAPI.getGlobalFamiliarData(b);
                if (dataA == null && dataB == null) return 0;
                if (dataA == null) return 1;
                if (dataB == null) return -1;
                FamiliarRarity rarityA = dataA.getRarity();
                FamiliarRarity rarityB = dataB.getRarity();
                int rarityCompare = Integer.compare(rarityA.ordinal(), rarityB.ordinal());
                if (rarityCompare != 0) return rarityCompare;
                return a.toString().compareTo(b.toString());
            })
            .collect(Collectors.toList());
    }

    /**
     * Sends four packets in order: save player data, request XP sync, request familiar data sync,
     * save server customizations; then plays a sound through the local player.
     */
    private void saveChanges() {
        ModNetworking.INSTANCE.sendToServer(new SavePlayerDataPacket());
        ModNetworking.INSTANCE.sendToServer(new RequestFamiliarXpSyncPacket());
        ModNetworking.INSTANCE.sendToServer(new RequestFamiliarDataSyncPacket());
        ModNetworking.INSTANCE.sendToServer(new SaveServerCustomizationsPacket());
        Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_11871_, 1.0f, 1.0f);
    }

    private void returnToParentScreen() {
        ModNetworking.INSTANCE.sendToServer(new SavePlayerDataPacket());
        ModNetworking.INSTANCE.sendToServer(new RequestFamiliarXpSyncPacket());
        ModNetworking.INSTANCE.sendToServer(new RequestFamiliarDataSyncPacket());
        Minecraft.m_91087_().m_6937_(() -> Minecraft.m_91087_().m_91152_(parentScreen));
    }

    /**
     * Four 1-pixel strips, top, bottom, left and right, drawn inside the given rectangle.
     */
    private void drawBorder(PoseStack poseStack, int x, int y, int width, int height, int color) {
        m_93172_(poseStack, x, y, x + width, y + 1, color);
        m_93172_(poseStack, x, y + height - 1, x + width, y + height, color);
        m_93172_(poseStack, x, y, x + 1, y + height, color);
        m_93172_(poseStack, x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Makes sure the familiar's ability map has slot1 to slot3, adding empty strings only for
     * missing keys so existing choices stay, then writes the whole map back through
     * updateFamiliarAbilities. Called every frame from renderSelectedFamiliarUI.
     */
    private void ensureAllSlotCategories(ResourceLocation familiarId) {
        if (familiarId == null) return;
        AbilityActionManager manager = AbilityActionManager.getInstance();
        Map<ResourceLocation, Map<String, String>> allFamiliarAbilities = manager.getAllFamiliarAbilities();
        Map<String, String> abilityMap = allFamiliarAbilities.computeIfAbsent(familiarId, k -> new HashMap<>());
        for (int i = 1; i <= 3; i++) {
            // Use consistent slot naming - always "slot1", "slot2", "slot3"
            String slotCategory = "slot" + i;
            if (!abilityMap.containsKey(slotCategory)) {
                abilityMap.put(slotCategory, ""); // Initialize empty, user picks for themselves
            }
        }
        manager.updateFamiliarAbilities(allFamiliarAbilities);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Clears the setup helper's cached list, turns admin mode off and cleans up renderMethods;
     * m_7379_ below repeats the list clear and cleanup.
     */
    @Override
    public void m_7861_() {
        super.m_7861_();
        FamiliarsServerMenuInitializationSetup.clearCachedFamiliarList();
		FamiliarAdminMode.setAdminMode(false);
        if (renderMethods != null) {
            renderMethods.cleanup();
        }
    }

    /**
     * Stores the ID string and its position in filteredFamiliarsList; the saved index is left
     * unchanged when the ID is not in the filtered list. Null clears the ID and sets the index to
     * 0.
     */
    private void saveSelectedFamiliar(ResourceLocation familiarId) {
        if (familiarId == null) {
            ClientMenuSettings.getInstance().setServerLastSelectedFamiliarId(null);
            ClientMenuSettings.getInstance().setServerLastSelectedFamiliarIndex(0);
            return;
        }
        ClientMenuSettings.getInstance().setServerLastSelectedFamiliarId(familiarId.toString());
        int index = filteredFamiliarsList.indexOf(familiarId);
        if (index >= 0) {
            ClientMenuSettings.getInstance().setServerLastSelectedFamiliarIndex(index);
        }
    }

    /**
     * After super.m_7379_, calls save on ClientMenuSettings so filters, selection and scroll
     * persist, sends SaveServerCustomizationsPacket, clears the cached list and cleans up
     * renderMethods.
     */
    @Override
    public void m_7379_() {
        super.m_7379_();
        ClientMenuSettings.getInstance().save();
        ModNetworking.INSTANCE.sendToServer(new SaveServerCustomizationsPacket());
        FamiliarsServerMenuInitializationSetup.clearCachedFamiliarList();
        if (renderMethods != null) {
            renderMethods.cleanup();
        }
    }
}
