/*
 * Shows the client's familiars in a scrollable, filterable icon grid beside a large view of the
 * selected one, and turns clicks into packets for summoning, unequipping, unlocking with XP
 * levels, skin changes, quick-swap slots and the sound setting. Setup restores the sort state,
 * pack, grid preset, selection and scroll offset from ClientMenuSettings, and asks the server for
 * data when the client cache is empty. updateFamiliarListForSelectedPack rebuilds familiarList and
 * then replaces the scroll panel and XP buttons that depend on it. updateLayout calls m_169413_
 * and re-adds every control, so many handlers end by calling it. Selection lives in
 * selectedFamiliar, the static lastSelectedFamiliar and the settings, which saveSelectedFamiliar
 * keeps in step.
 */
package net.eltario.familiarsreimaginedapi.screen.familiarsmenu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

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
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.client.ClientFamiliarCache;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestProgressTracker;
import net.eltario.familiarsreimaginedapi.familiars.quickswap.QuickSwapManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarSizeCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.OverlayPosition;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.client.RequestFamiliarListPacket;
import net.eltario.familiarsreimaginedapi.network.server.ability.UnlockAbilitySlotPacket;
import net.eltario.familiarsreimaginedapi.network.server.general.FamiliarSelectPacket;
import net.eltario.familiarsreimaginedapi.network.server.general.FamiliarSkinChangePacket;
import net.eltario.familiarsreimaginedapi.network.server.general.FamiliarUnequipPacket;
import net.eltario.familiarsreimaginedapi.network.server.general.QuickSwapSetSlotPacket;
import net.eltario.familiarsreimaginedapi.network.server.general.ServerFamiliarConfig;
import net.eltario.familiarsreimaginedapi.network.server.general.SoundTogglePacket;
import net.eltario.familiarsreimaginedapi.network.server.save.SavePlayerDataPacket;
import net.eltario.familiarsreimaginedapi.network.server.save.SaveServerCustomizationsPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.FamiliarUnlockSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.RequestFamiliarXpSyncPacket;
import net.eltario.familiarsreimaginedapi.screen.cooldownbaroverlay.CooldownBarRenderer;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers.FamiliarsMenuBackgroundLayer;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers.FamiliarsMenuInitializationSetup;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers.FamiliarsMenuRenderMethods;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers.FamiliarsMenuStaticLayer;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenuserversettings.FamiliarsServerSettingsMenu;
import net.eltario.familiarsreimaginedapi.screen.progressoverlay.QuestProgressOverlay;
import net.eltario.familiarsreimaginedapi.screen.quickswapoverlay.QuickSwapHudOverlay;

/**
 * Holds one menu session's selection, filter and widget references; the nested panel and button
 * classes are inner classes so they can read and write selectedFamiliar, familiarList and player
 * directly.
 */
public class FamiliarsMenu extends Screen {

    /**
     * Built once per menu with the player captured at construction and given the same
     * familiarCache, so model, quest and ability drawing read the data this screen filters.
     */
    private final FamiliarsMenuRenderMethods renderMethods;

    /**
     * Tiled across the whole screen as the first layer of rendering, underneath every window
     * frame.
     */
    private static final ResourceLocation BACKGROUND_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/obsidian.png");
    /**
     * Frame for the selection grid, drawn 202 units left of the centre; the unlock frame uses the
     * mirror position 202 units to the right.
     */
    private static final ResourceLocation FAMILIARS_SELECT_WINDOW_TEXTURE =
            new ResourceLocation("familiarsreimaginedapi", "textures/gui/scrollable_window_ui.png");
    public static final ResourceLocation UNLOCK_UI_TEXTURE =
            new ResourceLocation("familiarsreimaginedapi", "textures/gui/unlock_ui.png");
    public static final ResourceLocation FAMILIAR_WINDOW_BACKGROUND_TEXTURE =
            new ResourceLocation("familiarsreimaginedapi", "textures/gui/familiar_window_background.png");
    private static final ResourceLocation FAMILIAR_WINDOW_FOREGROUND_TEXTURE =
            new ResourceLocation("familiarsreimaginedapi", "textures/gui/familiar_window_foreground.png");

    /**
     * A fresh cache per menu instance; every lookup in this class (filtering, pack cycling,
     * getFamiliarDataFromCache) reads from it, and it is handed to renderMethods so both sides see
     * the same entries.
     */
    private final ClientFamiliarCache familiarCache = new ClientFamiliarCache();
    /**
     * Becomes true in refreshAfterDataLoad, or during setup when the cache already holds ids;
     * while it is false and the cache is empty, setup sends the list and XP request packets.
     */
    private boolean dataLoadedFromServer = false;

    /**
     * The familiar shown in the centre; null when the filtered list is empty or nothing has been
     * chosen yet.
     */
    private ResourceLocation selectedFamiliar;
    /**
     * Static so the choice outlives this screen instance; refreshAfterDataLoad and updateLayout
     * fall back to it when it is still present in familiarList, and resetStaticDefaults clears it.
     */
    private static ResourceLocation lastSelectedFamiliar = null;

    private FamiliarsMenuStaticLayer staticLayer;
    /**
     * Filtered and rarity-sorted ids; it stays null until updateFamiliarListForSelectedPack first
     * runs, and each run assigns a new list rather than editing this one, so any holder of the old
     * reference, such as the scroll panel, must be rebuilt.
     */
    private List<ResourceLocation> familiarList;
    private final Player player;
    /**
     * One of "A", "O" or "X": the filter keeps all familiars, only unlocked ones, or only locked
     * ones, and cycling follows that order.
     */
    private String sortState = "A";
    /**
     * "ALL" keeps every pack; any other value must equal a familiar's pack name exactly for that
     * familiar to be kept.
     */
    private String selectedPack = "ALL";
    /**
     * Static copy of the latest filtered list, replaced after every filter run and emptied by
     * resetStaticDefaults.
     */
    private static List<ResourceLocation> lastSortedFamiliarList = new ArrayList<>();
    public FamiliarScrollPanel familiarScrollPanel;

    /**
     * A constant that areFamiliarSoundsEnabled returns; it is separate from the per-player flag in
     * ServerFamiliarConfig that the sound button toggles.
     */
    private static final boolean familiarSoundsEnabled = true;

    /**
     * The four XP buttons stay null until updateXpButtons creates them, and skinButton,
     * soundToggleButton and gridPresetsButton are first created by updateLayout, which is why
     * render checks each for null before use.
     */
    private Button confirmButton, familiarXpButton, slot1XpButton, slot2XpButton, slot3XpButton, skinButton, hudPositionButton, soundToggleButton, unequipButton, renderToggleButton, settingsButton, gridPresetsButton;
    private Button quickSwapSlot1Button, quickSwapSlot2Button, quickSwapSlot3Button;

    /**
     * Takes the player once here, so every unlock check and packet in this screen refers to the
     * player present when the menu was built; the title is an empty text component.
     */
    public FamiliarsMenu() {
        super(new TextComponent(""));
        this.player = Minecraft.m_91087_().f_91074_;

        this.renderMethods = new FamiliarsMenuRenderMethods(player);
        this.renderMethods.setFamiliarCache(familiarCache);
    }

    public FamiliarsMenuRenderMethods getRenderMethods() {
        return renderMethods;
    }

    public ClientFamiliarCache getFamiliarCache() {
        return familiarCache;
    }

    /**
     * Builds a new FamiliarData from the cached display fields on every call, then sets unlocked
     * from FamiliarUnlockManager for this player and disabled from the cache; returns null for an
     * id the cache does not know, which callers treat as a skip. Because the object is new, its
     * setters never reach the registry's copy.
     */
    private FamiliarRegistryAPI.FamiliarData getFamiliarDataFromCache(ResourceLocation familiarId) {
        ClientFamiliarCache.FamiliarDisplayData displayData = familiarCache.getFamiliar(familiarId);
        if (displayData == null) {
            return null;
        }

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

        boolean isUnlocked = FamiliarUnlockManager.getInstance()
                .isFamiliarUnlocked(player.m_142081_(), familiarId);
        familiarData.setUnlocked(isUnlocked);
        familiarData.setDisabled(displayData.isDisabled);
        return familiarData;
    }

    /**
     * Meant to run once server data has reached the cache: it marks data as loaded, rebuilds the
     * filtered list (which also replaces the scroll panel and XP buttons) and then restores the
     * selection.
     */
    public void refreshAfterDataLoad() {
        dataLoadedFromServer = true;

        // Seeds the list with every cached id; the filter call below replaces it with the
        // filtered, sorted list, so only that result is kept.
        familiarList = new ArrayList<>(familiarCache.getAllFamiliarIds());

        updateFamiliarListForSelectedPack();

        // createButtons re-reads unlock state for each icon, so a panel built before the data
        // arrived gets current icons here.
        if (familiarScrollPanel != null) {
            familiarScrollPanel.createButtons();
        }

        // Prefers the previous choice when it survives the current filter, else the first entry;
        // with an empty list the selection stays as the filter left it, which is null.
        if (lastSelectedFamiliar != null && familiarList.contains(lastSelectedFamiliar)) {
            selectedFamiliar = lastSelectedFamiliar;
        } else {
            if (!familiarList.isEmpty()) {
                selectedFamiliar = familiarList.get(0);
            }
        }
    }

    /**
     * Rebuilds the screen from saved settings in a fixed order: grid sizes first (the panel reads
     * them when built), then the data request, the filtered list, the restored selection, the
     * panel, the controls, and finally updateLayout, which replaces several of the controls made
     * here.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Clears the cached list held by FamiliarsMenuInitializationSetup before any filtering in
        // this method; resetStaticDefaults and the close handler clear it too.
        FamiliarsMenuInitializationSetup.clearCachedFamiliarList();

        staticLayer = FamiliarsMenuStaticLayer.createDefault(
                Minecraft.m_91087_(),
                this.f_96543_,
                this.f_96544_
        );


        // Restoring sortState and selectedPack before the filter call means the first list built
        // matches the filter the player last used.
        ClientMenuSettings settings = ClientMenuSettings.getInstance();

        sortState = settings.lastSortState;
        selectedPack = settings.lastSelectedPack;

        // Sets the shared static grid sizes from the saved preset before any panel is built, since
        // createButtons and the scroll maths read them: MEDIUM gives 4 squares of 26, SMALL 5 of
        // 20, and DEFAULT or any unknown string 3 of 36. With padding 4, a DEFAULT row takes 36 +
        // 4 = 40 units of height.
        switch (settings.currentGridPreset) {
            case "MEDIUM":
                FamiliarScrollPanel.FAMILIAR_SQUARES_PER_ROW = 4;
                FamiliarScrollPanel.FAMILIAR_SQUARE_SIZE = 26;
                break;
            case "SMALL":
                FamiliarScrollPanel.FAMILIAR_SQUARES_PER_ROW = 5;
                FamiliarScrollPanel.FAMILIAR_SQUARE_SIZE = 20;
                break;
            case "DEFAULT":
            default:
                FamiliarScrollPanel.FAMILIAR_SQUARES_PER_ROW = 3;
                FamiliarScrollPanel.FAMILIAR_SQUARE_SIZE = 36;
                break;
        }

        // With nothing cached the menu sends both requests and opens with an empty list and the
        // "No Familiars Found" message; the list fills in only when refreshAfterDataLoad is called
        // after the reply.
        if (!dataLoadedFromServer) {
            if (!familiarCache.getAllFamiliarIds().isEmpty()) {
                dataLoadedFromServer = true;
            } else {
                ModNetworking.INSTANCE.sendToServer(new RequestFamiliarListPacket());
                ModNetworking.INSTANCE.sendToServer(new RequestFamiliarXpSyncPacket());
            }
        }

        List<ResourceLocation> sortedList = new ArrayList<>();

        // Must run before anything below reads familiarList, which is still null on the first
        // setup; it also picks a first selection and builds a scroll panel.
        updateFamiliarListForSelectedPack();

        ResourceLocation restoredFamiliar = null;

        // lastSelectedFamiliar takes the saved id even when the current filter hides it, so a
        // later filter change can bring it back.
        if (settings.lastSelectedFamiliarId != null) {
            lastSelectedFamiliar = new ResourceLocation(settings.lastSelectedFamiliarId);
        }

        // Restores in order of preference: the saved id if it is in the filtered list, then the
        // saved index if within range, then the first entry. For example, saved index 5 with a
        // 3-item list fails the range check, so the first familiar is used.
        if (settings.lastSelectedFamiliarId != null) {
            ResourceLocation savedId = new ResourceLocation(settings.lastSelectedFamiliarId);
            if (familiarList.contains(savedId)) {
                restoredFamiliar = savedId;
            }
        }

        if (restoredFamiliar == null &&
                settings.lastSelectedFamiliarIndex >= 0 &&
                settings.lastSelectedFamiliarIndex < familiarList.size()) {
            restoredFamiliar = familiarList.get(settings.lastSelectedFamiliarIndex);
        }

        if (restoredFamiliar == null && !familiarList.isEmpty()) {
            restoredFamiliar = familiarList.get(0);
        }

        // Writes the choice back so the saved index matches its position in this list, which can
        // differ from the saved one after a filter or sort change.
        if (restoredFamiliar != null) {
            selectedFamiliar = restoredFamiliar;
            lastSelectedFamiliar = restoredFamiliar;
            saveSelectedFamiliar(restoredFamiliar);
        }

        // Quest data for the restored familiar is refreshed before the first frame draws its
        // panels.
        if (selectedFamiliar != null) {
            renderMethods.refreshAllQuestsForFamiliar(selectedFamiliar);
        }

        // The panel is 138 by 200 and its constructor centres it on the scaled window, then shifts
        // it by offX and offY. With a window of 640 by 360, x = (640 − 138) / 2 − 200 = 51 and y =
        // (360 − 200) / 2 + 10 = 90.
        int scrollW = 138;
        int scrollH = 200;
        int offX = -200;
        int offY = 10;
        familiarScrollPanel = new FamiliarScrollPanel(scrollW, scrollH, offX, offY, familiarList);

        // The saved offset is clamped to this list's scroll range; for example 200 becomes 80 when
        // only 80 units of content overflow.
        familiarScrollPanel.setScrollOffset(settings.lastScrollOffset);

        // Centres the 52-wide button horizontally (half of 52 is 26) and places it 98 units below
        // the vertical centre.
        int confirmX = this.f_96543_ / 2 - 26;
        int confirmY = this.f_96544_ / 2 + 94 + 4;
        confirmButton = new Button(
                confirmX, confirmY, 52, 20,
                new TextComponent("Summon"),
                btn -> confirmSelection()
        );

        // The unequip control sits 89 units right of centre and 106 above it; its press sends the
        // unequip packet, and its f_93623_ flag follows whether the player has an active familiar.
        int unequipW = 16;
        int unequipH = 16;
        int unequipX = (this.f_96543_ - unequipW) / 2 + 89;
        int unequipY = (this.f_96544_ - unequipH) / 2 - 110 + 4;
        unequipButton = new Button(
                unequipX, unequipY, 15, 15,
                TextComponent.f_131282_,
                btn -> unequipFamiliar()
        ) {
            // Picks the texture from f_93623_ and hover: hovered and active, active, or off; the
            // "X" is drawn at x + 8, the middle of the 16-wide icon, red when f_93623_ is set and
            // grey otherwise.
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                ResourceLocation texture;
                if (this.f_93623_ && this.m_198029_()) {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png");
                } else if (this.f_93623_) {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
                } else {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_off.png");
                }

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, 16, 16, 16, 16);

                int color = this.f_93623_ ? 0xFF0000 : 0xAAAAAA;
                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, "X", this.f_93620_ + 8, this.f_93621_ + 4, color);

                // The tooltip is raised to z 200 so it draws over neighbouring widgets, and its
                // wording tells whether anything is equipped.
                if (this.m_198029_()) {
                    poseStack.m_85836_();
                    poseStack.m_85837_(0, 0, 200);
                    Component tooltipText = this.f_93623_
                            ? new TextComponent("Unequip Familiar").m_130938_(style -> style.m_178520_(0xFFFFFF))
                            : new TextComponent("No Familiar Equipped").m_130938_(style -> style.m_178520_(0xFF5555));
                    Minecraft.m_91087_().f_91080_.m_96602_(poseStack, tooltipText, mouseX, mouseY);
                    poseStack.m_85849_();
                }
            }

            // Plays SoundEvents.f_12490_ at 1.0F; every custom button in this screen overrides
            // this method with the same sound.
            @Override
            public void m_7435_(SoundManager soundManager) {
                soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };

        // This text version of the HUD position button is replaced by createHudButton's icon
        // version when updateLayout runs at the end of this method.
        int hudX = (this.f_96543_ / 2 - 37) + 103;
        int hudY = (this.f_96544_ / 2 - 10) - 108 + 4;

        hudPositionButton = new Button(
                hudX, hudY, 74, 20,
                new TextComponent(settings.getOverlayPositionEnum().name()),
                btn -> {
                    // Cycles through all OverlayPosition values with wrap-around: the last ordinal
                    // plus one, modulo the count, gives ordinal 0.
                    OverlayPosition currentPos = settings.getOverlayPositionEnum();
                    OverlayPosition newPos = OverlayPosition.values()[
                            (currentPos.ordinal() + 1) % OverlayPosition.values().length
                            ];
                    settings.setOverlayPosition(newPos);
                    btn.m_93666_(new TextComponent(newPos.name()));

                    btn.m_7435_(Minecraft.m_91087_().m_91106_());
                }
        ) {
            // Draws a flat box with a one-unit black border and the centred label at z 300; the
            // fill is 0xFF404040 while hovered and 0xFF303030 otherwise.
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 300);

                int bgColor = this.m_198029_() ? 0xFF404040 : 0xFF303030;
                int borderColor = 0xFF000000;

                m_93172_(poseStack,
                        this.f_93620_,
                        this.f_93621_,
                        this.f_93620_ + this.f_93618_,
                        this.f_93621_ + this.f_93619_,
                        bgColor);

                // The four one-unit strips are the top, bottom, left and right edges, in that
                // order.
                m_93172_(poseStack,
                        this.f_93620_, this.f_93621_,
                        this.f_93620_ + this.f_93618_, this.f_93621_ + 1,
                        borderColor);
                m_93172_(poseStack,
                        this.f_93620_, this.f_93621_ + this.f_93619_ - 1,
                        this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_,
                        borderColor);
                m_93172_(poseStack,
                        this.f_93620_, this.f_93621_,
                        this.f_93620_ + 1, this.f_93621_ + this.f_93619_,
                        borderColor);
                m_93172_(poseStack,
                        this.f_93620_ + this.f_93618_ - 1, this.f_93621_,
                        this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_,
                        borderColor);

                // Vertical text position is y + (height − 8) / 2, which is y + 6 for this 20-high
                // button.
                m_93208_(poseStack,
                        Minecraft.m_91087_().f_91062_,
                        this.m_6035_().getString(),
                        this.f_93620_ + this.f_93618_ / 2,
                        this.f_93621_ + (this.f_93619_ - 8) / 2,
                        0xFFFFFF
                );

                poseStack.m_85849_();
            }

            @Override
            public void m_7435_(SoundManager soundManager) {
                soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };

        // Works out to 270 units right of centre and 122 above it: (w − 16) / 2 + 278 = w / 2 +
        // 270, and (h − 16) / 2 − 118 + 4 = h / 2 − 122.
        int settingsX = (this.f_96543_ - 16) / 2 + 278;
        int settingsY = (this.f_96544_ - 16) / 2 - 118 + 4;
        settingsButton = createSettingsButton(settingsX, settingsY);

        // Gives a row 114 above centre (−8 − 110 + 4), with the render toggle 97 left of centre.
        int buttonY = this.f_96544_ / 2 - 8 - 110 + 4;
        int renderButtonX = this.f_96543_ / 2 - 8 - 89;

        renderToggleButton = createRenderToggleButton(renderButtonX, buttonY);

        // The three quick-swap slots sit 16 units apart (−81, −65, −49 from centre), matching
        // their 16-unit width so they touch edge to edge.
        quickSwapSlot1Button = createQuickSwapSlotButton(0, this.f_96543_ / 2 - 81, this.f_96544_ / 2 + 95 + 4);
        quickSwapSlot2Button = createQuickSwapSlotButton(1, this.f_96543_ / 2 - 65, this.f_96544_ / 2 + 95 + 4);
        quickSwapSlot3Button = createQuickSwapSlotButton(2, this.f_96543_ / 2 - 49, this.f_96544_ / 2 + 95 + 4);

        // updateLayout, called below, calls m_169413_ and then passes these same fields to
        // m_142416_ again, so the order here only holds until then.
        this.m_142416_(settingsButton);
        this.m_142416_(renderToggleButton);
        this.m_142416_(confirmButton);
        this.m_142416_(unequipButton);
        this.m_142416_(familiarScrollPanel);
        this.m_142416_(hudPositionButton);
        this.m_142416_(quickSwapSlot1Button);
        this.m_142416_(quickSwapSlot2Button);
        this.m_142416_(quickSwapSlot3Button);

        // Must follow the creation of unequipButton, because it writes that button's f_93623_
        // without a null check.
        updateUnequipButtonState();

        updateLayout();
    }

    /**
     * Draws in layers: tiled background, centre window back, XP buttons, then either the
     * empty-list frames and message or the clipped model with frames, rarity border and stars;
     * after the super call and the static layer, tooltips are drawn at z 400 so they sit above
     * everything.
     */
    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        FamiliarsMenuBackgroundLayer.renderTiledBackground(
                poseStack,
                this.f_96543_,
                this.f_96544_,
                BACKGROUND_TEXTURE
        );

        // centerY is 4 units lower than modelCenterY; the panels and frames use the shifted value
        // while the model is placed at the plain centre.
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2 + 4;
        int modelCenterY = this.f_96544_ / 2;

        int selectionWindowY = this.f_96544_ / 2 - 4 + 4;

        FamiliarsMenuBackgroundLayer.renderCenteredWindow(
                poseStack,
                this.f_96543_/2,
                selectionWindowY,
                256,
                256,
                FAMILIAR_WINDOW_BACKGROUND_TEXTURE
        );

        // The XP buttons are drawn by hand at this point, before any frame, each only when
        // updateXpButtons has created it.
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

        // With no familiars in the filtered list, only the three frames and a red bold "No
        // Familiars Found" are drawn; frames go at z 100 and the message at z 200 so the text lies
        // above them.
        if (familiarList.isEmpty()) {
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 100);

            selectionWindowY = this.f_96544_ / 2 - 4 + 4;

            int selectionWindowX = this.f_96543_ / 2 - 202;
            FamiliarsMenuBackgroundLayer.renderWindowBackground(
                    poseStack,
                    selectionWindowX,
                    selectionWindowY,
                    256, 256,
                    FAMILIARS_SELECT_WINDOW_TEXTURE
            );

            // Subtracting −202 adds 202, so the unlock frame mirrors the selection frame on the
            // right of the centre.
            int unlockWindowX = this.f_96543_ / 2 - -202;
            FamiliarsMenuBackgroundLayer.renderWindowBackground(
                    poseStack,
                    unlockWindowX,
                    selectionWindowY,
                    256, 256,
                    UNLOCK_UI_TEXTURE
            );

            FamiliarsMenuBackgroundLayer.renderCenteredWindow(
                    poseStack,
                    this.f_96543_/2,
                    selectionWindowY,
                    256,
                    256,
                    FAMILIAR_WINDOW_FOREGROUND_TEXTURE
            );
            poseStack.m_85849_();

            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 200);
            m_93215_(
                    poseStack,
                    this.f_96547_,
                    new TextComponent("No Familiars Found")
                            .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true)),
                    this.f_96543_ / 2,
                    this.f_96544_ / 2 + 4,
                    0xFFFFFF
            );
            poseStack.m_85849_();

        } else if (selectedFamiliar != null) {
            // Renders the selected familiar's model and the frames around it, but only when the
            // cache can describe it; an id unknown to the cache draws nothing in the centre.
            ResourceLocation familiarResourceLocation = selectedFamiliar;
            FamiliarRegistryAPI.FamiliarData familiarData = getFamiliarDataFromCache(familiarResourceLocation);
            if (familiarData != null) {
                boolean isFamiliarLocked = !FamiliarUnlockManager.getInstance()
                        .isFamiliarUnlocked(this.player.m_142081_(), familiarResourceLocation);

                // The clip box spans the 256-wide window but trims 34 units from top and bottom,
                // leaving 256 − 68 = 188 units of height for the model.
                int windowWidth = 256;
                int windowHeight = 256;
                int windowX = centerX - windowWidth / 2;
                int windowY = selectionWindowY - windowHeight / 2;

                int scissorInsetY = 34;
                int scissorWindowY = windowY + scissorInsetY;
                int scissorWindowHeight = windowHeight - (scissorInsetY * 2);

                // GUI units are multiplied by guiScale to get pixels, and the lower edge is
                // subtracted from m_85442_ so y counts from the bottom. With guiScale 2, m_85442_
                // 720 and selectionWindowY 180: windowY = 52, top = 86, bottom = 274, so scissorY
                // = 720 − 548 = 172 and scissorHeight = 376.
                double guiScale = this.f_96541_.m_91268_().m_85449_();
                int scissorX = (int)(windowX * guiScale);
                int scissorY = (int)(this.f_96541_.m_91268_().m_85442_() - (scissorWindowY + scissorWindowHeight) * guiScale);
                int scissorWidth = (int)(windowWidth * guiScale);
                int scissorHeight = (int)(scissorWindowHeight * guiScale);

                // The clip is set just before the model and released right after it, so only the
                // model is trimmed to the window; frames and text drawn later are not.
                RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);

                renderMethods.renderFamiliarModel(poseStack, this.player, selectedFamiliar, centerX,
                        modelCenterY, familiarData.scale, mouseX, mouseY);

                RenderSystem.m_69471_();

                // The frames are drawn after the model at z 100, so they lie over its edges.
                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 100);

                selectionWindowY = this.f_96544_ / 2 - 4 + 4;

                int selectionWindowX = this.f_96543_ / 2 - 202;
                FamiliarsMenuBackgroundLayer.renderWindowBackground(
                        poseStack,
                        selectionWindowX,
                        selectionWindowY,
                        256, 256,
                        FAMILIARS_SELECT_WINDOW_TEXTURE
                );

                int unlockWindowX = this.f_96543_ / 2 - -202;
                FamiliarsMenuBackgroundLayer.renderWindowBackground(
                        poseStack,
                        unlockWindowX,
                        selectionWindowY,
                        256, 256,
                        UNLOCK_UI_TEXTURE
                );

                FamiliarsMenuBackgroundLayer.renderCenteredWindow(
                        poseStack,
                        this.f_96543_/2,
                        selectionWindowY,
                        256,
                        256,
                        FAMILIAR_WINDOW_FOREGROUND_TEXTURE
                );
                poseStack.m_85849_();

                // Locked familiars get the unlock view; unlocked ones get the full view, which
                // also needs the screen size and font.
                if (isFamiliarLocked) {
                    renderMethods.renderLockedFamiliarUI(poseStack, centerX, centerY, selectedFamiliar);
                } else {
                    renderMethods.renderUnlockedFamiliarUI(poseStack, centerX, centerY, selectedFamiliar,
                            this.f_96543_, this.f_96544_, this.f_96547_);
                }

                // A missing rarity falls back to COMMON so the border always has a colour.
                FamiliarRarity rarity = familiarData.getRarity() != null ? familiarData.getRarity() : FamiliarRarity.COMMON;
                FamiliarsMenuRenderMethods.renderRarityBorder(poseStack, centerX, centerY - 4, 256, 256, rarity);

                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 10);
                // Stars are lifted to z 10 so they draw over the rarity border drawn just before.
                FamiliarsMenuRenderMethods.renderFamiliarStars(poseStack, centerX, centerY - 4, 256, 256, familiarData);
                poseStack.m_85849_();
            }
        }

        // The ability indicator draws before the widgets; its tooltips are drawn separately after
        // them at z 400.
        if (selectedFamiliar != null) {
            FamiliarsMenuRenderMethods.renderAbilityTypeIndicator(poseStack, selectedFamiliar, centerX, centerY, mouseX, mouseY);
        }

        // The super call comes after all the custom drawing above; the static layer is drawn after
        // it, and the colour is reset to 1, 1, 1, 1 before the tooltip passes.
        super.m_6305_(poseStack, mouseX, mouseY, partialTicks);

        if (staticLayer != null) {
            staticLayer.render(poseStack, this.f_96543_ / 2, this.f_96544_ / 2 + 4);
        }

        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();

        if (selectedFamiliar != null) {
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 400);
            FamiliarsMenuRenderMethods.renderAbilityTypeTooltips(poseStack, selectedFamiliar, centerX, centerY, mouseX, mouseY);
            poseStack.m_85849_();
        }

        renderQuickSwapTooltips(poseStack, mouseX, mouseY);

        // Each tooltip below checks its button for null first, because gridPresetsButton and
        // soundToggleButton exist only after updateLayout.
        if (gridPresetsButton != null && gridPresetsButton.m_198029_()) {
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 400);
            m_96602_(poseStack,
                    new TextComponent("Grid Layout: " + FamiliarScrollPanel.FAMILIAR_SQUARES_PER_ROW + " per row"),
                    mouseX, mouseY);
            poseStack.m_85849_();
        }

        if (hudPositionButton != null && hudPositionButton.m_198029_()) {
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 400);
            OverlayPosition currentPos = ClientMenuSettings.getInstance().getOverlayPositionEnum();
            m_96602_(poseStack,
                    new TextComponent("HUD Layout: " + currentPos.getDescription())
                            .m_130938_(style -> style.m_178520_(0xFFFFFF)),
                    mouseX, mouseY);
            poseStack.m_85849_();
        }

        if (renderToggleButton != null && renderToggleButton.m_198029_()) {
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 400);
            // The render style text follows useGeckoLibRender: "Animation" in orange when it is
            // true, "Follow" in green when false, matching the letter drawn on the toggle.
            Component tooltipText = ClientMenuSettings.getInstance().useGeckoLibRender
                    ? new TextComponent("Render Style: Animation").m_130938_(style -> style.m_178520_(0xFFAA00))
                    : new TextComponent("Render Style: Follow").m_130938_(style -> style.m_178520_(0x55FF55));
            m_96602_(poseStack, tooltipText, mouseX, mouseY);
            poseStack.m_85849_();
        }

        if (soundToggleButton != null && soundToggleButton.m_198029_()) {
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 400);
            // Reads the same per-player flag the sound button flips, treating a missing player as
            // sounds off.
            Player player = Minecraft.m_91087_().f_91074_;
            boolean enabled = player != null &&
                    ServerFamiliarConfig.areSoundsEnabled(player.m_142081_());

            String state = enabled ? "ON" : "OFF";
            int stateColor = enabled ? 0x55FF55 : 0xFF5555;

            m_96602_(poseStack,
                    new TextComponent("Simple Familiar Sounds: " + state)
                            .m_130938_(style -> style.m_178520_(stateColor)),
                    mouseX,
                    mouseY
            );
            poseStack.m_85849_();
        }

        // The pack button is an anonymous button with no field, so it is found among f_169369_ by
        // the exact position updatePackButton uses (f_96543_ / 2 − 154, f_96544_ / 2 − 120) and
        // its 22 by 18 size; the sort button has the same size but sits at f_96543_ / 2 − 270, so
        // it never matches.
        int packButtonX = this.f_96543_ / 2 - 202 + 48;
        int packButtonY = this.f_96544_ / 2 - 4 + 4 - 120;

        for (Object renderable : this.f_169369_) {
            if (renderable instanceof Button button) {
                if (button.f_93620_ == packButtonX && button.f_93621_ == packButtonY
                        && button.m_5711_() == 22 && button.m_93694_() == 18) {

                    if (button.m_198029_()) {
                        poseStack.m_85836_();
                        poseStack.m_85837_(0, 0, 400);
                        m_96602_(poseStack, new TextComponent("Pack: " + selectedPack), mouseX, mouseY);
                        poseStack.m_85849_();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Shows the slot tooltip only for a slot button that exists and is hovered.
     */
    private void renderQuickSwapTooltips(PoseStack poseStack, int mouseX, int mouseY) {
        if (quickSwapSlot1Button != null && quickSwapSlot1Button.m_198029_()) {
            renderQuickSwapTooltip(poseStack, mouseX, mouseY, 0);
        }
        if (quickSwapSlot2Button != null && quickSwapSlot2Button.m_198029_()) {
            renderQuickSwapTooltip(poseStack, mouseX, mouseY, 1);
        }
        if (quickSwapSlot3Button != null && quickSwapSlot3Button.m_198029_()) {
            renderQuickSwapTooltip(poseStack, mouseX, mouseY, 2);
        }
    }

    /**
     * Empty slots get no tooltip; filled slots list the right-click and shift-right-click removal
     * actions, raised to z 300.
     */
    private void renderQuickSwapTooltip(PoseStack poseStack, int mouseX, int mouseY, int slotIndex) {
        UUID playerId = player.m_142081_();
        ResourceLocation familiarInSlot = QuickSwapManager.getInstance().getQuickSwapFamiliar(playerId, slotIndex);

        if (familiarInSlot != null) {
            poseStack.m_85836_();
            poseStack.m_85837_(0, 0, 300);
            m_96597_(poseStack, List.of(
                new TextComponent("Right Click - Remove").m_130938_(style -> style.m_178520_(0xFFAA00)),
                new TextComponent("Shift Right Click - Remove All").m_130938_(style -> style.m_178520_(0xFFAA00))
            ), mouseX, mouseY);
            poseStack.m_85849_();
        }
    }

    /**
     * Calls m_169413_ and then re-adds every control; XP buttons, the skin area, sort and pack
     * buttons come back through their own update methods. It also fills in a missing selection,
     * saves it and aligns the registry's unlock flag with the manager.
     */
    public void updateLayout() {
        this.m_169413_();

        // A missing selection falls back first to lastSelectedFamiliar if the current list still
        // holds it, then to the first entry.
        if (selectedFamiliar == null && lastSelectedFamiliar != null && familiarList.contains(lastSelectedFamiliar)) {
            selectedFamiliar = lastSelectedFamiliar;
        } else if (selectedFamiliar == null && !familiarList.isEmpty()) {
            selectedFamiliar = familiarList.get(0);
        }

        // The static copy is updated even when the selection is null, clearing it for the next
        // menu.
        lastSelectedFamiliar = selectedFamiliar;

        saveSelectedFamiliar(selectedFamiliar);

        if (selectedFamiliar != null) {
            boolean actualUnlockState = FamiliarUnlockManager.getInstance()
                    .isFamiliarUnlocked(player.m_142081_(), selectedFamiliar);

            // FamiliarUnlockManager is treated as the authority: the registry's per-player data is
            // corrected to match it, and each correction is printed.
            FamiliarRegistryAPI.FamiliarData playerData = FamiliarRegistryAPI.getFamiliarData(player.m_142081_(), selectedFamiliar);
            if (playerData != null) {
                boolean dataBefore = playerData.isUnlocked();
                if (dataBefore != actualUnlockState) {
                    System.out.println("[FamiliarsMenu.updateLayout] Syncing unlock state | familiar="
                            + selectedFamiliar.m_135815_() + " | before=" + dataBefore
                            + " | after=" + actualUnlockState);
                    playerData.setUnlocked(actualUnlockState);
                }
            }
        }

        // Order matters: the confirm state and XP buttons read the selection settled just above,
        // and updateXpButtons registers the XP buttons right after the clear.
        updateConfirmButtonState();

        updateXpButtons(player);

        updateSkinButton();

        // These positions repeat those chosen in setup, so the new instances land where the old
        // ones were.
        int hudButtonX = (this.f_96543_ / 2 - 37) + 103;
        int hudButtonY = (this.f_96544_ / 2 - 10) - 108 + 4;

        // The sound toggle sits 82 units left of centre and 114 above.
        soundToggleButton = createSoundButton(this.f_96543_ / 2 - 8 - 74, this.f_96544_ / 2 - 8 - 110 + 4);
        hudPositionButton = createHudButton(hudButtonX, hudButtonY);
        renderToggleButton = createRenderToggleButton(this.f_96543_ / 2 - 8 - 89, this.f_96544_ / 2 - 8 - 110 + 4);
        settingsButton = createSettingsButton((this.f_96543_ - 16) / 2 + 278, (this.f_96544_ - 16) / 2 - 118 + 4);

        int gridButtonX = this.f_96543_ / 2 - 8 - 89;
        // The grid button lands 99 units below centre: −8 − 110 + 213 + 4 = 99.
        int gridButtonY = this.f_96544_ / 2 - 8 - 110 + 213 + 4;
        gridPresetsButton = createGridPresetsButton(gridButtonX, gridButtonY);

        // New slot buttons are created here too, so the instances made in setup are replaced.
        quickSwapSlot1Button = createQuickSwapSlotButton(0, this.f_96543_ / 2 - 81, this.f_96544_ / 2 + 95 + 4);
        quickSwapSlot2Button = createQuickSwapSlotButton(1, this.f_96543_ / 2 - 65, this.f_96544_ / 2 + 95 + 4);
        quickSwapSlot3Button = createQuickSwapSlotButton(2, this.f_96543_ / 2 - 49, this.f_96544_ / 2 + 95 + 4);

        this.m_142416_(gridPresetsButton);
        this.m_142416_(settingsButton);
        this.m_142416_(renderToggleButton);
        // confirmButton, unequipButton and familiarScrollPanel are re-added as the same instances
        // rather than rebuilt.
        this.m_142416_(confirmButton);
        this.m_142416_(unequipButton);
        this.m_142416_(familiarScrollPanel);
        this.m_142416_(soundToggleButton);
        this.m_142416_(hudPositionButton);
        this.m_142416_(quickSwapSlot1Button);
        this.m_142416_(quickSwapSlot2Button);
        this.m_142416_(quickSwapSlot3Button);

        // The sort and pack buttons are built fresh on each call, so their textures match the
        // current sortState and selectedPack.
        updateSortButton();
        updatePackButton();
        updateUnequipButtonState();
    }

    /**
     * Enables the unequip button only when FamiliarEventHandler reports an active familiar id for
     * the player; it must run after unequipButton exists.
     */
    public void updateUnequipButtonState() {
        boolean hasActiveFamiliar = FamiliarEventHandler.getActiveFamiliarId(player) != null;
        unequipButton.f_93623_ = hasActiveFamiliar;
    }

    /**
     * Disables the button right away without waiting for the server; the next
     * updateUnequipButtonState call sets it from the handler again.
     */
    private void unequipFamiliar() {
        ModNetworking.INSTANCE.sendToServer(new FamiliarUnequipPacket());
        unequipButton.f_93623_ = false;
    }

    /**
     * Summons only unlocked familiars; for a locked one the player gets a red message instead. XP
     * buttons are rebuilt in both cases, and nothing happens with no selection.
     */
    private void confirmSelection() {
        if (selectedFamiliar == null) return;

        if (FamiliarUnlockManager.getInstance().isFamiliarUnlocked(
                player.m_142081_(), selectedFamiliar)
        ) {
            ModNetworking.INSTANCE.sendToServer(new FamiliarSelectPacket(selectedFamiliar));
            updateUnequipButtonState();
        } else {
            player.m_5661_(new TextComponent("You cannot select a locked familiar!")
                    .m_130938_(style -> style.m_178520_(0xFF5555)), true);
        }
        refreshXpButtons();
    }

    /**
     * Active only for an unlocked selection; the label reads "Summon" in the rarity colour (grey
     * when the cache lacks the familiar) or "Locked" in grey, which is also shown with no
     * selection.
     */
    public void updateConfirmButtonState() {
        if (selectedFamiliar != null) {
            boolean isUnlocked = FamiliarUnlockManager.getInstance()
                    .isFamiliarUnlocked(player.m_142081_(), selectedFamiliar);

            confirmButton.f_93623_ = isUnlocked;

            if (isUnlocked) {
                FamiliarRegistryAPI.FamiliarData familiarData = getFamiliarDataFromCache(selectedFamiliar);
                if (familiarData != null) {
                    FamiliarRarity rarity = familiarData.getRarity();
                    confirmButton.m_93666_(new TextComponent("Summon").m_130938_(style -> style.m_178520_(rarity.getColor())));
                } else {
                    confirmButton.m_93666_(new TextComponent("Summon").m_130938_(style -> style.m_178520_(0xAAAAAA)));
                }
            } else {
                confirmButton.m_93666_(new TextComponent("Locked").m_130938_(style -> style.m_178520_(0xAAAAAA)));
            }
        } else {
            confirmButton.f_93623_ = false;
            confirmButton.m_93666_(new TextComponent("Locked").m_130938_(style -> style.m_178520_(0xAAAAAA)));
        }
    }

    /**
     * The press action is empty; the click is handled in the overridden m_6375_ so that the mouse
     * button can choose the direction.
     */
    private Button createHudButton(int x, int y) {
        return new Button(
                x, y, 15, 15,
                TextComponent.f_131282_,
                button -> {}
        ) {
            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Acts only while hovered. The cycle skips BOTTOM_LEFT, and a stored BOTTOM_LEFT
                // starts from DEFAULT; a position not found in the reduced list starts from index
                // 0.
                if (this.m_198029_()) {
                    ClientMenuSettings settings = ClientMenuSettings.getInstance();
                    OverlayPosition currentPos = settings.getOverlayPositionEnum();
                    OverlayPosition[] allPositions = OverlayPosition.values();

                    List<OverlayPosition> positionsList = new ArrayList<>();
                    for (OverlayPosition pos : allPositions) {
                        if (pos != OverlayPosition.BOTTOM_LEFT) {
                            positionsList.add(pos);
                        }
                    }
                    OverlayPosition[] positions = positionsList.toArray(new OverlayPosition[0]);

                    if (currentPos == OverlayPosition.BOTTOM_LEFT) {
                        currentPos = OverlayPosition.DEFAULT;
                    }

                    int currentIndex = 0;
                    for (int i = 0; i < positions.length; i++) {
                        if (positions[i] == currentPos) {
                            currentIndex = i;
                            break;
                        }
                    }

                    // Mouse button 0 steps forward and any other steps back; adding
                    // positions.length before the modulo keeps the index non-negative, so with n
                    // positions, index 0 and direction −1 give n − 1.
                    int direction = button == 0 ? 1 : -1;

                    int newIndex = (currentIndex + direction + positions.length) % positions.length;
                    OverlayPosition newPos = positions[newIndex];

                    // The new position is saved at once rather than on close, and the three
                    // overlays are moved to it.
                    settings.setOverlayPosition(newPos);
                    settings.save();

                    int baseX = newPos.getX();
                    int baseY = newPos.getY();

                    // DISABLED puts all three overlays at 0, 0; otherwise quick-swap sits at the
                    // base point, the cooldown bar 30 below and quest progress 140 below, so base
                    // (10, 20) gives (10, 20), (10, 50) and (10, 160).
                    if (newPos == OverlayPosition.DISABLED) {
                        QuickSwapHudOverlay.setPosition(0, 0);
                        QuestProgressOverlay.setPosition(0, 0, QuestProgressOverlay.getCurrentSpacing());
                        CooldownBarRenderer.setPosition(0, 0);
                    } else {
                        QuickSwapHudOverlay.setPosition(baseX, baseY);
                        QuestProgressOverlay.setPosition(baseX, baseY + 140, QuestProgressOverlay.getCurrentSpacing());
                        CooldownBarRenderer.setPosition(baseX, baseY + 30);
                    }

                    m_7435_(Minecraft.m_91087_().m_91106_());
                    return true;
                }
                return false;
            }

            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // A stored BOTTOM_LEFT is rewritten to DEFAULT and saved during drawing, so the
                // setting changes as soon as this button is shown.
                OverlayPosition currentPos = ClientMenuSettings.getInstance().getOverlayPositionEnum();
                if (currentPos == OverlayPosition.BOTTOM_LEFT) {
                    currentPos = OverlayPosition.DEFAULT;
                    ClientMenuSettings.getInstance().setOverlayPosition(OverlayPosition.DEFAULT);
                    ClientMenuSettings.getInstance().save();
                }

                boolean hovered = this.m_198029_();
                // Each position has its own icon with a hovered variant; any position not listed
                // uses the DEFAULT icon.
                ResourceLocation texture = switch (currentPos) {
                    case TOP_LEFT -> new ResourceLocation("familiarsreimaginedapi",
                            hovered ? "textures/gui/hud_top_left_hovered.png" : "textures/gui/hud_top_left.png");
                    case DEFAULT -> new ResourceLocation("familiarsreimaginedapi",
                            hovered ? "textures/gui/hud_default_hovered.png" : "textures/gui/hud_default.png");
                    case TOP_RIGHT -> new ResourceLocation("familiarsreimaginedapi",
                            hovered ? "textures/gui/hud_top_right_hovered.png" : "textures/gui/hud_top_right.png");
                    case BOTTOM_RIGHT -> new ResourceLocation("familiarsreimaginedapi",
                            hovered ? "textures/gui/hud_bottom_right_hovered.png" : "textures/gui/hud_bottom_right.png");
                    case HOTBAR -> new ResourceLocation("familiarsreimaginedapi",
                            hovered ? "textures/gui/hud_hotbar_hovered.png" : "textures/gui/hud_hotbar.png");
                    case DISABLED -> new ResourceLocation("familiarsreimaginedapi",
                            hovered ? "textures/gui/hud_disabled_hovered.png" : "textures/gui/hud_disabled.png");
                    default -> new ResourceLocation("familiarsreimaginedapi",
                            hovered ? "textures/gui/hud_default_hovered.png" : "textures/gui/hud_default.png");
                };

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, 16, 16, 16, 16);
            }

            @Override
            public void m_7435_(SoundManager soundManager) {
                soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };
    }

    /**
     * Flips the per-player sound flag: the packet tells the server, and the local copy is set at
     * once so the icon and tooltip change before any reply. With no player, nothing happens.
     */
    private Button createSoundButton(int x, int y) {
        return new Button(
                x, y, 15, 15,
                TextComponent.f_131282_,
                button -> {
                    Player player = Minecraft.m_91087_().f_91074_;
                    if (player != null) {
                        boolean currentState = ServerFamiliarConfig.areSoundsEnabled(player.m_142081_());
                        boolean newState = !currentState;
                        ModNetworking.INSTANCE.sendToServer(new SoundTogglePacket(newState));
                        ServerFamiliarConfig.setSoundsEnabled(player.m_142081_(), newState);
                    }
                }
        ) {
            // Four textures: on and hovered, on, off and hovered, off.
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                Player player = Minecraft.m_91087_().f_91074_;
                boolean enabled = player != null &&
                        ServerFamiliarConfig.areSoundsEnabled(player.m_142081_());

                ResourceLocation texture;
                if (enabled && this.m_198029_()) {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/sound_button_hovered.png");
                } else if (enabled) {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/sound_on.png");
                } else if (this.m_198029_()) {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/sound_button_off_hovered.png");
                } else {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/sound_off.png");
                }

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack,
                        this.f_93620_, this.f_93621_,
                        0, 0,
                        16, 16,
                        16, 16
                );
            }

            @Override
            public void m_7435_(SoundManager soundManager) {
                soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };
    }

    /**
     * Flips useGeckoLibRender through the settings, then passes the opposite of the new value to
     * updateFamiliarRenderMode, so true there goes with the "Follow" style.
     */
    private Button createRenderToggleButton(int x, int y) {
        return new Button(
                x, y, 15, 15,
                TextComponent.f_131282_,
                button -> {
                    ClientMenuSettings settings = ClientMenuSettings.getInstance();
                    settings.setUseGeckoLibRender(!settings.useGeckoLibRender);

                    renderMethods.updateFamiliarRenderMode(!settings.useGeckoLibRender);
                }
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                ResourceLocation texture = this.m_198029_() ?
                        new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png") :
                        new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, 16, 16, 16, 16);

                // Shows "A" in orange when useGeckoLibRender is true and "F" in green otherwise,
                // at x + 8, the middle of the 16-wide icon.
                String letter = ClientMenuSettings.getInstance().useGeckoLibRender ? "A" : "F";
                int textColor = ClientMenuSettings.getInstance().useGeckoLibRender ? 0xFFAA00 : 0x55FF55;

                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, letter,
                        this.f_93620_ + 8, this.f_93621_ + 4, textColor);
            }

            @Override
            public void m_7435_(SoundManager soundManager) {
                soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };
    }

    /**
     * Cycles DEFAULT to MEDIUM to SMALL and back, setting the shared static sizes; an unknown
     * preset string changes neither preset nor sizes, though padding and offsets are still reset.
     */
    private Button createGridPresetsButton(int x, int y) {
        return new Button(
                x, y, 16, 16,
                TextComponent.f_131282_,
                button -> {
                    ClientMenuSettings settings = ClientMenuSettings.getInstance();

                    switch (settings.currentGridPreset) {
                        case "DEFAULT":
                            settings.setCurrentGridPreset("MEDIUM");
                            FamiliarScrollPanel.FAMILIAR_SQUARES_PER_ROW = 4;
                            FamiliarScrollPanel.FAMILIAR_SQUARE_SIZE = 26;
                            break;
                        case "MEDIUM":
                            settings.setCurrentGridPreset("SMALL");
                            FamiliarScrollPanel.FAMILIAR_SQUARES_PER_ROW = 5;
                            FamiliarScrollPanel.FAMILIAR_SQUARE_SIZE = 20;
                            break;
                        case "SMALL":
                            settings.setCurrentGridPreset("DEFAULT");
                            FamiliarScrollPanel.FAMILIAR_SQUARES_PER_ROW = 3;
                            FamiliarScrollPanel.FAMILIAR_SQUARE_SIZE = 36;
                            break;
                    }

                    // Padding and grid offsets are reset to their field defaults whatever the
                    // preset.
                    FamiliarScrollPanel.FAMILIAR_SQUARE_PADDING = 4;
                    FamiliarScrollPanel.GRID_CENTER_OFFSET_X = 8;
                    FamiliarScrollPanel.GRID_CENTER_OFFSET_Y = 0;

                    // The saved offset is zeroed because it was measured in the old row height;
                    // for example 10 familiars at 3 per row need 4 rows of 40 = 160, but at 5 per
                    // row of 24 only 2 rows = 48.
                    ClientMenuSettings.getInstance().setLastScrollOffset(0);

                    // The panel is rebuilt after the static sizes change, since createButtons
                    // reads them only at construction; updateLayout then re-adds it with the other
                    // controls.
                    updateScrollPanel();

                    updateLayout();

                    button.m_7435_(Minecraft.m_91087_().m_91106_());
                }
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                ResourceLocation texture = this.m_198029_() ?
                        new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png") :
                        new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                // The label matches squares per row: "4×" for MEDIUM, "5×" for SMALL and "3×"
                // otherwise, each with its own colour.
                String displayText;
                switch (ClientMenuSettings.getInstance().currentGridPreset) {
                    case "MEDIUM":
                        displayText = "4×";
                        break;
                    case "SMALL":
                        displayText = "5×";
                        break;
                    default: // DEFAULT
                        displayText = "3×";
                        break;
                }

                int textColor;
                switch (ClientMenuSettings.getInstance().currentGridPreset) {
                    case "MEDIUM":
                        textColor = 0x55FFFF;
                        break;
                    case "SMALL":
                        textColor = 0xFF55FF;
                        break;
                    default:
                        textColor = 0xFFAA00;
                        break;
                }

                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, displayText,
                        this.f_93620_ + this.f_93618_ / 2, this.f_93621_ + (this.f_93619_ - 8) / 2, textColor);
            }

            @Override
            public void m_7435_(SoundManager soundManager) {
                soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };
    }

    /**
     * A press selects the familiar stored in this slot, but only when the current filtered list
     * contains it; otherwise the click changes nothing. After selecting it refreshes quests, the
     * confirm state and XP buttons, then rebuilds the layout.
     */
    private Button createQuickSwapSlotButton(int slotIndex, int x, int y) {
        return new Button(
                x, y, 16, 16,
                TextComponent.f_131282_,
                button -> {
                    UUID playerId = player.m_142081_();
                    ResourceLocation familiarInSlot = QuickSwapManager.getInstance().getQuickSwapFamiliar(playerId, slotIndex);

                    if (familiarInSlot != null && familiarList.contains(familiarInSlot)) {
                        selectedFamiliar = familiarInSlot;
                        lastSelectedFamiliar = familiarInSlot;
                        saveSelectedFamiliar(familiarInSlot);

                        renderMethods.refreshAllQuestsForFamiliar(selectedFamiliar);

                        updateConfirmButtonState();

                        refreshXpButtons();

                        updateLayout();
                    }
                }
        ) {
            // Filled slots draw an icon, rarity border and hover overlay; empty slots draw the
            // greyed button texture.
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                UUID playerId = player.m_142081_();
                ResourceLocation familiarInSlot = QuickSwapManager.getInstance().getQuickSwapFamiliar(playerId, slotIndex);

                if (familiarInSlot != null) {
                    // Familiars with ForgedFamiliarMetadata get the shared forged icon plus a live
                    // model; others use textures/familiars/icons/<path>_icon.png in their own
                    // namespace, or the default icon when the m_7165_ check on that location
                    // fails. For example, the id example:fox uses
                    // textures/familiars/icons/fox_icon.png in namespace example.
                    ForgedFamiliarMetadata forgedMetadata = ForgedFamiliarRegistry.getMetadata(familiarInSlot);

                    if (forgedMetadata != null) {
                        RenderSystem.m_157427_(GameRenderer::m_172817_);
                        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);

                        ResourceLocation forgedIcon = new ResourceLocation("familiarsreimaginedapi", "textures/familiars/icons/forged_familiar_icon.png");
                        RenderSystem.m_157456_(0, forgedIcon);
                        RenderSystem.m_69478_();
                        m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                        RenderSystem.m_69461_();

                        renderQuickSwapForgedEntity(poseStack, forgedMetadata);
                    } else {
                        ResourceLocation familiarIconTexture = new ResourceLocation(familiarInSlot.m_135827_(), "textures/familiars/icons/" + familiarInSlot.m_135815_() + "_icon.png");
                        ResourceLocation DEFAULT_ICON = new ResourceLocation("familiarsreimaginedapi", "textures/familiars/icons/default_icon.png");

                        if (!Minecraft.m_91087_().m_91098_().m_7165_(familiarIconTexture)) {
                            familiarIconTexture = DEFAULT_ICON;
                        }

                        RenderSystem.m_157427_(GameRenderer::m_172817_);
                        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
                        RenderSystem.m_157456_(0, familiarIconTexture);
                        RenderSystem.m_69478_();
                        m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                        RenderSystem.m_69461_();
                    }

                    // The border texture is named after the rarity in lower case, so COMMON gives
                    // textures/familiars/borders/common_border.png, and it is drawn only if the
                    // m_7165_ check finds it.
                    FamiliarRegistryAPI.FamiliarData familiarData = getFamiliarDataFromCache(familiarInSlot);
                    if (familiarData != null) {
                        FamiliarRarity rarity = familiarData.getRarity() != null ? familiarData.getRarity() : FamiliarRarity.COMMON;
                        ResourceLocation borderOverlay = new ResourceLocation("familiarsreimaginedapi", "textures/familiars/borders/" + rarity.name().toLowerCase() + "_border.png");
                        if (Minecraft.m_91087_().m_91098_().m_7165_(borderOverlay)) {
                            RenderSystem.m_157456_(0, borderOverlay);
                            m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                        }
                    }

                    RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);

                    // 0x80FFFFFF is white at alpha 0x80, about half opacity, laid over the icon
                    // while hovered.
                    if (this.m_198029_()) {
                        m_93172_(poseStack, this.f_93620_, this.f_93621_, this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_, 0x80FFFFFF);
                    }
                } else {
                    ResourceLocation greyedOutTexture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_off.png");
                    RenderSystem.m_157427_(GameRenderer::m_172817_);
                    RenderSystem.m_157456_(0, greyedOutTexture);
                    m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
                }
            }

            // Creates a fresh entity of the forged type each frame, draws it clipped to the slot
            // and discards it; non-living results are discarded at once, and a missing type or
            // level draws nothing.
            private void renderQuickSwapForgedEntity(PoseStack poseStack, ForgedFamiliarMetadata metadata) {
                EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(metadata.getEntityTypeId());
                if (entityType == null || Minecraft.m_91087_().f_91073_ == null) return;

                Entity entity = entityType.m_20615_(Minecraft.m_91087_().f_91073_);
                if (!(entity instanceof LivingEntity livingEntity)) {
                    if (entity != null) entity.m_146870_();
                    return;
                }

                int centerX = this.f_93620_ + this.f_93618_ / 2;
                int centerY = this.f_93621_ + this.f_93619_ / 2 + 2;

                // Forged scales are given for a 36-unit square, so they are multiplied by width /
                // 36; for this 16-wide slot that is 0.444, turning a button scale of 30 into (int)
                // 13.3 = 13.
                float quickSwapSizeMultiplier = (float) this.f_93618_ / 36.0f;
                int scaledButtonScale = (int)(metadata.getButtonScale() * quickSwapSizeMultiplier);
                int scaledButtonYOffset = (int)(metadata.getButtonYOffset() * quickSwapSizeMultiplier);

                double guiScale = Minecraft.m_91087_().m_91268_().m_85449_();
                // The clip is the slot minus one unit on every side, converted to pixels and
                // counted from the bottom of the window.
                int scissorX = (int)((this.f_93620_ + 1) * guiScale);
                int scissorY = (int)((Minecraft.m_91087_().m_91268_().m_85446_() - (this.f_93621_ + this.f_93619_ - 1)) * guiScale);
                int scissorWidth = (int)((this.f_93618_ - 2) * guiScale);
                int scissorHeight = (int)((this.f_93619_ - 2) * guiScale);

                RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);

                // Half the entity height times the scale is added to y; a 0.6-high entity at scale
                // 13 gives (int) 3.9 = 3.
                float entityHeight = livingEntity.m_20206_();
                int autoCenterYOffset = (int)(entityHeight * scaledButtonScale * 0.5f);

                poseStack.m_85836_();

                // The angle fields are forced to fixed values so the model draws in the same pose
                // every frame; any exception while drawing is swallowed, so the rest of the frame
                // still renders.
                try {
                    livingEntity.m_146922_(180.0f);
                    livingEntity.m_146926_(0.0f);
                    livingEntity.f_19859_ = 180.0f;
                    livingEntity.f_19860_ = 0.0f;
                    livingEntity.f_20883_ = 180.0f;
                    livingEntity.f_20884_ = 180.0f;
                    livingEntity.f_20885_ = 180.0f;
                    livingEntity.f_20886_ = 180.0f;

                    InventoryScreen.m_98850_(centerX, centerY + autoCenterYOffset + scaledButtonYOffset,
                            scaledButtonScale, 45, -10f, livingEntity);
                } catch (Exception e) {
                }

                // The pose stack and clip are restored and the temporary entity discarded even
                // when drawing threw.
                poseStack.m_85849_();

                RenderSystem.m_69471_();
                livingEntity.m_146870_();
            }

            // Handles both mouse buttons while f_93623_ and f_93624_ hold and the pointer is over
            // the slot. Right click with Screen.m_96638_() true clears all three slots, even empty
            // ones; plain right click clears this slot if filled; left click on a filled slot
            // plays the sound and runs the press action. Left click on an empty slot returns
            // false.
            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (this.f_93623_ && this.f_93624_ && m_7972_(button)) {
                    boolean isMouseOver = this.m_5953_(mouseX, mouseY);

                    if (isMouseOver) {
                        UUID playerId = player.m_142081_();
                        ResourceLocation familiarInSlot = QuickSwapManager.getInstance().getQuickSwapFamiliar(playerId, slotIndex);

                        if (button == 1 && Screen.m_96638_()) {
                            for (int i = 0; i < 3; i++) {
                                ModNetworking.INSTANCE.sendToServer(new QuickSwapSetSlotPacket(null, i));
                            }
                            // The panel's icons are rebuilt right after the packets are sent,
                            // without waiting for a reply.
                            familiarScrollPanel.createButtons();
                            m_7435_(Minecraft.m_91087_().m_91106_());
                            return true;
                        }

                        if (familiarInSlot != null) {
                            if (button == 1 && !Screen.m_96638_()) {
                                ModNetworking.INSTANCE.sendToServer(new QuickSwapSetSlotPacket(null, slotIndex));
                                familiarScrollPanel.createButtons();
                                m_7435_(Minecraft.m_91087_().m_91106_());
                                return true;
                            }

                            if (button == 0) {
                                m_7435_(Minecraft.m_91087_().m_91106_());
                                this.m_5716_(mouseX, mouseY);
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

            // Accepting button 1 as well as 0 lets the right-click branches above be reached.
            protected boolean m_7972_(int button) {
                return button == 0 || button == 1;
            }

            @Override
            public void m_7435_(SoundManager soundManager) {
                soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };
    }

    /**
     * Opens FamiliarsServerSettingsMenu with this menu passed in; the icon gets a half-white
     * overlay and a "Settings" tooltip at z 200 when hovered.
     */
    private Button createSettingsButton(int x, int y) {
        return new Button(
                x, y, 16, 16,
                TextComponent.f_131282_,
                button -> openSettingsMenu()
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                ResourceLocation texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/settings_icon.png");
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                if (this.m_198029_()) {
                    m_93172_(poseStack,
                            this.f_93620_, this.f_93621_,
                            this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_,
                            0x80FFFFFF);

                    poseStack.m_85836_();
                    poseStack.m_85837_(0, 0, 200);

                    Minecraft.m_91087_().f_91080_.m_96602_(poseStack,
                            new TextComponent("Settings"),
                            mouseX, mouseY);
                    poseStack.m_85849_();
                }
            }

            @Override
            public void m_7435_(SoundManager soundManager) {
                soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            }
        };
    }

    private void openSettingsMenu() {
        Minecraft.m_91087_().m_91152_(new FamiliarsServerSettingsMenu(this));
    }

    /**
     * Builds one XP unlock button; buttonType 0 is the familiar and 1 to 3 are ability slots.
     * isLocked is fixed when the button is made while the cost is read from the current selection
     * each frame, so buttons must be rebuilt after an unlock, which refreshXpButtons does. The
     * button acts, sounds and shows its cost only when the cost is above 0 and isLocked is true.
     */
    private Button createXpButton(int x, int y, int buttonType, boolean isLocked, Runnable onPress) {
        int xpOffsetX = 1;
        int xpOffsetY = -2;
        float xpTextScale = 0.75f;

        return new Button(
                x, y, 17, 17,
                TextComponent.f_131282_,
                btn -> {
                    // The press does nothing unless the current cost is above 0 and the button was
                    // made locked.
                    int xpCost = getXpCostForButtonType(buttonType);
                    if (xpCost > 0 && isLocked) {
                        onPress.run();
                    }
                }
        ) {
            // The click sound plays under the same condition, so inactive XP buttons stay silent.
            @Override
            public void m_7435_(SoundManager soundManager) {
                int xpCost = FamiliarsMenu.this.getXpCostForButtonType(buttonType);
                if (xpCost > 0 && isLocked) {
                    soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                }
            }

            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                int currentXpCost = FamiliarsMenu.this.getXpCostForButtonType(buttonType);
                boolean currentIsActive = currentXpCost > 0 && isLocked;

                ResourceLocation texture;
                if (currentIsActive && this.m_198029_()) {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png");
                } else if (currentIsActive) {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
                } else {
                    texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_off.png");
                }

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                // The cost is drawn at 0.75 scale from one unit right of and two units above the
                // button centre: for this 17-wide button at x, text starts at x + 8 + 1. It is
                // green when the player's f_36078_ reaches the cost and red otherwise.
                if (currentIsActive && isLocked) {
                    int textX = this.f_93620_ + this.f_93618_ / 2 + xpOffsetX;
                    int textY = this.f_93621_ + this.f_93619_ / 2 + xpOffsetY;
                    int xpColor = Minecraft.m_91087_().f_91074_.f_36078_ >= currentXpCost ? 0xA0D86D : 0xFF0000;

                    poseStack.m_85836_();
                    poseStack.m_85837_(textX, textY, 0);
                    poseStack.m_85841_(xpTextScale, xpTextScale, xpTextScale);

                    m_93208_(poseStack, Minecraft.m_91087_().f_91062_, String.valueOf(currentXpCost), 0, 0, xpColor);
                    poseStack.m_85849_();
                }

                if (this.m_198029_() && currentIsActive && isLocked) {
                    poseStack.m_85836_();
                    poseStack.m_85837_(0, 0, 300);

                    // The tooltip reads "Costs N levels" with the number in green, raised to z
                    // 300.
                    Component tooltipText = new TextComponent("Costs ")
                            .m_7220_(new TextComponent(String.valueOf(currentXpCost))
                                    .m_130938_(style -> style.m_178520_(0x55FF55)))
                            .m_7220_(new TextComponent(" levels"));
                    FamiliarsMenu.this.m_96602_(poseStack, tooltipText, mouseX, mouseY);
                    poseStack.m_85849_();
                }
            }
        };
    }

    /**
     * Passes the four XP buttons to m_169411_ and builds new ones for the current selection; when
     * updateXpButtons returns early, the old ones are not re-added.
     */
    public void refreshXpButtons() {
        m_169411_(familiarXpButton);
        m_169411_(slot1XpButton);
        m_169411_(slot2XpButton);
        m_169411_(slot3XpButton);

        updateXpButtons(player);
    }

    /**
     * Type 0 asks for the familiar's unlock cost; types 1 to 3 ask for slot index 0 to 2.
     */
    private int getXpCostForButtonType(int buttonType) {
        if (buttonType == 0) {
            return determineXpCostForFamiliar(player);
        } else {
            return determineXpCostForSlot(player, buttonType - 1);
        }
    }

    /**
     * Reads the requirement stored under serverTemplateUUID rather than the player's id; no
     * selection, a selection outside the list or a missing requirement all give 0, which leaves
     * the button inactive.
     */
    private int determineXpCostForFamiliar(Player player) {
        if (selectedFamiliar != null && familiarList.contains(selectedFamiliar)) {
            UUID serverTemplateUUID = new UUID(0L, 0L);
            FamiliarUnlockManager.UnlockRequirement requirement =
                    FamiliarUnlockManager.getInstance().getUnlockRequirement(serverTemplateUUID, selectedFamiliar);
            return requirement != null ? requirement.getRequiredXpLevel() : 0;
        }
        return 0;
    }

    /**
     * Slot requirements are keyed by the familiar id with "_slot" and the 1-based slot number
     * appended: slot index 0 of example:fox looks up example:fox_slot1.
     */
    private int determineXpCostForSlot(Player player, int slotIndex) {
        if (selectedFamiliar != null && familiarList.contains(selectedFamiliar)) {
            ResourceLocation slotKey = new ResourceLocation(
                    selectedFamiliar.m_135827_(),
                    selectedFamiliar.m_135815_() + "_slot" + (slotIndex + 1)
            );

            UUID serverTemplateUUID = new UUID(0L, 0L);
            AbilitySlotUnlockManager.UnlockRequirement requirement =
                    AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(serverTemplateUUID, slotKey);
            return requirement != null ? requirement.xpLevel : 0;
        }
        return 0;
    }

    /**
     * Runs only when the cost is above 0 and the player's f_36078_ covers it: the cost is
     * subtracted locally through m_6749_ and the unlock packet is sent. The UI refresh is passed
     * to m_6937_ as a task rather than run inline. A selection outside the list sends an "Invalid"
     * message; too few levels do nothing.
     */
    private void unlockFamiliar(Player player) {
        if (selectedFamiliar != null && familiarList.contains(selectedFamiliar)) {
            int xpCost = determineXpCostForFamiliar(player);
            if (xpCost > 0 && player.f_36078_ >= xpCost) {
                player.m_6749_(-xpCost);
                ModNetworking.INSTANCE.sendToServer(new FamiliarUnlockSyncPacket(player.m_142081_(), selectedFamiliar));

                Minecraft.m_91087_().m_6937_(() -> {
                    refreshXpButtons();
                    updateConfirmButtonState();
                    familiarScrollPanel.createButtons();
                    updateLayout();
                });
            }
        } else {
            player.m_6352_(new TranslatableComponent("Invalid"), player.m_142081_());
        }
    }

    /**
     * Same check as unlockFamiliar, but the XP buttons are rebuilt before the packet goes out and
     * the rest of the refresh runs inline. If the slot's requirement, looked up under the player's
     * id, names a quest, that quest's progress for this familiar is cleared. Too few levels or a
     * zero cost send a not-enough-xp message.
     */
    private void unlockSlot(Player player, int slotIndex) {
        if (selectedFamiliar != null && familiarList.contains(selectedFamiliar)) {
            int xpCost = determineXpCostForSlot(player, slotIndex);
            if (xpCost > 0 && player.f_36078_ >= xpCost) {
                player.m_6749_(-xpCost);
                refreshXpButtons();

                ModNetworking.INSTANCE.sendToServer(new UnlockAbilitySlotPacket(player.m_142081_(), selectedFamiliar, slotIndex));

                UUID playerId = player.m_142081_();
                AbilitySlotUnlockManager.UnlockRequirement unlockRequirement = AbilitySlotUnlockManager.getInstance()
                        .getAbilityUnlockRequirement(playerId,
                                new ResourceLocation(selectedFamiliar.m_135827_(),
                                        selectedFamiliar.m_135815_() + "_slot" + (slotIndex + 1)));

                if (unlockRequirement != null && unlockRequirement.questId != null) {
                    QuestProgressTracker.clearProgressForQuest(playerId, selectedFamiliar, unlockRequirement.questId);
                }

                familiarScrollPanel.createButtons();
                updateConfirmButtonState();
                updateLayout();
            } else {
                player.m_6352_(new TextComponent("screen.familiarsmod.xp_button.not_enough_xp"), player.m_142081_());
            }
        } else {
            player.m_6352_(new TextComponent("Invalid"), player.m_142081_());
        }
    }

    /**
     * Does nothing when the list is empty or lacks the selection, leaving existing buttons
     * untouched. Otherwise builds four buttons 250 units right of centre at y offsets −118, −67,
     * −14 and +39 from centerY, the slots 53 apart. A slot button is locked only when the familiar
     * is unlocked and that slot is not, so slots of a locked familiar stay inactive.
     */
    private void updateXpButtons(Player player) {
        if (familiarList.isEmpty() || selectedFamiliar == null || !familiarList.contains(selectedFamiliar)) {
            return;
        }

        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2 + 4;

        boolean isFamiliarUnlocked = FamiliarUnlockManager.getInstance()
                .isFamiliarUnlocked(player.m_142081_(), selectedFamiliar);
        familiarXpButton = createXpButton(centerX + 250, centerY - 118, 0, !isFamiliarUnlocked,
                () -> unlockFamiliar(player));

        boolean isSlot1Unlocked = AbilitySlotUnlockManager.getInstance()
                .isAbilitySlotUnlocked(player.m_142081_(), selectedFamiliar, 0);
        slot1XpButton = createXpButton(centerX + 250, (centerY - 67), 1, (isFamiliarUnlocked) && !isSlot1Unlocked,
                () -> unlockSlot(player, 0));

        boolean isSlot2Unlocked = AbilitySlotUnlockManager.getInstance()
                .isAbilitySlotUnlocked(player.m_142081_(), selectedFamiliar, 1);
        slot2XpButton = createXpButton(centerX + 250, (centerY - 67 + 53), 2, (isFamiliarUnlocked) && !isSlot2Unlocked,
                () -> unlockSlot(player, 1));

        boolean isSlot3Unlocked = AbilitySlotUnlockManager.getInstance()
                .isAbilitySlotUnlocked(player.m_142081_(), selectedFamiliar, 2);
        slot3XpButton = createXpButton(centerX + 250, (centerY - 67 + 106), 3, (isFamiliarUnlocked) && !isSlot3Unlocked,
                () -> unlockSlot(player, 2));

        this.m_142416_(familiarXpButton);
        this.m_142416_(slot1XpButton);
        this.m_142416_(slot2XpButton);
        this.m_142416_(slot3XpButton);
    }

    /**
     * Scrollable grid of familiar icons whose children keep unscrolled positions; scrollOffset is
     * subtracted from each child's y only while it is drawn or clicked, then put back. It reads
     * the list it was built with, so a new list needs a new panel.
     */
    public class FamiliarScrollPanel extends AbstractWidget {
        private final List<ResourceLocation> familiarList;
        private final List<TexturedFamiliarButton> buttons;
        /**
         * Ranges from 0 to maxScroll, the content height beyond the panel's height; saved to
         * ClientMenuSettings whenever the wheel or a drag changes it.
         */
        private int scrollOffset = 0;
        private static final ResourceLocation SCROLLBAR_TRACK = new ResourceLocation("familiarsreimaginedapi", "textures/gui/scrollbar_track.png");
        private static final ResourceLocation SCROLLBAR_THUMB = new ResourceLocation("familiarsreimaginedapi", "textures/gui/scrollbar_thumb.png");
        /**
         * Drag state: the mouse y and offset at the moment the thumb was grabbed, so drag distance
         * maps onto the offset from that start.
         */
        private boolean isDraggingScrollbar = false;
        private int dragStartY;
        private int dragStartOffset;

        /**
         * Static and shared by every panel instance; setup and the grid button write them, and
         * createButtons, the scroll maths and forged model sizing read them.
         */
        public static int FAMILIAR_SQUARE_SIZE = 36;
        public static int FAMILIAR_SQUARE_PADDING = 4;
        public static int FAMILIAR_SQUARES_PER_ROW = 3;
        public static int GRID_CENTER_OFFSET_X = 8;
        public static int GRID_CENTER_OFFSET_Y = 0;

        /**
         * Position comes from m_85445_ and m_85446_ of the window, centred and shifted by the
         * offsets; the buttons are created at once from the list passed in.
         */
        public FamiliarScrollPanel(int width, int height, int offsetX, int offsetY, List<ResourceLocation> familiarList) {
            super(
                    (Minecraft.m_91087_().m_91268_().m_85445_() - width) / 2 + offsetX,
                    (Minecraft.m_91087_().m_91268_().m_85446_() - height) / 2 + offsetY,
                    width, height,
                    TextComponent.f_131282_
            );
            this.familiarList = familiarList;
            this.buttons = new ArrayList<>();
            createButtons();
        }

        public static int BUTTON_OFFSET_X = 0;

        /**
         * Lays icons out row by row: for index i, row = i / perRow and col = i % perRow, and x =
         * panel x + col × (size + padding) + GRID_CENTER_OFFSET_X. With 3 per row, size 36 and
         * padding 4, i = 4 lands at row 1, col 1: x + 48, y + 40. Unlocked familiars also get a
         * quick-swap button over the same square.
         */
        public void createButtons() {
            buttons.clear();

            int buttonSize = FAMILIAR_SQUARE_SIZE;
            int padding = FAMILIAR_SQUARE_PADDING;
            int buttonsPerRow = FAMILIAR_SQUARES_PER_ROW;

            ResourceLocation DEFAULT_ICON = new ResourceLocation("familiarsreimaginedapi", "textures/familiars/icons/default_icon.png");

            for (int i = 0; i < familiarList.size(); i++) {
                int row = i / buttonsPerRow;
                int col = i % buttonsPerRow;
                int buttonX = this.f_93620_ + col * (buttonSize + padding) + GRID_CENTER_OFFSET_X;
                int buttonY = this.f_93621_ + row * (buttonSize + padding) + GRID_CENTER_OFFSET_Y;

                int index = i;

                ResourceLocation familiarId = familiarList.get(index);

                // The manager's unlock state wins; the registry's per-player copy is corrected to
                // match before the icon is chosen.
                boolean actualUnlockState = FamiliarUnlockManager.getInstance()
                        .isFamiliarUnlocked(FamiliarsMenu.this.player.m_142081_(), familiarId);

                FamiliarRegistryAPI.FamiliarData playerData = FamiliarRegistryAPI.getFamiliarData(FamiliarsMenu.this.player.m_142081_(), familiarId);
                if (playerData != null && playerData.isUnlocked() != actualUnlockState) {
                    playerData.setUnlocked(actualUnlockState);
                }

                boolean isUnlocked = actualUnlockState;

                // Locked familiars show the shared locked icon; unlocked ones use their own icon,
                // falling back to the default icon when the m_7165_ check fails.
                ResourceLocation familiarTexture = isUnlocked
                        ? new ResourceLocation(familiarId.m_135827_(), "textures/familiars/icons/" + familiarId.m_135815_() + "_icon.png")
                        : new ResourceLocation("familiarsreimaginedapi", "textures/familiars/icons/locked_icon.png");

                if (isUnlocked && !Minecraft.m_91087_().m_91098_().m_7165_(familiarTexture)) {
                    familiarTexture = DEFAULT_ICON;
                }

                // The click action sets selectedFamiliar again; TexturedFamiliarButton's own click
                // handling already sets it before running this.
                TexturedFamiliarButton familiarButton = new TexturedFamiliarButton(buttonX, buttonY, buttonSize, buttonSize, familiarId,
                        familiarTexture,
                        () -> selectedFamiliar = familiarId
                ) {
                    @Override
                    public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                        super.m_6303_(poseStack, mouseX, mouseY, partialTicks);
                    }
                };

                buttons.add(familiarButton);

                if (isUnlocked) {
                    // Placed at x + size and shifted back by −size in its constructor, so it
                    // overlaps the icon exactly. It is added after the icon button; the icon takes
                    // only left clicks and this takes only right clicks, so a right click falls
                    // past the icon to it.
                    QuickSwapButton quickSwapBtn = new QuickSwapButton(buttonX + buttonSize, buttonY, familiarId, button -> {
                        UUID playerId = Minecraft.m_91087_().f_91074_.m_142081_();
                        QuickSwapManager manager = QuickSwapManager.getInstance();

                        // Not yet in a slot: the familiar goes into the first empty slot of 0 to
                        // 2, and nothing is sent if all three are full. Already in a slot: that
                        // slot is cleared, and a lookup result of −1 sends nothing.
                        if (!manager.isFamiliarInQuickSwap(playerId, familiarId)) {
                            for (int slot = 0; slot < 3; slot++) {
                                if (manager.isQuickSwapSlotEmpty(playerId, slot)) {
                                    ModNetworking.INSTANCE.sendToServer(new QuickSwapSetSlotPacket(familiarId, slot));
                                    return;
                                }
                            }
                        } else {
                            int slot = manager.getQuickSwapSlotForFamiliar(playerId, familiarId);
                            if (slot != -1) {
                                ModNetworking.INSTANCE.sendToServer(new QuickSwapSetSlotPacket(null, slot));
                            }
                        }
                    });
                    buttons.add(quickSwapBtn);
                }
            }

        }

        public class QuickSwapButton extends TexturedFamiliarButton {
            /**
             * Returns −FAMILIAR_SQUARE_SIZE for every row count, which cancels the + buttonSize
             * added by createButtons.
             */
            private static int calculateButtonOffsetX() {
                int baseOffset = -FAMILIAR_SQUARE_SIZE;
                switch (FAMILIAR_SQUARES_PER_ROW) {
                    case 4: return baseOffset;
                    case 5: return baseOffset;
                    case 3:
                    default: return baseOffset;
                }
            }

            /**
             * Icon size is the square size minus 4, never below 16: 36 gives 32, 26 gives 22, 20
             * gives 16.
             */
            private static int calculateTextureWidth() {
                return Math.max(16, FAMILIAR_SQUARE_SIZE - 4);
            }

            private static int calculateTextureHeight() {
                return Math.max(16, FAMILIAR_SQUARE_SIZE - 4);
            }
            private static final ResourceLocation TEXTURE = new ResourceLocation("familiarsreimaginedapi", "textures/gui/quickswap_button.png");
            private static final ResourceLocation TEXTURE_ACTIVE = new ResourceLocation("familiarsreimaginedapi", "textures/gui/quickswap_button_active.png");

            /**
             * Kept apart from the parent's onClick, which is an empty action here, and called with
             * null on right click.
             */
            private final Button.OnPress pressAction;

            public QuickSwapButton(int x, int y, ResourceLocation familiarId, Button.OnPress onPress) {
                super(x + calculateButtonOffsetX(), y, FAMILIAR_SQUARE_SIZE, FAMILIAR_SQUARE_SIZE, familiarId, TEXTURE, () -> {});
                this.pressAction = onPress;
            }

            /**
             * Draws the active texture when the familiar is in any slot, centred in the square; a
             * 36 square with a 32 icon leaves 2 units on each side.
             */
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                boolean isInQuickSwap = QuickSwapManager.getInstance()
                        .isFamiliarInQuickSwap(Minecraft.m_91087_().f_91074_.m_142081_(), familiarId);

                ResourceLocation texture = isInQuickSwap ? TEXTURE_ACTIVE : TEXTURE;

                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, texture);
                RenderSystem.m_69478_();

                int textureWidth = calculateTextureWidth();
                int textureHeight = calculateTextureHeight();
                int textureX = this.f_93620_ + (this.f_93618_ - textureWidth) / 2;
                int textureY = this.f_93621_ + (this.f_93619_ - textureHeight) / 2;

                m_93133_(poseStack, textureX, textureY, 0, 0, textureWidth, textureHeight, textureWidth, textureHeight);

                RenderSystem.m_69461_();
                RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
            }

            /**
             * Bounds are tested against the position fields rather than hover, so the panel's
             * temporary y shift is honoured; only button 1 acts, and every other click returns
             * false.
             */
            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                if (mouseX >= this.f_93620_ && mouseX < this.f_93620_ + this.f_93618_ &&
                        mouseY >= this.f_93621_ && mouseY < this.f_93621_ + this.f_93619_) {

                    if (button == 1) {
                        this.pressAction.m_93750_(null);
                        return true;
                    }
                }
                return false;
            }

            /**
             * The tooltip text tells whether a right click will add the familiar to quick swap or
             * remove it.
             */
            @Override
            public void m_7428_(PoseStack poseStack, int mouseX, int mouseY) {
                if (this.m_198029_()) {
                    boolean isInQuickSwap = QuickSwapManager.getInstance()
                            .isFamiliarInQuickSwap(Minecraft.m_91087_().f_91074_.m_142081_(), familiarId);

                    Minecraft.m_91087_().f_91080_.m_96602_(poseStack,
                            new TextComponent(isInQuickSwap ? "Remove from Quick Swap" : "Add to Quick Swap"),
                            mouseX, mouseY);
                }
            }
        }

        /**
         * A left click on the thumb starts a drag. Content height is ceil(count / perRow) × (size
         * + padding); with 20 familiars at 3 per row that is 7 × 40 = 280, so maxScroll = 80.
         * Thumb height is max(200 × 200 / 280, 10) = 142, times 0.9 = 127, and at offset 40 its y
         * is panel y + 40 × 73 / 80 = y + 36, capped at y + 71.
         */
        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            if (button == 0) {
                int contentHeight = (int) Math.ceil((double)familiarList.size() / FAMILIAR_SQUARES_PER_ROW) *
                        (FAMILIAR_SQUARE_SIZE + FAMILIAR_SQUARE_PADDING);
                int maxScroll = Math.max(0, contentHeight - this.f_93619_);

                if (maxScroll > 0) {
                    int scrollbarHeight = Math.max((this.f_93619_ * this.f_93619_) / contentHeight, 10);
                    scrollbarHeight = (int)(scrollbarHeight * 0.9);
                    int maxScrollbarY = this.f_93621_ + this.f_93619_ - scrollbarHeight - 2;
                    int scrollbarY = this.f_93621_ + (scrollOffset * (this.f_93619_ - scrollbarHeight)) / maxScroll;
                    scrollbarY = Math.min(scrollbarY, maxScrollbarY);

                    // The thumb's hit area is the 4-unit strip from 6 to 2 units inside the right
                    // edge, where renderScrollbar draws it.
                    if (mouseX >= this.f_93620_ + this.f_93618_ - 6 && mouseX < this.f_93620_ + this.f_93618_ - 2 &&
                            mouseY >= scrollbarY && mouseY < scrollbarY + scrollbarHeight) {
                        isDraggingScrollbar = true;
                        dragStartY = (int) mouseY;
                        dragStartOffset = scrollOffset;
                        return true;
                    }
                }
            }

            // Clicks outside the panel return false, so icons scrolled out of view cannot be
            // clicked.
            if (!(mouseX >= this.f_93620_ && mouseX < this.f_93620_ + this.f_93618_ &&
                    mouseY >= this.f_93621_ && mouseY < this.f_93621_ + this.f_93619_)) {
                return false;
            }

            // Each child is shifted by scrollOffset for its own hit test and restored afterwards;
            // the first child that accepts the click ends the loop.
            for (TexturedFamiliarButton buttonWidget : buttons) {
                int originalY = buttonWidget.f_93621_;
                buttonWidget.f_93621_ = originalY - scrollOffset;
                boolean clicked = buttonWidget.m_6375_(mouseX, mouseY, button);
                buttonWidget.f_93621_ = originalY;
                if (clicked) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Maps drag distance to offset by the ratio of maxScroll to the thumb's travel: with
         * travel 200 − 127 = 73 and maxScroll 80, a 73-unit drag moves the full 80. The result is
         * clamped to 0..maxScroll and saved.
         */
        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (isDraggingScrollbar) {
                int contentHeight = (int) Math.ceil((double)familiarList.size() / FAMILIAR_SQUARES_PER_ROW) *
                        (FAMILIAR_SQUARE_SIZE + FAMILIAR_SQUARE_PADDING);
                int maxScroll = Math.max(0, contentHeight - this.f_93619_);

                if (maxScroll > 0) {
                    int scrollbarHeight = Math.max((this.f_93619_ * this.f_93619_) / contentHeight, 10);
                    scrollbarHeight = (int)(scrollbarHeight * 0.9);
                    float dragDistance = (float)(mouseY - dragStartY);
                    float scrollRange = this.f_93619_ - scrollbarHeight;
                    float scrollMove = (dragDistance / scrollRange) * maxScroll;

                    scrollOffset = (int) Math.max(0, Math.min(maxScroll, dragStartOffset + scrollMove));

                    ClientMenuSettings.getInstance().setLastScrollOffset(scrollOffset);
                    return true;
                }
            }
            return false;
        }

        /**
         * Ends a drag and reports the release as handled; other releases return false.
         */
        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            if (isDraggingScrollbar) {
                isDraggingScrollbar = false;
                return true;
            }
            return false;
        }

        /**
         * Clips to the panel in window pixels, counting y from the bottom, then draws only
         * children that overlap the panel after the scroll shift, restoring each y afterwards; the
         * scrollbar is drawn inside the same clip.
         */
        @Override
        public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
            double scale = Minecraft.m_91087_().m_91268_().m_85449_();
            int scissorX = (int)(this.f_93620_ * scale);
            int scissorY = (int)((Minecraft.m_91087_().m_91268_().m_85446_() - (this.f_93621_ + this.f_93619_)) * scale);
            int scissorWidth = (int)(this.f_93618_ * scale);
            int scissorHeight = (int)(this.f_93619_ * scale);

            RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);

            if (familiarList.isEmpty()) {
                RenderSystem.m_69471_();

                poseStack.m_85836_();
                poseStack.m_85837_(0, 0, 300);
            } else {
                for (TexturedFamiliarButton button : buttons) {
                    int adjustedY = button.f_93621_ - scrollOffset;
                    // A child is drawn if any part lies between the panel's top and bottom; a
                    // 36-high icon whose shifted top is 20 above the panel still shows its lower
                    // 16.
                    if (adjustedY + button.m_93694_() > this.f_93621_ && adjustedY < this.f_93621_ + this.f_93619_) {
                        int originalY = button.f_93621_;
                        button.f_93621_ = adjustedY;
                        button.m_6305_(poseStack, mouseX, mouseY, partialTicks);
                        button.f_93621_ = originalY;
                    }
                }

                renderScrollbar(poseStack);
            }

            RenderSystem.m_69471_();
        }

        /**
         * Has no mouse arguments, so it converts the raw pointer position to GUI units by the
         * ratio of scaled to real window size; a raw x of 800 in an 854-wide window scaled to 427
         * gives 400.
         */
        private void renderScrollbar(PoseStack poseStack) {
            int contentHeight = (int) Math.ceil((double)familiarList.size() / FAMILIAR_SQUARES_PER_ROW) *
                    (FAMILIAR_SQUARE_SIZE + FAMILIAR_SQUARE_PADDING);
            int maxScroll = Math.max(0, contentHeight - this.f_93619_);

            if (maxScroll > 0) {
                int scrollbarHeight = Math.max((this.f_93619_ * this.f_93619_) / contentHeight, 10);
                scrollbarHeight = (int)(scrollbarHeight * 0.9);
                int maxScrollbarY = this.f_93621_ + this.f_93619_ - scrollbarHeight - 2;
                int scrollbarY = this.f_93621_ + (scrollOffset * (this.f_93619_ - scrollbarHeight)) / maxScroll;
                scrollbarY = Math.min(scrollbarY, maxScrollbarY);

                double mouseX = Minecraft.m_91087_().f_91067_.m_91589_() * Minecraft.m_91087_().m_91268_().m_85445_() / Minecraft.m_91087_().m_91268_().m_85441_();
                double mouseY = Minecraft.m_91087_().f_91067_.m_91594_() * Minecraft.m_91087_().m_91268_().m_85446_() / Minecraft.m_91087_().m_91268_().m_85442_();
                boolean isHoveringScrollbar = mouseX >= this.f_93620_ + this.f_93618_ - 6 && mouseX <= this.f_93620_ + this.f_93618_ - 2 &&
                        mouseY >= scrollbarY && mouseY <= scrollbarY + scrollbarHeight;

                // Track and thumb are 4 wide and stretched to their heights from a 4 by 1 source
                // texture.
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, SCROLLBAR_TRACK);
                RenderSystem.m_69478_();
                m_93133_(poseStack,
                        this.f_93620_ + this.f_93618_ - 6, this.f_93621_,
                        0, 0,
                        4, this.f_93619_,
                        4, 1);

                RenderSystem.m_157456_(0, SCROLLBAR_THUMB);
                m_93133_(poseStack,
                        this.f_93620_ + this.f_93618_ - 6, scrollbarY,
                        0, 0,
                        4, scrollbarHeight,
                        4, 1);

                if (isHoveringScrollbar) {
                    m_93172_(poseStack,
                            this.f_93620_ + this.f_93618_ - 6, scrollbarY,
                            this.f_93620_ + this.f_93618_ - 2, scrollbarY + scrollbarHeight,
                            0x80FFFFFF);
                }

                RenderSystem.m_69461_();
            }
        }

        /**
         * Each wheel unit moves 20 units, with positive deltas scrolling up: offset 50 with delta
         * 1 becomes 30, then it is clamped to 0..maxScroll and saved. Always returns true.
         */
        @Override
        public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
            int contentHeight = (int) Math.ceil((double)familiarList.size() / FAMILIAR_SQUARES_PER_ROW) *
                    (FAMILIAR_SQUARE_SIZE + FAMILIAR_SQUARE_PADDING);
            int maxScroll = Math.max(0, contentHeight - this.f_93619_);
            scrollOffset = Math.max(0, Math.min(
                    scrollOffset - (int) (scrollDelta * 20),
                    maxScroll
            ));

            ClientMenuSettings.getInstance().setLastScrollOffset(scrollOffset);

            return true;
        }

        /**
         * Clamps to the current content: an offset of 200 becomes 80 when maxScroll is 80, and any
         * offset becomes 0 when the grid fits in the panel.
         */
        public void setScrollOffset(int offset) {
            int contentHeight = (int) Math.ceil((double)familiarList.size() / FAMILIAR_SQUARES_PER_ROW) *
                    (FAMILIAR_SQUARE_SIZE + FAMILIAR_SQUARE_PADDING);
            int maxScroll = Math.max(0, contentHeight - this.f_93619_);
            scrollOffset = Math.max(0, Math.min(offset, maxScroll));
        }

        @Override
        public void m_142291_(NarrationElementOutput narrationElementOutput) {

        }
    }

    /**
     * Plain button that stretches one texture over its whole area and draws no text.
     */
    public class TexturedButton extends Button {
        private final ResourceLocation texture;

        public TexturedButton(int x, int y, int width, int height, ResourceLocation texture, Button.OnPress onPress) {
            super(x, y, width, height, TextComponent.f_131282_, onPress);
            this.texture = texture;
        }

        @Override
        public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157456_(0, texture);
            m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
        }
    }

    /**
     * One square of the grid: draws the icon or, for unlocked forged familiars, a live model, then
     * the rarity border and hover overlay. A left click selects its familiar and rebuilds the
     * list, panel and layout.
     */
    public class TexturedFamiliarButton extends AbstractWidget {
        final ResourceLocation familiarId;
        private final ResourceLocation texture;
        private final Runnable onClick;

        public TexturedFamiliarButton(int x, int y, int width, int height, ResourceLocation familiarId, ResourceLocation texture, Runnable onClick) {
            super(x, y, width, height, TextComponent.f_131282_);
            this.familiarId = familiarId;
            this.texture = texture;
            this.onClick = onClick;
        }

        @Override
        public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
            // Rarity comes from the global registry data, defaulting to COMMON when the registry
            // has no entry.
            FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);
            FamiliarRarity rarity = FamiliarRarity.COMMON;
            if (familiarData != null) {
                rarity = familiarData.getRarity();
            }

            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);

            boolean isUnlocked = FamiliarUnlockManager.getInstance().isFamiliarUnlocked(FamiliarsMenu.this.player.m_142081_(), familiarId);

            ForgedFamiliarMetadata forgedMetadata = ForgedFamiliarRegistry.getMetadata(familiarId);

            // Locked forged familiars fall back to the texture chosen in createButtons, which is
            // the locked icon.
            if (forgedMetadata != null && isUnlocked) {
                renderForgedFamiliarIcon(poseStack, forgedMetadata);
            } else {
                RenderSystem.m_157456_(0, texture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
            }


            ResourceLocation borderOverlay = new ResourceLocation("familiarsreimaginedapi", "textures/familiars/borders/" + rarity.name().toLowerCase() + "_border.png");
            if (Minecraft.m_91087_().m_91098_().m_7165_(borderOverlay)) {
                RenderSystem.m_157456_(0, borderOverlay);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
            }



            if (this.m_198029_()) {
                m_93172_(poseStack, this.f_93620_, this.f_93621_, this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_, 0x80FFFFFF);
            }

            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        }

        /**
         * Draws the shared forged background icon, then the familiar's model over it.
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
         * Creates a temporary entity, draws it clipped to the intersection of the button (inset by
         * 2) and the panel, then discards it. A button partly scrolled above the panel is cut at
         * the panel's top edge; a button wholly outside gets an empty clip and nothing is drawn.
         */
        private void renderForgedEntityOnButton(PoseStack poseStack, ForgedFamiliarMetadata metadata) {
            EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(metadata.getEntityTypeId());
            if (entityType == null || Minecraft.m_91087_().f_91073_ == null) return;

            Entity entity = entityType.m_20615_(Minecraft.m_91087_().f_91073_);
            if (!(entity instanceof LivingEntity livingEntity)) {
                if (entity != null) entity.m_146870_();
                return;
            }

            int centerX = this.f_93620_ + this.f_93618_ / 2;
            int baseYOffset = 5;

            // The size category adjusts scale and y for the current row count, so the same model
            // can fit 36, 26 and 20-unit squares; a multiplier of 0.75 turns a button scale of 30
            // into (int) 22.5 = 22.
            FamiliarSizeCategory sizeCategory = metadata.getSizeCategory();
            float categoryScaleMultiplier = sizeCategory.getScaleMultiplier(FamiliarScrollPanel.FAMILIAR_SQUARES_PER_ROW);
            int categoryYOffset = sizeCategory.getYOffsetAdjustment(FamiliarScrollPanel.FAMILIAR_SQUARES_PER_ROW);

            int centerY = this.f_93621_ + this.f_93619_ / 2 + baseYOffset + categoryYOffset;

            int scaledButtonScale = (int)(metadata.getButtonScale() * categoryScaleMultiplier);
            int scaledButtonYOffset = metadata.getButtonYOffset();

            int inset = 2;
            int buttonLeft = this.f_93620_ + inset;
            int buttonTop = this.f_93621_ + inset;
            int buttonRight = this.f_93620_ + this.f_93618_ - inset;
            int buttonBottom = this.f_93621_ + this.f_93619_ - inset;

            FamiliarScrollPanel panel = FamiliarsMenu.this.familiarScrollPanel;
            int panelLeft = panel != null ? panel.f_93620_ : buttonLeft;
            int panelTop = panel != null ? panel.f_93621_ : buttonTop;
            int panelRight = panel != null ? panel.f_93620_ + panel.m_5711_() : buttonRight;
            int panelBottom = panel != null ? panel.f_93621_ + panel.m_93694_() : buttonBottom;

            int finalLeft = Math.max(buttonLeft, panelLeft);
            int finalTop = Math.max(buttonTop, panelTop);
            int finalRight = Math.min(buttonRight, panelRight);
            int finalBottom = Math.min(buttonBottom, panelBottom);

            double guiScale = Minecraft.m_91087_().m_91268_().m_85449_();
            int scissorX = (int)(finalLeft * guiScale);
            int scissorY = (int)((Minecraft.m_91087_().m_91268_().m_85446_() - finalBottom) * guiScale);
            int scissorWidth = (int)((finalRight - finalLeft) * guiScale);
            int scissorHeight = (int)((finalBottom - finalTop) * guiScale);

            // An empty or negative clip means no visible area, so the entity is discarded before
            // drawing.
            if (scissorWidth <= 0 || scissorHeight <= 0) {
                livingEntity.m_146870_();
                return;
            }

            RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);

            float entityHeight = livingEntity.m_20206_();
            int autoCenterYOffset = (int)(entityHeight * scaledButtonScale * 0.5f);

            poseStack.m_85836_();

            try {
                livingEntity.m_146922_(180.0f);
                livingEntity.m_146926_(0.0f);
                livingEntity.f_19859_ = 180.0f;
                livingEntity.f_19860_ = 0.0f;
                livingEntity.f_20883_ = 180.0f;
                livingEntity.f_20884_ = 180.0f;
                livingEntity.f_20885_ = 180.0f;
                livingEntity.f_20886_ = 180.0f;

                InventoryScreen.m_98850_(centerX, centerY + autoCenterYOffset + scaledButtonYOffset,
                        scaledButtonScale, 45, -10f, livingEntity);
            } catch (Exception e) {
            }

            poseStack.m_85849_();

            // Restores the panel's own clip, since this method replaced the one set by the panel's
            // render and later icons must still be clipped to the panel.
            if (panel != null) {
                double panelScale = Minecraft.m_91087_().m_91268_().m_85449_();
                int panelScissorX = (int)(panel.f_93620_ * panelScale);
                int panelScissorY = (int)((Minecraft.m_91087_().m_91268_().m_85446_() - (panel.f_93621_ + panel.m_93694_())) * panelScale);
                int panelScissorWidth = (int)(panel.m_5711_() * panelScale);
                int panelScissorHeight = (int)(panel.m_93694_() * panelScale);
                RenderSystem.m_69488_(panelScissorX, panelScissorY, panelScissorWidth, panelScissorHeight);
            }

            livingEntity.m_146870_();
        }

        /**
         * Selects on left click while hovered: plays the sound, stores the choice in
         * selectedFamiliar, the static copy and the settings, runs onClick, then re-filters (which
         * rebuilds the panel and XP buttons), rebuilds the panel again and the layout. The
         * re-filter keeps the selection because it is still in the list.
         */
        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            if (this.m_198029_() && button == 0) {
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
                FamiliarsMenu.this.selectedFamiliar = familiarId;
                FamiliarsMenu.lastSelectedFamiliar = familiarId;
                FamiliarsMenu.this.saveSelectedFamiliar(familiarId);

                if (onClick != null) {
                    onClick.run();
                }

                FamiliarsMenu.this.updateFamiliarListForSelectedPack();
                FamiliarsMenu.this.updateScrollPanel();
                FamiliarsMenu.this.updateLayout();
                return true;
            }
            return false;
        }

        @Override
        public void m_142291_(NarrationElementOutput narrationElementOutput) {

        }
    }

    /**
     * Passes the old panel, if any, to m_169411_, builds a new one on the current familiarList
     * with the saved offset clamped to it, and adds it; needed whenever familiarList is replaced
     * or the grid sizes change.
     */
    public void updateScrollPanel() {
        if (familiarScrollPanel != null) {
            m_169411_(familiarScrollPanel);
        }
        int scrollPanelWidth = 138;
        int scrollPanelHeight = 200;
        int offsetX = -200;
        int offsetY = 10;
        familiarScrollPanel = new FamiliarScrollPanel(scrollPanelWidth, scrollPanelHeight, offsetX, offsetY, familiarList);

        familiarScrollPanel.setScrollOffset(ClientMenuSettings.getInstance().lastScrollOffset);

        m_142416_(familiarScrollPanel);
    }

    /**
     * Cycles A → O → X → A, leaves an unknown state unchanged, saves it, resets the saved scroll
     * offset to 0 because the list length changes, then re-filters and rebuilds the layout.
     */
    private void cycleSortState() {
        switch (sortState) {
            case "A":
                sortState = "O";
                break;
            case "O":
                sortState = "X";
                break;
            case "X":
                sortState = "A";
                break;
        }
        ClientMenuSettings.getInstance().setLastSortState(sortState);

        ClientMenuSettings.getInstance().setLastScrollOffset(0);

        updateFamiliarListForSelectedPack();
        updateLayout();
    }

    /**
     * Creates a new sort button each call because its texture is fixed when it is made; it sits
     * 270 left of centre and 120 above, 22 by 18, and its tooltip reads the current sortState.
     */
    private void updateSortButton() {
        int windowCenterX = this.f_96543_ / 2 - 202;
        int windowCenterY = this.f_96544_ / 2 - 4 + 4;

        ResourceLocation sortTexture;
        switch (sortState) {
            case "O":
                sortTexture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/sort_unlocked.png");
                break;
            case "X":
                sortTexture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/sort_locked.png");
                break;
            case "A":
            default:
                sortTexture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/sort_all.png");
                break;
        }

        this.m_142416_(new Button(
                windowCenterX - 68,
                windowCenterY - 120,
                22,
                18,
                TextComponent.f_131282_,
                button -> {
                    cycleSortState();
                    updateSortButton();
                }
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // The texture captured when the button was built is drawn; hovering adds a
                // half-white overlay and a tooltip at z 400 naming the current filter.
                RenderSystem.m_157456_(0, sortTexture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                // Hover highlight and tooltip
                if (this.m_198029_()) {
                    m_93172_(poseStack,
                            this.f_93620_, this.f_93621_,
                            this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_,
                            0x80FFFFFF);

                    poseStack.m_85836_();
                    poseStack.m_85837_(0, 0, 400);

                    String tooltipText = "Show All";
                    switch (sortState) {
                        case "O":
                            tooltipText = "Show Unlocked";
                            break;
                        case "X":
                            tooltipText = "Show Locked";
                            break;
                    }

                    Minecraft.m_91087_().f_91080_.m_96602_(poseStack, new TextComponent(tooltipText), mouseX, mouseY);

                    poseStack.m_85849_();
                }
            }
        });
    }

    /**
     * Cycles through the distinct pack names in the cache, in cache order, with "Unknown" for
     * familiars the cache cannot describe and "ALL" put first. A pack not in the list gives index
     * −1, so the next pick is index 0, "ALL". With [ALL, Alpha, Beta] and Beta selected, (2 + 1) %
     * 3 = 0 returns to ALL.
     */
    private void cyclePackFilter() {
        List<String> packs = familiarCache
                .getAllFamiliarIds().stream()
                .map(familiar -> {
                    FamiliarRegistryAPI.FamiliarData data = getFamiliarDataFromCache(familiar);
                    return data != null ? data.getPackName() : "Unknown";
                })
                .distinct()
                .collect(Collectors.toCollection(ArrayList::new));

        if (!packs.contains("ALL")) {
            packs.add(0, "ALL");
        }

        int currentIndex = packs.indexOf(selectedPack);
        selectedPack = packs.get((currentIndex + 1) % packs.size());

        ClientMenuSettings.getInstance().setLastSelectedPack(selectedPack);
        updateFamiliarListForSelectedPack();
        updateLayout();
    }

    /**
     * Creates a new pack button each call; its position (f_96543_ / 2 − 154, f_96544_ / 2 − 120)
     * and 22 by 18 size are what render uses to find it for the tooltip.
     */
    private void updatePackButton() {
        int windowCenterX = this.f_96543_ / 2 - 202;
        int windowCenterY = this.f_96544_ / 2 - 4 + 4;

        ResourceLocation packTexture;
        if ("ALL".equals(selectedPack)) {
            packTexture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/all_packs.png");
        } else {
            // The icon path is the pack name in lower case with spaces turned to underscores:
            // "Forest Friends" gives textures/gui/forest_friends.png. The namespace comes from the
            // first registry entry with that pack name, or from the part before ":" when the name
            // has one; a missing texture falls back to no_pack_icon.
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

        ResourceLocation finalPackTexture = packTexture;
        this.m_142416_(new Button(
                windowCenterX + 48,
                windowCenterY - 120,
                22,
                18,
                TextComponent.f_131282_,
                button -> {
                    cyclePackFilter();
                    updatePackButton();
                }
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                // Uses the texture fixed at creation through finalPackTexture, with a half-white
                // overlay while hovered; its tooltip is drawn by the screen's render.
                RenderSystem.m_157456_(0, finalPackTexture);
                m_93133_(poseStack, this.f_93620_, this.f_93621_, 0, 0, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);

                if (this.m_198029_()) {
                    m_93172_(poseStack,
                            this.f_93620_, this.f_93621_,
                            this.f_93620_ + this.f_93618_, this.f_93621_ + this.f_93619_,
                            0x80FFFFFF);
                }
            }
        });
    }

    /**
     * Rebuilds familiarList from the cache: drops familiars disabled in the registry, unknown to
     * the cache, or in a pack whose name starts with "_", then keeps those matching the pack and
     * lock filters, and sorts by rarity. The previous selection is kept if it survives, else the
     * first entry is taken; an empty result clears the selection and the XP buttons. It ends by
     * rebuilding the scroll panel and XP buttons.
     */
    public void updateFamiliarListForSelectedPack() {
        // Captured before the list changes so it can be tested against the new list.
        ResourceLocation currentSelection = selectedFamiliar;

        List<ResourceLocation> filteredList = familiarCache
                .getAllFamiliarIds().stream()
                .filter(familiarResourceLocation -> {
                    if (FamiliarRegistryAPI.isFamiliarDisabled(familiarResourceLocation)) {
                        return false;
                    }

                    FamiliarRegistryAPI.FamiliarData familiarData = getFamiliarDataFromCache(familiarResourceLocation);
                    if (familiarData == null) {
                        return false;
                    }
                    String pack = familiarData.getPackName();

                    boolean isInternalFamiliar = pack != null && pack.startsWith("_");
                    if (isInternalFamiliar) {
                        return false;
                    }
                    boolean matchesPack =
                            "ALL".equals(selectedPack) ||
                                    selectedPack.equals(pack);
                    boolean sortMatch;
                    switch (sortState) {
                        case "O":
                            sortMatch = FamiliarUnlockManager.getInstance().isFamiliarUnlocked(
                                    player.m_142081_(), familiarResourceLocation
                            );
                            break;
                        case "X":
                            sortMatch = !FamiliarUnlockManager.getInstance().isFamiliarUnlocked(
                                    player.m_142081_(), familiarResourceLocation
                            );
                            break;
                        case "A":
                        default:
                            sortMatch = true;
                            break;
                    }
                    return matchesPack && sortMatch;
                })
                .toList();

        // sortByRarity also receives the cache, and its result becomes the new list instance.
        familiarList = FamiliarsMenuInitializationSetup.sortByRarity(filteredList, familiarCache);

        lastSortedFamiliarList = new ArrayList<>(familiarList);

        if (!familiarList.isEmpty()) {
            if (currentSelection == null || !familiarList.contains(currentSelection)) {
                selectedFamiliar = familiarList.get(0);
                lastSelectedFamiliar = selectedFamiliar;
                saveSelectedFamiliar(selectedFamiliar);
            } else {
                selectedFamiliar = currentSelection;
                lastSelectedFamiliar = currentSelection;
                saveSelectedFamiliar(currentSelection);
            }
        } else {
            // Clearing the selection here makes updateXpButtons return early and the confirm
            // button show "Locked"; the XP buttons are passed to m_169411_ and nulled so render
            // skips them.
            selectedFamiliar = null;
            lastSelectedFamiliar = null;
            saveSelectedFamiliar(null);

            m_169411_(familiarXpButton);
            m_169411_(slot1XpButton);
            m_169411_(slot2XpButton);
            m_169411_(slot3XpButton);
            familiarXpButton = null;
            slot1XpButton = null;
            slot2XpButton = null;
            slot3XpButton = null;
        }

        // The panel must be rebuilt because the old one still holds the previous list instance.
        updateScrollPanel();
        refreshXpButtons();
    }

    /**
     * Adds an invisible 194 by 192 area over the model view that changes skins; it draws nothing.
     * Left click steps to the next skin and right click to the previous, wrapping: with 3 skins at
     * index 0 a right click gives (0 − 1 + 3) % 3 = 2. Other mouse buttons keep the index but
     * still send it.
     */
    private void updateSkinButton() {
        int buttonWidth = 194;
        int buttonHeight = 192;

        int buttonX = (this.f_96543_ - buttonWidth) / 2;
        int buttonY = (this.f_96544_ - buttonHeight) / 2 - 4;

        skinButton = new Button(
                buttonX,
                buttonY,
                buttonWidth,
                buttonHeight,
                TextComponent.f_131282_,
                button -> {
                }
        ) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Returns false with no selection or no menu skins, so the click can reach other
                // widgets; otherwise stores the index locally, sends it to the server and rebuilds
                // the layout.
                if (this.m_198029_()) {
                    if (selectedFamiliar == null) return false;

                    FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getGlobalFamiliarData(selectedFamiliar);
                    if (familiarData == null || familiarData.getMenuSkins().isEmpty()) return false;

                    List<ResourceLocation> skins = familiarData.getMenuSkins();
                    UUID playerUUID = player.m_142081_();
                    int currentIndex = FamiliarRegistryAPI.getSkinIndex(playerUUID, selectedFamiliar);

                    if (button == 0) {
                        currentIndex = (currentIndex + 1) % skins.size();
                    } else if (button == 1) {
                        currentIndex = (currentIndex - 1 + skins.size()) % skins.size();
                    }

                    FamiliarRegistryAPI.setSkinIndex(playerUUID, selectedFamiliar, currentIndex);

                    ModNetworking.INSTANCE.sendToServer(new FamiliarSkinChangePacket(selectedFamiliar, currentIndex));
                    updateLayout();
                    return true;
                }
                return false;
            }
        };

        this.m_142416_(skinButton);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Null clears the saved id and sets index 0. Otherwise the id string is saved, and the index
     * only when the id is in familiarList; if it is not, the old index is kept. familiarList must
     * already be set.
     */
    private void saveSelectedFamiliar(ResourceLocation familiarId) {
        if (familiarId == null) {
            ClientMenuSettings.getInstance().setLastSelectedFamiliarId(null);
            ClientMenuSettings.getInstance().setLastSelectedFamiliarIndex(0);
        } else {
            ClientMenuSettings.getInstance().setLastSelectedFamiliarId(familiarId.toString());

            int index = familiarList.indexOf(familiarId);
            if (index >= 0) {
                ClientMenuSettings.getInstance().setLastSelectedFamiliarIndex(index);
            }
        }
    }

    /**
     * Resets the static selection and list, the saved sort state, pack and scroll offset, and the
     * setup cache; the saved grid preset and selected id are left as they are.
     */
    public static void resetStaticDefaults() {
        lastSelectedFamiliar = null;
        ClientMenuSettings.getInstance().setLastSortState("A");
        ClientMenuSettings.getInstance().setLastSelectedPack("ALL");
        lastSortedFamiliarList.clear();
        ClientMenuSettings.getInstance().setLastScrollOffset(0);

        FamiliarsMenuInitializationSetup.clearCachedFamiliarList();
    }

    /**
     * Saves the menu settings, asks the server to save player data and customizations when a local
     * player exists, and releases render resources through renderMethods.cleanup.
     */
    @Override
    public void m_7379_() {
        super.m_7379_();

        ClientMenuSettings.getInstance().save();

        if (Minecraft.m_91087_().f_91074_ != null) {
            ModNetworking.INSTANCE.sendToServer(new SavePlayerDataPacket());
            ModNetworking.INSTANCE.sendToServer(new SaveServerCustomizationsPacket());
        }

        if (this.renderMethods != null) {
            FamiliarsMenuInitializationSetup.clearCachedFamiliarList();
            this.renderMethods.cleanup();
        }
    }

    /**
     * Calls renderMethods.cleanup as well, without saving settings or sending packets.
     */
    @Override
    public void m_7861_() {
        super.m_7861_();
        if (this.renderMethods != null) {
            this.renderMethods.cleanup();
        }
    }

    /**
     * Returns the constant field, independent of the per-player sound setting.
     */
    public static boolean areFamiliarSoundsEnabled() {
        return familiarSoundsEnabled;
    }
}
