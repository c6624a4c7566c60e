package net.eltario.familiarsreimaginedapi.screen.familiarsmenuserversettings;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityMetadata;
import net.eltario.familiarsreimaginedapi.familiars.ability.client.ClientAbilityMetadataHandler;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.client.ClientFamiliarCache;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestMetadata;
import net.eltario.familiarsreimaginedapi.familiars.quest.client.ClientQuestMetadataHandler;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenuConfig;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers.FamiliarsMenuDrawTextMethods;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers.FamiliarsMenuRenderMethods;
import net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation.ForgedFamiliarCreationRenderHelper;

/**
 * Draws the right-hand column of the server settings screen and keeps the state it shows: the top
 * box (the familiar's description, or its unlock quest once right-clicked), the three slot boxes
 * (each the slot's ability, or its quest once right-clicked), and the quest and ability dropdowns
 * with their search text, scroll offset and scrollbar drag. FamiliarsServerSettingsMenu does all
 * hit-testing with the same geometry: boxes 129x49 at centerX + 138, the top one at centerY - 118
 * and the slots at centerY + getAbilityBoxYPosition; a dropdown opens under its box with a 20 px
 * search bar, then 20 px rows and a 6 px scrollbar at the right edge.
 */
public class FamiliarsServerMenuRenderMethods {
    /**
     * The settings screen edits the requirements stored under this all-zero UUID.
     */
    private static final UUID SERVER_TEMPLATE_UUID = new UUID(0L, 0L);
    private static final int BOX_X_OFFSET = 138;
    private static final int TOP_BOX_Y_OFFSET = -118;
    private static final int BOX_WIDTH = 129;
    private static final int BOX_HEIGHT = 49;
    /**
     * Text stops short of the XP button at the right of each box: 129 - 2 * 4 - 17 = 104.
     */
    private static final int TEXT_WIDTH = BOX_WIDTH - 8 - 17;
    private static final int SEARCH_BAR_HEIGHT = 20;
    private static final int ITEM_HEIGHT = 20;
    private static final int SCROLLBAR_WIDTH = 6;
    /**
     * The screen clamps scrolling to 3 visible rows for every dropdown and hit-tests the familiar
     * quest dropdown's scrollbar over 5 rows, so that dropdown shows 5 and the slot ones 3.
     */
    private static final int SLOT_DROPDOWN_ROWS = 3;
    private static final int FAMILIAR_QUEST_DROPDOWN_ROWS = 5;
    private static final int MUTED_COLOR = 0xAAAAAA;
    private static final int SELECTED_COLOR = 0x55FF55;

    /**
     * Display titles of quests by id, shared by every instance and cleared by
     * invalidateRenderCache when a quest assignment changes.
     */
    private static final Map<String, String> questTitleCache = new HashMap<>();

    /**
     * True while the top box shows the familiar's unlock quest instead of its description.
     */
    public boolean showingFamiliarQuest = false;
    /**
     * Per slot category ("slot1".."slot3"): true while the box shows the slot's quest instead of
     * its ability.
     */
    public Map<String, Boolean> showQuestPerCategory = new HashMap<>();

    private final Player player;
    private final FamiliarsMenuRenderMethods modelRenderer;
    private FamiliarsServerMenuXpManager xpManager;
    private ClientFamiliarCache familiarCache;

    /**
     * Slot category to ability id per familiar, always with the three slot keys; an empty id is an
     * empty slot. Cleared per familiar by clearAbilityCache after an ability is changed.
     */
    private final Map<ResourceLocation, Map<String, String>> abilityCache = new HashMap<>();

    // Dropdown state
    private String currentDropdownCategory = null;
    private boolean showingQuestDropdown = false;
    private boolean showingFamiliarQuestDropdown = false;
    private String searchText = "";
    private boolean searchBarFocused = false;
    private int dropdownScrollOffset = 0;
    private boolean draggingScrollbar = false;
    private int dragStartY = 0;
    private int dragStartOffset = 0;

    public FamiliarsServerMenuRenderMethods(Player player) {
        this.player = player;
        this.modelRenderer = new FamiliarsMenuRenderMethods(player);
    }

    public void setXpManager(FamiliarsServerMenuXpManager xpManager) {
        this.xpManager = xpManager;
    }

    public void setFamiliarCache(ClientFamiliarCache cache) {
        this.familiarCache = cache;
        this.modelRenderer.setFamiliarCache(cache);
    }

    /**
     * The model is drawn the same way as in the Familiars Menu; the screen turns admin mode on, so
     * every familiar shows unlocked.
     */
    public void renderFamiliarModel(PoseStack poseStack, Player player, ResourceLocation familiarId, int centerX,
                                    int centerY, float scale, int mouseX, int mouseY) {
        modelRenderer.renderFamiliarModel(poseStack, player, familiarId, centerX, centerY, scale, mouseX, mouseY);
    }

    public void updateFamiliarRenderMode(boolean followMode) {
        modelRenderer.updateFamiliarRenderMode(followMode);
    }

    public static void renderRarityBorder(PoseStack poseStack, int centerX, int centerY, int width, int height,
                                          FamiliarRarity rarity) {
        ForgedFamiliarCreationRenderHelper.renderRarityBorder(poseStack, centerX, centerY, width, height, rarity);
    }

    /**
     * Draws the top box and the three slot boxes for the selected familiar. The box whose dropdown
     * is open gets a gold frame.
     */
    public void renderServerFamiliarUI(PoseStack poseStack, int centerX, int centerY, ResourceLocation familiarId,
                                       int screenWidth, int screenHeight, Font font) {
        if (familiarId == null) {
            return;
        }
        // Without a font, the client's own font is used.
        Font textFont = font != null ? font : Minecraft.m_91087_().f_91062_;
        int boxX = centerX + BOX_X_OFFSET;
        int topBoxY = centerY + TOP_BOX_Y_OFFSET;

        if (showingFamiliarQuest) {
            renderFamiliarQuestBox(poseStack, textFont, boxX, topBoxY, familiarId);
        } else {
            renderDescriptionBox(poseStack, boxX, topBoxY, familiarId);
        }
        if (showingFamiliarQuestDropdown) {
            drawFrame(poseStack, boxX, topBoxY, BOX_WIDTH, BOX_HEIGHT, 0xFFFFD700);
        }

        Map<String, String> abilities = getCachedAbilitiesForFamiliar(familiarId);
        for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
            // The keys "slot1".."slot3" are the same ones the ability cache, the dropdown state
            // and the slot requirement keys use.
            String category = "slot" + (slotIndex + 1);
            int slotBoxY = centerY + getAbilityBoxYPosition(slotIndex);
            if (showQuestPerCategory.getOrDefault(category, false)) {
                renderSlotQuestBox(poseStack, textFont, boxX, slotBoxY, familiarId, slotIndex);
            } else {
                // An empty id here shows as "No Ability".
                renderSlotAbilityBox(poseStack, textFont, boxX, slotBoxY, abilities.get(category), slotIndex);
            }
            if (category.equals(currentDropdownCategory)) {
                drawFrame(poseStack, boxX, slotBoxY, BOX_WIDTH, BOX_HEIGHT, 0xFFFFD700);
            }
        }
    }

    /**
     * Drops every cached quest title, so a quest assigned in this screen is redrawn at once.
     */
    public static void invalidateRenderCache() {
        questTitleCache.clear();
    }

    /**
     * Drops the cached abilities of every familiar and the quest titles.
     */
    public void clearCache() {
        abilityCache.clear();
        questTitleCache.clear();
    }

    public void clearAbilityCache(ResourceLocation familiarId) {
        abilityCache.remove(familiarId);
    }

    /**
     * The familiar's ability per slot, read from AbilityActionManager on first use, with all three
     * keys present so that empty slots can be clicked too.
     */
    public Map<String, String> getCachedAbilitiesForFamiliar(ResourceLocation familiarId) {
        if (familiarId == null) {
            // Callers such as showAbilityDropdown check for this null.
            return null;
        }
        // Built once per familiar and kept until clearAbilityCache or clearCache. The
        // LinkedHashMap keeps the slots in order slot1, slot2, slot3.
        return abilityCache.computeIfAbsent(familiarId, id -> {
            Map<String, String> abilities = new LinkedHashMap<>();
            Map<String, String> assigned = AbilityActionManager.getInstance().getAbilitiesForFamiliar(id);
            for (int i = 1; i <= 3; i++) {
                String abilityId = assigned.get("slot" + i);
                // A slot with no assigned ability is stored as an empty id, never as null.
                abilities.put("slot" + i, abilityId != null ? abilityId : "");
            }
            return abilities;
        });
    }

    /**
     * Y offset of a slot box from the screen centre: -67, -14 and 39 for slots 0 to 2, so the
     * boxes are 53 apart.
     */
    public int getAbilityBoxYPosition(int slotIndex) {
        return switch (slotIndex) {
            case 0 -> FamiliarsMenuConfig.ABILITY_SLOT1_Y;
            case 1 -> FamiliarsMenuConfig.ABILITY_SLOT2_Y;
            case 2 -> FamiliarsMenuConfig.ABILITY_SLOT3_Y;
            // An index outside 0..2 puts the box at the screen centre.
            default -> 0;
        };
    }

    /**
     * Switches the slot box between its ability and its quest. A dropdown open on that slot is
     * closed, since it lists the other kind.
     */
    public void handleRightClick(String category) {
        if (category == null) {
            return;
        }
        // A category never toggled counts as showing its ability.
        showQuestPerCategory.put(category, !showQuestPerCategory.getOrDefault(category, false));
        if (category.equals(currentDropdownCategory)) {
            closeDropdown();
        }
    }

    /**
     * Opens the dropdown under a slot box, listing quests or abilities. Only one dropdown is open
     * at a time, and each opens with an empty search at the top of the list.
     */
    public void openDropdown(String category, boolean showQuests) {
        // Clears the familiar quest dropdown, so at most one dropdown is open.
        showingFamiliarQuestDropdown = false;
        currentDropdownCategory = category;
        showingQuestDropdown = showQuests;
        resetDropdownView();
    }

    public void closeDropdown() {
        currentDropdownCategory = null;
        showingQuestDropdown = false;
        resetDropdownView();
    }

    public String getCurrentDropdownCategory() {
        return currentDropdownCategory;
    }

    public boolean isShowingQuestDropdown() {
        return showingQuestDropdown;
    }

    public void openFamiliarQuestDropdown() {
        // Clears any slot dropdown, so at most one dropdown is open.
        currentDropdownCategory = null;
        showingQuestDropdown = false;
        showingFamiliarQuestDropdown = true;
        resetDropdownView();
    }

    public void closeFamiliarQuestDropdown() {
        showingFamiliarQuestDropdown = false;
        resetDropdownView();
    }

    public boolean isShowingFamiliarQuestDropdown() {
        return showingFamiliarQuestDropdown;
    }

    /**
     * The dropdown of quests for the familiar's own unlock, under the top box.
     */
    public void showFamiliarQuestDropdown(PoseStack poseStack, int centerX, int centerY) {
        ResourceLocation familiarId = getSelectedFamiliarId();
        String current = null;
        if (familiarId != null) {
            FamiliarUnlockManager.UnlockRequirement requirement =
                    FamiliarUnlockManager.getInstance().getUnlockRequirement(SERVER_TEMPLATE_UUID, familiarId);
            current = requirement != null ? requirement.requiredQuestId : null;
        }
        // The familiar comes from the XP manager's selection rather than a parameter. Without an
        // XP manager there is no current quest, and "None" is shown selected.
        renderDropdown(poseStack, centerX + BOX_X_OFFSET, centerY + TOP_BOX_Y_OFFSET, getFilteredQuests(),
                FAMILIAR_QUEST_DROPDOWN_ROWS, current, true);
    }

    /**
     * The dropdown of quests for a slot's unlock, under that slot's box.
     */
    public void showQuestDropdown(PoseStack poseStack, int boxX, int boxY, ResourceLocation familiarId, String category) {
        String current = null;
        AbilitySlotUnlockManager.UnlockRequirement requirement = getSlotRequirement(familiarId, category);
        if (requirement != null) {
            current = requirement.questId;
        }
        renderDropdown(poseStack, boxX, boxY, getFilteredQuests(), SLOT_DROPDOWN_ROWS, current, true);
    }

    /**
     * The dropdown of abilities for a slot, under that slot's box.
     */
    public void showAbilityDropdown(PoseStack poseStack, int boxX, int boxY, ResourceLocation familiarId, String category) {
        Map<String, String> abilities = getCachedAbilitiesForFamiliar(familiarId);
        String current = abilities != null ? abilities.get(category) : null;
        renderDropdown(poseStack, boxX, boxY, getFilteredAbilities(), SLOT_DROPDOWN_ROWS, current, false);
    }

    /**
     * Every known quest id, sorted, that matches the search by id or title. The first entry is an
     * empty id, shown as "None", which clears the quest; it is listed while the search is empty
     * or matches "none".
     */
    public List<String> getFilteredQuests() {
        TreeSet<String> questIds = new TreeSet<>(QuestActionManager.getInstance().getAllQuestMetadata().keySet());
        return filter(questIds);
    }

    /**
     * Every registered ability id plus every id already assigned to a familiar, sorted and
     * filtered like the quests, with "None" first.
     */
    public List<String> getFilteredAbilities() {
        TreeSet<String> abilityIds = new TreeSet<>(AbilityActionManager.getInstance().getAllAbilityMetadata().keySet());
        // Ids already assigned to some familiar are added even if not registered, so they can
        // still be found and shown as the current choice.
        for (Map<String, String> slots : AbilityActionManager.getInstance().getAllFamiliarAbilities().values()) {
            if (slots == null) {
                continue;
            }
            for (String abilityId : slots.values()) {
                if (abilityId != null && !abilityId.isEmpty()) {
                    abilityIds.add(abilityId);
                }
            }
        }
        return filter(abilityIds);
    }

    public int getDropdownScrollOffset() {
        return dropdownScrollOffset;
    }

    public void setDropdownScrollOffset(int offset) {
        // Stored as given; the screen does the clamping.
        this.dropdownScrollOffset = offset;
    }

    /**
     * Starts a scrollbar drag at mouse y; the screen scrolls relative to this point and the offset
     * at the start.
     */
    public void startScrollDrag(int mouseY) {
        draggingScrollbar = true;
        dragStartY = mouseY;
        // The offset at the start is kept so the screen can add the mouse movement to it.
        dragStartOffset = dropdownScrollOffset;
    }

    public void endScrollDrag() {
        draggingScrollbar = false;
    }

    public boolean isDraggingScrollbar() {
        return draggingScrollbar;
    }

    public int getDragStartY() {
        return dragStartY;
    }

    public int getDragStartOffset() {
        return dragStartOffset;
    }

    public boolean isSearchBarFocused() {
        return searchBarFocused;
    }

    public void setSearchBarFocused(boolean focused) {
        this.searchBarFocused = focused;
    }

    /**
     * Adds a typed character to the search; the list goes back to the top as it changes.
     */
    public void addCharToSearch(char c) {
        searchText = searchText + c;
        // Back to the top, since a longer search can leave fewer rows than the old offset assumed.
        dropdownScrollOffset = 0;
    }

    public void handleBackspace() {
        if (!searchText.isEmpty()) {
            // Removes the last char; an empty search is left as it is, and the scroll stays put.
            searchText = searchText.substring(0, searchText.length() - 1);
            dropdownScrollOffset = 0;
        }
    }

    /**
     * Closes the dropdowns and discards the preview entities. Called when the screen closes.
     */
    public void cleanup() {
        // Both close calls are needed, since closeDropdown leaves the familiar quest dropdown flag
        // as it is. The static quest title cache is kept.
        closeDropdown();
        closeFamiliarQuestDropdown();
        abilityCache.clear();
        modelRenderer.cleanup();
    }

    private void resetDropdownView() {
        searchText = "";
        searchBarFocused = false;
        dropdownScrollOffset = 0;
        // Reopening or closing a dropdown also ends any scrollbar drag still in progress.
        draggingScrollbar = false;
    }

    private List<String> filter(TreeSet<String> ids) {
        String search = searchText.toLowerCase();
        List<String> filtered = new ArrayList<>();
        // The "None" entry stays listed for any search contained in "none". For example "no", "on"
        // or "e" keep it, while "x" drops it.
        if (search.isEmpty() || "none".contains(search)) {
            filtered.add("");
        }
        for (String id : ids) {
            // Empty ids from the source set are skipped, so the empty "None" entry appears at most
            // once and always first.
            if (id == null || id.isEmpty()) {
                continue;
            }
            // A match on either the raw id or its formatted title counts, so searching by what the
            // dropdown shows works too.
            if (search.isEmpty() || id.toLowerCase().contains(search) || FamiliarsMenuRenderMethods.formatId(id).toLowerCase().contains(search)) {
                filtered.add(id);
            }
        }
        return filtered;
    }

    private void renderDescriptionBox(PoseStack poseStack, int boxX, int boxY, ResourceLocation familiarId) {
        FamiliarRegistryAPI.FamiliarData familiarData = getFamiliarData(familiarId);
        String displayName = familiarData != null && familiarData.getDisplayName() != null
                ? familiarData.getDisplayName() : familiarId.m_135815_();
        FamiliarRarity rarity = familiarData != null && familiarData.getRarity() != null
                ? familiarData.getRarity() : FamiliarRarity.COMMON;

        // Names and descriptions may be translation keys or plain text; an unknown key shows as is.
        drawTitle(poseStack, boxX + 4, boxY + 4, new TranslatableComponent(displayName).getString(), rarity.getColor());
        String description = familiarData != null ? familiarData.getDescription() : null;
        if (description != null && !description.isEmpty()) {
            // The top box has no tag along its bottom, so its description may use 33 px, against
            // 21 px in the slot boxes.
            FamiliarsMenuDrawTextMethods.drawWrappedDescriptionText(poseStack, new TranslatableComponent(description),
                    boxX + 4, boxY + 14, TEXT_WIDTH, BOX_HEIGHT - 16, FamiliarsMenuConfig.ABILITY_QUEST_DESCRIPTION_COLOR);
        }
    }

    private void renderFamiliarQuestBox(PoseStack poseStack, Font font, int boxX, int boxY, ResourceLocation familiarId) {
        FamiliarUnlockManager.UnlockRequirement requirement =
                FamiliarUnlockManager.getInstance().getUnlockRequirement(SERVER_TEMPLATE_UUID, familiarId);
        String questId = requirement != null ? requirement.requiredQuestId : null;
        int xpLevel = requirement != null ? requirement.getRequiredXpLevel() : 0;
        // With no template requirement, the quest and XP level come from the client cache of the
        // familiar instead.
        if (requirement == null && familiarCache != null && familiarCache.getFamiliar(familiarId) != null) {
            questId = familiarCache.getFamiliar(familiarId).unlockQuestRequirement;
            xpLevel = familiarCache.getFamiliar(familiarId).unlockXpRequirement;
        }
        renderQuestText(poseStack, font, boxX, boxY, questId, "No Unlock Quest");
        // For example, "Unlock Quest - 5 levels". An XP level of 0 or less leaves the levels part
        // off.
        drawTag(poseStack, font, boxX, boxY, "Unlock Quest" + (xpLevel > 0 ? " - " + xpLevel + " levels" : ""));
    }

    private void renderSlotQuestBox(PoseStack poseStack, Font font, int boxX, int boxY, ResourceLocation familiarId,
                                    int slotIndex) {
        AbilitySlotUnlockManager.UnlockRequirement requirement = getSlotRequirement(familiarId, "slot" + (slotIndex + 1));
        String questId = requirement != null ? requirement.questId : null;
        int xpLevel = requirement != null ? requirement.xpLevel : 0;
        renderQuestText(poseStack, font, boxX, boxY, questId, "No Quest");
        drawTag(poseStack, font, boxX, boxY, "Slot " + (slotIndex + 1) + " Quest" + (xpLevel > 0 ? " - " + xpLevel + " levels" : ""));
    }

    private void renderSlotAbilityBox(PoseStack poseStack, Font font, int boxX, int boxY, String abilityId, int slotIndex) {
        if (abilityId == null || abilityId.isEmpty()) {
            drawTitle(poseStack, boxX + 4, boxY + 4, "No Ability", MUTED_COLOR);
        } else {
            drawTitle(poseStack, boxX + 4, boxY + 4, FamiliarsMenuRenderMethods.formatId(abilityId), FamiliarsMenuConfig.ABILITY_TITLE_COLOR);
            AbilityMetadata metadata = AbilityActionManager.getInstance().getAbilityMetadata(abilityId);
            if (metadata == null) {
                // Falls back to the metadata the client holds when the ability manager has none.
                metadata = ClientAbilityMetadataHandler.getAbilityMetadata(abilityId);
            }
            String effect = FamiliarsMenuRenderMethods.formatAbilityEffect(metadata);
            if (!effect.isEmpty()) {
                FamiliarsMenuDrawTextMethods.drawWrappedDescriptionText(poseStack, new TextComponent(effect),
                        boxX + 4, boxY + 14, TEXT_WIDTH, BOX_HEIGHT - 28, metadata.getColor());
            }
        }
        drawTag(poseStack, font, boxX, boxY, "Slot " + (slotIndex + 1) + " Ability");
    }

    /**
     * Quest title and goal for the admin view: the goal text with the target count instead of
     * anyone's progress.
     */
    private void renderQuestText(PoseStack poseStack, Font font, int boxX, int boxY, String questId, String emptyText) {
        if (questId == null || questId.isEmpty()) {
            drawTitle(poseStack, boxX + 4, boxY + 4, emptyText, MUTED_COLOR);
            return;
        }
        QuestMetadata metadata = getQuestMetadata(questId);
        drawTitle(poseStack, boxX + 4, boxY + 4, getQuestTitle(questId),
                metadata != null ? metadata.getColor() : FamiliarsMenuConfig.ABILITY_TITLE_COLOR);

        String goal = metadata != null ? metadata.getTargetString() : "";
        // A goal of "empty" is treated as no goal text.
        if (goal == null || goal.equals("empty")) {
            goal = "";
        }
        int target = metadata != null ? metadata.getTargetInt() : -1;
        // For example, goal "Kill zombies" with target 10 gives "Kill zombies (10)". An empty goal
        // gives "Target: 10", and a target of 0 or less shows the goal alone.
        String line = target > 0 ? (goal.isEmpty() ? "Target: " + target : goal + " (" + target + ")") : goal;
        if (!line.isEmpty()) {
            FamiliarsMenuDrawTextMethods.drawWrappedDescriptionText(poseStack, new TextComponent(line),
                    boxX + 4, boxY + 14, TEXT_WIDTH, BOX_HEIGHT - 28, FamiliarsMenuConfig.ABILITY_QUEST_DESCRIPTION_COLOR);
        }
    }

    /**
     * A small grey label along the bottom of a box saying what it shows.
     */
    private void drawTag(PoseStack poseStack, Font font, int boxX, int boxY, String tag) {
        float scale = 0.75F;
        // Pushed and popped around the translate and scale, so the 0.75 scale applies to the tag
        // only. The tag starts 10 px above the box's bottom edge, at boxY + 39.
        poseStack.m_85836_();
        poseStack.m_85837_(boxX + 4, boxY + BOX_HEIGHT - 10, 0);
        poseStack.m_85841_(scale, scale, scale);
        font.m_92883_(poseStack, tag, 0.0F, 0.0F, MUTED_COLOR);
        poseStack.m_85849_();
    }

    /**
     * Dropdown under a box: a search bar, then up to maxRows rows of 20 px. Row i sits at
     * listTop + i * 20 - scroll, the same place the screen hit-tests it; rows only partly inside
     * the list are not drawn. The current choice is drawn green.
     */
    private void renderDropdown(PoseStack poseStack, int boxX, int boxY, List<String> items, int maxRows,
                                String current, boolean quests) {
        Font font = Minecraft.m_91087_().f_91062_;
        int dropdownX = boxX;
        int dropdownY = boxY + BOX_HEIGHT;
        // At least one row is reserved even with no items, so "No matches" has room under the
        // search bar.
        int visibleRows = Math.max(1, Math.min(items.size(), maxRows));
        int visibleHeight = visibleRows * ITEM_HEIGHT;
        int contentHeight = items.size() * ITEM_HEIGHT;
        int totalHeight = SEARCH_BAR_HEIGHT + visibleHeight;

        GuiComponent.m_93172_(poseStack, dropdownX, dropdownY, dropdownX + BOX_WIDTH, dropdownY + totalHeight, 0xE0000000);
        drawFrame(poseStack, dropdownX, dropdownY, BOX_WIDTH, totalHeight, 0xFFFFFFFF);

        // Search bar
        GuiComponent.m_93172_(poseStack, dropdownX + 1, dropdownY + 1, dropdownX + BOX_WIDTH - 1,
                dropdownY + SEARCH_BAR_HEIGHT - 1, 0xFF333333);
        drawFrame(poseStack, dropdownX + 1, dropdownY + 1, BOX_WIDTH - 2, SEARCH_BAR_HEIGHT - 2,
                searchBarFocused ? 0xFF5555FF : 0xFF666666);
        String searchDisplay = searchText.isEmpty() ? (quests ? "Search quests..." : "Search abilities...") : searchText;
        font.m_92883_(poseStack, searchDisplay, dropdownX + 5, dropdownY + 6, searchText.isEmpty() ? 0x808080 : 0xFFFFFF);
        // The cursor blinks: shown for 500 ms, hidden for 500 ms.
        if (searchBarFocused && (System.currentTimeMillis() / 500) % 2 == 0) {
            int cursorX = dropdownX + 5 + font.m_92895_(searchText);
            GuiComponent.m_93172_(poseStack, cursorX, dropdownY + 5, cursorX + 1, dropdownY + 15, 0xFFFFFFFF);
        }

        int listTop = dropdownY + SEARCH_BAR_HEIGHT;
        // The farthest the list can scroll. For example, 12 items in 3 rows give 240 - 60 = 180.
        // It is 0 when everything fits, and then no scrollbar is drawn.
        int maxScroll = Math.max(0, contentHeight - visibleHeight);
        // Rows give up 10 px to the scrollbar only when there is one: 119 px wide instead of 129.
        int rowWidth = BOX_WIDTH - (maxScroll > 0 ? SCROLLBAR_WIDTH + 4 : 0);

        if (items.isEmpty()) {
            font.m_92883_(poseStack, "No matches", dropdownX + 5, listTop + 6, MUTED_COLOR);
        }

        for (int i = 0; i < items.size(); i++) {
            int itemY = listTop + i * ITEM_HEIGHT - dropdownScrollOffset;
            // Rows only partly inside the list are skipped rather than clipped. With a scroll of
            // 10 px, row 0 sits 10 px above listTop and is not drawn, and the next row is not
            // drawn either, because it would overhang the bottom.
            if (itemY < listTop || itemY + ITEM_HEIGHT > listTop + visibleHeight) {
                continue;
            }
            String id = items.get(i);
            String label;
            int color;
            if (id.isEmpty()) {
                label = "None";
                color = MUTED_COLOR;
            } else if (quests) {
                label = getQuestTitle(id);
                QuestMetadata metadata = getQuestMetadata(id);
                // Only the RGB part of the quest colour is kept; the alpha bits are dropped.
                color = metadata != null ? metadata.getColor() & 0xFFFFFF : 0xFFFFFF;
            } else {
                label = FamiliarsMenuRenderMethods.formatId(id);
                color = 0xFFFFFF;
            }
            // With no current choice (null), the "None" row is the one marked selected, so an
            // unset quest or ability still shows a highlighted entry.
            boolean selected = current != null ? current.equals(id) : id.isEmpty();
            if (selected) {
                color = SELECTED_COLOR;
            }
            // Labels wider than rowWidth - 10 are shortened and end in "..." so they stay clear of
            // the scrollbar.
            if (font.m_92895_(label) > rowWidth - 10) {
                label = font.m_92834_(label, rowWidth - 15) + "...";
            }
            font.m_92883_(poseStack, label, dropdownX + 5, itemY + 6, color);
        }

        if (maxScroll > 0) {
            int scrollbarX = dropdownX + BOX_WIDTH - SCROLLBAR_WIDTH - 2;
            GuiComponent.m_93172_(poseStack, scrollbarX, listTop, scrollbarX + SCROLLBAR_WIDTH, listTop + visibleHeight, 0x20FFFFFF);
            // The thumb is in proportion to the visible share but at least 10 px; for example 3 of
            // 12 rows gives 60 * 60 / 240 = 15.
            int thumbHeight = Math.max(10, visibleHeight * visibleHeight / contentHeight);
            // The offset is capped at maxScroll here only for the thumb, so the thumb cannot leave
            // its track. For example, 12 items in 3 rows and a scroll of 90 give 15 + 45 * 90 /
            // 180, putting the thumb 22 px below listTop.
            int scroll = Math.min(dropdownScrollOffset, maxScroll);
            int thumbY = listTop + (int) ((float) (visibleHeight - thumbHeight) * scroll / maxScroll);
            GuiComponent.m_93172_(poseStack, scrollbarX, thumbY, scrollbarX + SCROLLBAR_WIDTH, thumbY + thumbHeight,
                    draggingScrollbar ? 0xC0FFFFFF : 0x80FFFFFF);
        }
    }

    private String getQuestTitle(String questId) {
        // Formatted once per quest id and shared by all instances until invalidateRenderCache or
        // clearCache.
        return questTitleCache.computeIfAbsent(questId, FamiliarsMenuRenderMethods::formatId);
    }

    private static QuestMetadata getQuestMetadata(String questId) {
        QuestMetadata metadata = QuestActionManager.getInstance().getQuestMetadata(questId);
        // The quest manager is asked first, then the metadata the client holds.
        return metadata != null ? metadata : ClientQuestMetadataHandler.getQuestMetadata(questId);
    }

    /**
     * The template requirement of a slot, keyed "<path>_slotN" like the screen writes it.
     */
    private static AbilitySlotUnlockManager.UnlockRequirement getSlotRequirement(ResourceLocation familiarId, String category) {
        if (familiarId == null || category == null) {
            return null;
        }
        // For example, familiar "example:wolf" and category "slot2" give the key
        // "example:wolf_slot2", in the familiar's namespace.
        ResourceLocation slotKey = new ResourceLocation(familiarId.m_135827_(), familiarId.m_135815_() + "_" + category);
        return AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(SERVER_TEMPLATE_UUID, slotKey);
    }

    private ResourceLocation getSelectedFamiliarId() {
        // Null until setXpManager is called.
        return xpManager != null ? xpManager.selectedFamiliarId : null;
    }

    private FamiliarRegistryAPI.FamiliarData getFamiliarData(ResourceLocation familiarId) {
        FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);
        if (familiarData == null && familiarCache != null) {
            ClientFamiliarCache.FamiliarDisplayData displayData = familiarCache.getFamiliar(familiarId);
            if (displayData != null) {
                // Rebuilt from the client cache so the description box still has a name, rarity
                // and description when the global registry does not know the familiar.
                familiarData = new FamiliarRegistryAPI.FamiliarData(displayData.entityType, displayData.displayName,
                        displayData.rarity, displayData.scale, displayData.yOffset, displayData.packName,
                        displayData.menuSkins, displayData.description);
            }
        }
        return familiarData;
    }

    private static void drawTitle(PoseStack poseStack, int x, int y, String text, int color) {
        FamiliarsMenuDrawTextMethods.drawScaledTextToFitBox(poseStack, new TextComponent(text), x, y, TEXT_WIDTH, 9, 1.0F, color);
    }

    private static void drawFrame(PoseStack poseStack, int x, int y, int width, int height, int color) {
        // Four 1 px edges inside the given rectangle; the interior is not filled.
        GuiComponent.m_93172_(poseStack, x, y, x + width, y + 1, color);
        GuiComponent.m_93172_(poseStack, x, y + height - 1, x + width, y + height, color);
        GuiComponent.m_93172_(poseStack, x, y, x + 1, y + height, color);
        GuiComponent.m_93172_(poseStack, x + width - 1, y, x + width, y + height, color);
    }
}
