package net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.eltario.familiarsreimaginedapi.entity.custom.BaseFamiliarEntity;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityMetadata;
import net.eltario.familiarsreimaginedapi.familiars.ability.client.ClientAbilityMetadataHandler;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.client.ClientFamiliarCache;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestMetadata;
import net.eltario.familiarsreimaginedapi.familiars.quest.client.ClientQuestMetadataHandler;
import net.eltario.familiarsreimaginedapi.familiars.quest.client.ClientQuestProgressHandler;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarAdminMode;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenuConfig;
import net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation.ForgedFamiliarCreationRenderHelper;

/**
 * Draws the preview of the selected familiar in the Familiars Menu: the model in the centre
 * window, its name and stars, and the unlock panel on the right with the description box and the
 * three ability slot boxes (ability, or the slot's quest while the slot is locked). Layout values
 * come from FamiliarsMenuConfig and are offsets from the centre passed in by the screen.
 */
public class FamiliarsMenuRenderMethods {
    /**
     * Unlock requirements edited in the server settings are stored under this all-zero UUID. The
     * player's own entry is read first and this one is the fallback.
     */
    private static final UUID SERVER_TEMPLATE_UUID = new UUID(0L, 0L);
    /**
     * Indexed by slot index 0 to 2. Every loop stops at 3, so the array must keep exactly three
     * entries.
     */
    private static final int[] SLOT_Y_OFFSETS = {
            FamiliarsMenuConfig.ABILITY_SLOT1_Y,
            FamiliarsMenuConfig.ABILITY_SLOT2_Y,
            FamiliarsMenuConfig.ABILITY_SLOT3_Y
    };
    /**
     * Text columns stop short of the XP button and ability type icon that sit at the right edge
     * of every box, so 129 - 2 * 4 - 17 = 104 px are left for text.
     */
    private static final int TEXT_WIDTH = FamiliarsMenuConfig.ABILITY_SLOT_WIDTH - 8 - FamiliarsMenuConfig.XP_BUTTON_WIDTH;
    /**
     * The top box sits level with the familiar XP button, which the menu places at centerY - 118.
     */
    private static final int TOP_BOX_Y = -118;
    /**
     * Plain RGB for text. The progress bar ORs 0xFF000000 into its colour because a fill needs
     * full alpha.
     */
    private static final int LOCKED_TEXT_COLOR = 0xAAAAAA;
    private static final int COMPLETED_COLOR = 0x55FF55;
    /**
     * The z the panel text is drawn at, above the window textures the menu draws at 100 and below
     * the tooltips at 400.
     */
    private static final int PANEL_Z = 150;

    /**
     * The viewer the panels are drawn for. It may be null, in which case the client's local player
     * is used.
     */
    private final Player player;
    /**
     * May stay null. Then familiar data comes from FamiliarRegistryAPI, and a requirement missing
     * from the unlock managers shows as unknown.
     */
    private ClientFamiliarCache familiarCache;
    /**
     * True for the "Follow" style (the model is still and turns toward the mouse), false for the
     * animated GeckoLib style. The screens pass the opposite of useGeckoLibRender.
     */
    private boolean followMode;
    /**
     * Preview entities, one per familiar shown since the last cleanup. They are never added to the
     * level and are discarded in cleanup.
     */
    private final Map<ResourceLocation, LivingEntity> previewEntities = new HashMap<>();
    /**
     * Familiars whose entity could not be made, so the attempt is not repeated every frame.
     */
    private final Set<ResourceLocation> failedPreviews = new HashSet<>();
    /**
     * Quest text per "familiarId|questId", rebuilt when the progress changes and dropped by the
     * refresh methods so new metadata is read again.
     */
    private final Map<String, QuestText> questTextCache = new HashMap<>();

    public FamiliarsMenuRenderMethods(Player player) {
        this.player = player;
        this.followMode = !ClientMenuSettings.getInstance().useGeckoLibRender;
    }

    public void setFamiliarCache(ClientFamiliarCache cache) {
        this.familiarCache = cache;
    }

    /**
     * Switches the preview between the follow style (true) and the animated style (false). Cached
     * preview familiars are switched at once.
     */
    public void updateFamiliarRenderMode(boolean followMode) {
        // The mode is kept for preview entities created later, and drawing applies it to them
        // again every frame.
        this.followMode = followMode;
        for (LivingEntity entity : previewEntities.values()) {
            if (entity instanceof BaseFamiliarEntity familiar) {
                familiar.setInInventoryMode(followMode);
            }
        }
    }

    /**
     * Draws the familiar's model centred on (centerX, centerY). Forged familiars use the forged
     * preview; the others get a cached entity of their type, drawn at scale times
     * FAMILIAR_MODEL_SCALE_MULTIPLIER and moved by the familiar's y offset.
     */
    public void renderFamiliarModel(PoseStack poseStack, Player player, ResourceLocation familiarId, int centerX,
                                    int centerY, float scale, int mouseX, int mouseY) {
        if (familiarId == null) {
            return;
        }

        int modelX = centerX + FamiliarsMenuConfig.FAMILIAR_MODEL_CENTER_X;
        int modelY = centerY + FamiliarsMenuConfig.FAMILIAR_MODEL_CENTER_Y;

        // A forged familiar is drawn by the forged helper and never gets a preview entity here, so
        // cleanup must also clear that helper's cache.
        if (ForgedFamiliarRegistry.getMetadata(familiarId) != null) {
            ForgedFamiliarCreationRenderHelper.renderForgedFamiliarEntity(poseStack, familiarId, modelX, modelY, mouseX, mouseY);
            return;
        }

        LivingEntity entity = getPreviewEntity(player, familiarId);
        if (entity == null) {
            return;
        }

        // The player argument wins; the player given to the constructor is only the fallback.
        Player viewer = player != null ? player : this.player;
        if (entity instanceof BaseFamiliarEntity familiar && viewer != null) {
            UUID playerId = viewer.m_142081_();
            // Admin mode shows every familiar unlocked, as the server settings screen expects.
            boolean unlocked = FamiliarAdminMode.isAdminMode()
                    || FamiliarUnlockManager.getInstance().isFamiliarUnlocked(playerId, familiarId);
            familiar.setUnlocked(unlocked);
            familiar.setSkinIndex(FamiliarRegistryAPI.getSkinIndex(playerId, familiarId));
            familiar.setInInventoryMode(followMode);
        }

        // The scale is a multiplier on 12 units, truncated; for example 1.5 gives 18.
        int renderScale = (int) (scale * FamiliarsMenuConfig.FAMILIAR_MODEL_SCALE_MULTIPLIER);
        // Shifting down by half the scaled height centres the model on modelY instead of standing
        // it on that point.
        int autoCenterYOffset = (int) (entity.m_20206_() * renderScale * 0.5F);
        // Added on top of the automatic centring, so a positive offset moves the model down the
        // screen.
        int yOffset = getFamiliarYOffset(familiarId);

        float lookX = 0.0F;
        float lookY = 0.0F;
        if (followMode) {
            // The model centre minus the mouse position, so the model turns toward the cursor. In
            // the animated style both stay 0.
            lookX = modelX - mouseX;
            lookY = modelY - mouseY;
        } else {
            // The animated style faces the viewer and lets the model's own animation play.
            entity.m_146922_(180.0F);
            entity.m_146926_(0.0F);
            // These are reset every frame because the preview entity is cached and reused between
            // frames.
            entity.f_19859_ = 180.0F;
            entity.f_19860_ = 0.0F;
            entity.f_20883_ = 180.0F;
            entity.f_20884_ = 180.0F;
            entity.f_20885_ = 180.0F;
            entity.f_20886_ = 180.0F;
        }

        // The push is matched by the pop below even when drawing fails, because the exception is
        // caught in between.
        poseStack.m_85836_();
        try {
            InventoryScreen.m_98850_(modelX, modelY + autoCenterYOffset + yOffset, renderScale, lookX, lookY, entity);
        } catch (Exception e) {
            // A model that fails to draw leaves the window empty rather than closing the menu.
        }
        poseStack.m_85849_();
    }

    /**
     * Panel for a familiar the player has not unlocked: the name, the unlock requirement in the
     * top box (the quest with its progress, or the XP cost) and the three slots as locked.
     */
    public void renderLockedFamiliarUI(PoseStack poseStack, int centerX, int centerY, ResourceLocation familiarId) {
        if (familiarId == null) {
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        UUID playerId = getPlayerId();

        // Everything up to the matching pop is drawn at PANEL_Z. No return may sit between this
        // push and the pop.
        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, PANEL_Z);

        renderFamiliarName(poseStack, centerX, centerY, familiarId);

        int boxX = centerX + FamiliarsMenuConfig.ABILITY_SLOT_X;
        int boxY = centerY + TOP_BOX_Y;

        String questId = null;
        int xpLevel = 0;
        // The unlock managers are asked first and the familiar cache only second. An empty quest
        // id counts as having no quest.
        FamiliarUnlockManager.UnlockRequirement requirement = getFamiliarRequirement(playerId, familiarId);
        if (requirement != null) {
            questId = requirement.requiredQuestId;
            xpLevel = requirement.getRequiredXpLevel();
        } else if (familiarCache != null && familiarCache.getFamiliar(familiarId) != null) {
            ClientFamiliarCache.FamiliarDisplayData displayData = familiarCache.getFamiliar(familiarId);
            questId = displayData.unlockQuestRequirement;
            xpLevel = displayData.unlockXpRequirement;
        }

        if (questId != null && !questId.isEmpty()) {
            renderQuestBox(poseStack, font, boxX, boxY, familiarId, questId,
                    FamiliarsMenuConfig.LOCKED_FAMILIAR_QUEST_TITLE_X, FamiliarsMenuConfig.LOCKED_FAMILIAR_QUEST_TITLE_Y,
                    FamiliarsMenuConfig.LOCKED_FAMILIAR_QUEST_DESCRIPTION_X, FamiliarsMenuConfig.LOCKED_FAMILIAR_QUEST_DESCRIPTION_Y,
                    FamiliarsMenuConfig.LOCKED_FAMILIAR_BOX_HEIGHT);
        } else {
            drawTitle(poseStack, boxX + FamiliarsMenuConfig.LOCKED_FAMILIAR_QUEST_TITLE_X,
                    boxY + FamiliarsMenuConfig.LOCKED_FAMILIAR_QUEST_TITLE_Y, new TextComponent("Locked"), 0xFF5555);
            // An XP cost of 0 or less counts as no cost, so a familiar with neither quest nor cost
            // shows "unknown".
            String hint = xpLevel > 0 ? "Unlock with " + xpLevel + " levels" : "Unlock requirements unknown";
            drawDescription(poseStack, boxX + FamiliarsMenuConfig.LOCKED_FAMILIAR_QUEST_DESCRIPTION_X,
                    boxY + FamiliarsMenuConfig.LOCKED_FAMILIAR_QUEST_DESCRIPTION_Y,
                    FamiliarsMenuConfig.LOCKED_FAMILIAR_BOX_HEIGHT - FamiliarsMenuConfig.LOCKED_FAMILIAR_QUEST_DESCRIPTION_Y,
                    new TextComponent(hint), LOCKED_TEXT_COLOR);
        }

        // Every slot of a locked familiar is locked, so each box shows what will unlock it.
        for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
            // false forces every slot to be drawn as locked, whatever the slot unlock data says.
            renderSlotBox(poseStack, font, centerX, centerY, familiarId, slotIndex, false);
        }

        poseStack.m_85849_();
    }

    /**
     * Panel for an unlocked familiar: the name, its description in the top box and the three
     * ability slots. An unlocked slot shows its ability; a locked slot shows its quest and
     * progress, or the XP cost when it has no quest.
     */
    public void renderUnlockedFamiliarUI(PoseStack poseStack, int centerX, int centerY, ResourceLocation familiarId,
                                         int screenWidth, int screenHeight, Font font) {
        if (familiarId == null) {
            return;
        }
        Font textFont = font != null ? font : Minecraft.m_91087_().f_91062_;
        UUID playerId = getPlayerId();

        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, PANEL_Z);

        renderFamiliarName(poseStack, centerX, centerY, familiarId);

        int boxX = centerX + FamiliarsMenuConfig.ABILITY_SLOT_X;
        int boxY = centerY + TOP_BOX_Y;

        FamiliarRegistryAPI.FamiliarData familiarData = getFamiliarData(familiarId);
        // A missing rarity falls back to COMMON, both here and in the name and star colours.
        FamiliarRarity rarity = familiarData != null && familiarData.getRarity() != null
                ? familiarData.getRarity() : FamiliarRarity.COMMON;
        drawTitle(poseStack, boxX + FamiliarsMenuConfig.LOCKED_FAMILIAR_QUEST_TITLE_X,
                boxY + FamiliarsMenuConfig.LOCKED_FAMILIAR_QUEST_TITLE_Y,
                new TextComponent(rarity.getDisplayName() + " Familiar"), rarity.getColor());

        String description = familiarData != null ? familiarData.getDescription() : null;
        if (description != null && !description.isEmpty()) {
            // The description may be a translation key or plain text; an unknown key shows as is.
            drawDescription(poseStack, boxX + FamiliarsMenuConfig.LOCKED_FAMILIAR_QUEST_DESCRIPTION_X,
                    boxY + FamiliarsMenuConfig.LOCKED_FAMILIAR_QUEST_DESCRIPTION_Y,
                    FamiliarsMenuConfig.LOCKED_FAMILIAR_BOX_HEIGHT - FamiliarsMenuConfig.LOCKED_FAMILIAR_QUEST_DESCRIPTION_Y,
                    new TranslatableComponent(description), FamiliarsMenuConfig.ABILITY_QUEST_DESCRIPTION_COLOR);
        }

        for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
            // With no player id, every slot is drawn as locked.
            boolean slotUnlocked = playerId != null
                    && AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(playerId, familiarId, slotIndex);
            renderSlotBox(poseStack, textFont, centerX, centerY, familiarId, slotIndex, slotUnlocked);
        }

        poseStack.m_85849_();
    }

    /**
     * Draws the large rarity frame; the forged creation screen's border does the same work.
     */
    public static void renderRarityBorder(PoseStack poseStack, int centerX, int centerY, int width, int height,
                                          FamiliarRarity rarity) {
        ForgedFamiliarCreationRenderHelper.renderRarityBorder(poseStack, centerX, centerY, width, height, rarity);
    }

    /**
     * Draws one star per rarity step (Common 1 to Mythic 7) in the rarity colour, centred under the
     * model near the bottom of the window.
     */
    public static void renderFamiliarStars(PoseStack poseStack, int centerX, int centerY, int width, int height,
                                           FamiliarRegistryAPI.FamiliarData familiarData) {
        if (familiarData == null) {
            return;
        }
        FamiliarRarity rarity = familiarData.getRarity() != null ? familiarData.getRarity() : FamiliarRarity.COMMON;
        Font font = Minecraft.m_91087_().f_91062_;

        StringBuilder stars = new StringBuilder();
        // Draws ordinal + 1 stars, so the count depends on the declared order of FamiliarRarity.
        for (int i = 0; i <= rarity.ordinal(); i++) {
            stars.append('\u2605');
        }
        String text = stars.toString();

        // 40 px above the bottom edge keeps the row inside the model area, above the Summon button.
        int starX = centerX - font.m_92895_(text) / 2;
        int starY = centerY + height / 2 - 40;

        poseStack.m_85836_();
        // The black copy is drawn 1 px down and right first, and the coloured text over it gives a
        // drop shadow.
        font.m_92883_(poseStack, text, starX + 1, starY + 1, 0x000000);
        font.m_92883_(poseStack, text, starX, starY, rarity.getColor());
        poseStack.m_85849_();
    }

    /**
     * Draws a small icon under the XP button of every slot that holds an ability, with a letter
     * for the ability's type: H hotkey, U ultimate, T ticking, P passive (potion), C custom. The icon is
     * greyed while the slot is locked.
     */
    public static void renderAbilityTypeIndicator(PoseStack poseStack, ResourceLocation familiarId, int centerX,
                                                  int centerY, int mouseX, int mouseY) {
        if (familiarId == null) {
            return;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        Player player = Minecraft.m_91087_().f_91074_;
        Map<String, String> abilities = AbilityActionManager.getInstance().getAbilitiesForFamiliar(familiarId);

        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, PANEL_Z);

        for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
            // The ability map is keyed "slot1" to "slot3". A missing key, or an ability without
            // @AbilityCategory, skips that slot's icon.
            String abilityId = abilities.get("slot" + (slotIndex + 1));
            AbilityType type = AbilityType.of(getAbilityCategory(abilityId));
            if (type == null) {
                continue;
            }

            // The icon is lit only when both the familiar and the slot are unlocked. Admin mode
            // does not override this, unlike the model.
            boolean unlocked = player != null
                    && FamiliarUnlockManager.getInstance().isFamiliarUnlocked(player.m_142081_(), familiarId)
                    && AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(player.m_142081_(), familiarId, slotIndex);

            int iconX = centerX + FamiliarsMenuConfig.XP_BUTTON_SHARED_X;
            int iconY = centerY + SLOT_Y_OFFSETS[slotIndex] + FamiliarsMenuConfig.ABILITY_TYPE_ICON_OFFSET_Y;
            int size = FamiliarsMenuConfig.ABILITY_TYPE_ICON_SIZE;
            // The hover test excludes the right and bottom edge. renderAbilityTypeTooltips uses
            // the same bounds, so highlight and tooltip always agree.
            boolean hovered = mouseX >= iconX && mouseX < iconX + size && mouseY >= iconY && mouseY < iconY + size;

            ResourceLocation texture;
            if (!unlocked) {
                // The locked texture wins over hover, so a locked icon never highlights.
                texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_off.png");
            } else if (hovered) {
                texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png");
            } else {
                texture = new ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
            }
            // The shader and texture must be set before the blit below, or it draws with whatever
            // was bound last.
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157456_(0, texture);
            GuiComponent.m_93133_(poseStack, iconX, iconY, 0, 0, size, size, size, size);

            // Centred on the icon's middle, shifted 1 px right. (size - 8) / 2 centres an 8 px
            // glyph, so a 12 px icon puts the letter 2 px down.
            GuiComponent.m_93208_(poseStack, font, type.letter, iconX + size / 2 + 1, iconY + (size - 8) / 2,
                    unlocked ? type.color : LOCKED_TEXT_COLOR);
        }

        poseStack.m_85849_();
    }

    /**
     * Shows the type of the ability under the mouse, drawn after the widgets so it stays on top.
     */
    public static void renderAbilityTypeTooltips(PoseStack poseStack, ResourceLocation familiarId, int centerX,
                                                 int centerY, int mouseX, int mouseY) {
        if (familiarId == null) {
            return;
        }
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) {
            return;
        }
        Map<String, String> abilities = AbilityActionManager.getInstance().getAbilitiesForFamiliar(familiarId);

        for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
            String abilityId = abilities.get("slot" + (slotIndex + 1));
            AbilityType type = AbilityType.of(getAbilityCategory(abilityId));
            if (type == null) {
                continue;
            }

            int iconX = centerX + FamiliarsMenuConfig.XP_BUTTON_SHARED_X;
            int iconY = centerY + SLOT_Y_OFFSETS[slotIndex] + FamiliarsMenuConfig.ABILITY_TYPE_ICON_OFFSET_Y;
            int size = FamiliarsMenuConfig.ABILITY_TYPE_ICON_SIZE;
            // This is the same hit box as in renderAbilityTypeIndicator.
            if (mouseX >= iconX && mouseX < iconX + size && mouseY >= iconY && mouseY < iconY + size) {
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(new TextComponent(type.displayName + " Ability").m_130938_(style -> style.m_178520_(type.color)));
                tooltip.add(new TextComponent(formatId(abilityId)).m_130938_(style -> style.m_178520_(FamiliarsMenuConfig.ABILITY_TITLE_COLOR)));
                tooltip.add(new TextComponent(type.hint).m_130938_(style -> style.m_178520_(LOCKED_TEXT_COLOR)));
                screen.m_96597_(poseStack, tooltip, mouseX, mouseY);
                // The icons do not overlap, so at most one tooltip is shown.
                return;
            }
        }
    }

    /**
     * Drops the cached text of every quest tied to the familiar (its unlock quest and slot
     * quests), so the next frame reads their metadata and progress again.
     */
    public void refreshAllQuestsForFamiliar(ResourceLocation familiarId) {
        if (familiarId == null) {
            return;
        }
        // Cache keys are familiarId + "|" + questId. Both refresh methods depend on that format.
        String prefix = familiarId + "|";
        questTextCache.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Drops the cached text of one quest for every familiar, called when its progress arrives.
     */
    public void refreshQuestMetadata(String questId) {
        if (questId == null) {
            return;
        }
        String suffix = "|" + questId;
        // A quest id is matched as the key's suffix, so every familiar's copy of the quest is
        // dropped.
        questTextCache.keySet().removeIf(key -> key.endsWith(suffix));
    }

    /**
     * Discards the preview entities and forgets the cached text. Called when the menu closes.
     */
    public void cleanup() {
        // Removing through the iterator lets each entity be discarded and dropped from the map in
        // one pass.
        Iterator<LivingEntity> iterator = previewEntities.values().iterator();
        while (iterator.hasNext()) {
            LivingEntity entity = iterator.next();
            if (entity != null) {
                entity.m_146870_();
            }
            iterator.remove();
        }
        // Clearing the failures lets those familiars be tried again the next time the menu is
        // used.
        failedPreviews.clear();
        questTextCache.clear();
        ForgedFamiliarCreationRenderHelper.clearEntityCache();
    }

    private LivingEntity getPreviewEntity(Player player, ResourceLocation familiarId) {
        LivingEntity cached = previewEntities.get(familiarId);
        // After a failed attempt this returns null without trying again, until cleanup clears
        // failedPreviews.
        if (cached != null || failedPreviews.contains(familiarId)) {
            return cached;
        }

        FamiliarRegistryAPI.FamiliarData familiarData = getFamiliarData(familiarId);
        // A missing familiar or entity type is not recorded as failed, so it is looked up again
        // every frame.
        if (familiarData == null || familiarData.entityType == null) {
            return null;
        }

        Level level = Minecraft.m_91087_().f_91073_;
        // Falls back to the player's own level when the client has no level loaded.
        if (level == null && player != null) {
            level = player.f_19853_;
        }
        if (level == null) {
            return null;
        }

        try {
            EntityType<?> entityType = familiarData.entityType.get();
            Entity entity = entityType.m_20615_(level);
            if (entity instanceof LivingEntity livingEntity) {
                if (livingEntity instanceof BaseFamiliarEntity familiar && player != null) {
                    // The owner is set only when the entity is created. A cached preview keeps the
                    // UUID of the first player it was made for.
                    familiar.setFamOwnerUUID(player.m_142081_());
                }
                previewEntities.put(familiarId, livingEntity);
                return livingEntity;
            }
            // An entity that is not living cannot be previewed. It is discarded and the familiar
            // is recorded as failed below.
            if (entity != null) {
                entity.m_146870_();
            }
        } catch (Exception e) {
            // Only the message is printed, without the stack trace.
            System.err.println("[FamiliarsMenuRenderMethods] Could not create preview entity for " + familiarId + ": " + e.getMessage());
        }
        failedPreviews.add(familiarId);
        return null;
    }

    private void renderFamiliarName(PoseStack poseStack, int centerX, int centerY, ResourceLocation familiarId) {
        FamiliarRegistryAPI.FamiliarData familiarData = getFamiliarData(familiarId);
        String displayName = familiarData != null && familiarData.getDisplayName() != null
                ? familiarData.getDisplayName() : familiarId.m_135815_();
        FamiliarRarity rarity = familiarData != null && familiarData.getRarity() != null
                ? familiarData.getRarity() : FamiliarRarity.COMMON;

        // The name sits in the top row of the centre window, between the sound and HUD buttons.
        String name = new TranslatableComponent(displayName).getString();
        // A 120 by 12 px box, 111 px above the centre.
        FamiliarsMenuDrawTextMethods.drawStylizedText(poseStack, name, centerX, centerY - 111, 120, 12,
                rarity.getColor(), 0x000000, 1.0F);
    }

    private void renderSlotBox(PoseStack poseStack, Font font, int centerX, int centerY, ResourceLocation familiarId,
                               int slotIndex, boolean slotUnlocked) {
        int boxX = centerX + FamiliarsMenuConfig.ABILITY_SLOT_X;
        int boxY = centerY + SLOT_Y_OFFSETS[slotIndex];
        int titleX = boxX + FamiliarsMenuConfig.ABILITY_QUEST_TITLE_X;
        int titleY = boxY + FamiliarsMenuConfig.ABILITY_QUEST_TITLE1_Y;
        int descriptionX = boxX + FamiliarsMenuConfig.ABILITY_QUEST_DESCRIPTION_X;
        int descriptionY = boxY + FamiliarsMenuConfig.ABILITY_QUEST_DESCRIPTION1_Y;
        // Leaves a 2 px margin above the bottom edge of the slot box.
        int descriptionHeight = FamiliarsMenuConfig.ABILITY_SLOT_HEIGHT - FamiliarsMenuConfig.ABILITY_QUEST_DESCRIPTION1_Y - 2;

        // A slot with no entry gives null, which counts as having no ability.
        String abilityId = AbilityActionManager.getInstance().getAbilitiesForFamiliar(familiarId).get("slot" + (slotIndex + 1));
        boolean hasAbility = abilityId != null && !abilityId.isEmpty();

        if (slotUnlocked) {
            if (!hasAbility) {
                drawTitle(poseStack, titleX, titleY, new TextComponent("Empty Slot"), LOCKED_TEXT_COLOR);
                return;
            }
            drawTitle(poseStack, titleX, titleY, new TextComponent(formatId(abilityId)), FamiliarsMenuConfig.ABILITY_TITLE_COLOR);
            AbilityMetadata metadata = getAbilityMetadata(abilityId);
            String effect = formatAbilityEffect(metadata);
            if (!effect.isEmpty()) {
                drawDescription(poseStack, descriptionX, descriptionY, descriptionHeight, new TextComponent(effect),
                        metadata.getColor());
            }
            return;
        }

        // A locked slot shows the quest that unlocks it, or else its XP cost.
        String questId = null;
        int xpLevel = 0;
        // Lookup order: server template, then the player's own entry, then the familiar cache.
        AbilitySlotUnlockManager.UnlockRequirement requirement = getSlotRequirement(getPlayerId(), familiarId, slotIndex);
        if (requirement != null) {
            questId = requirement.questId;
            xpLevel = requirement.xpLevel;
        } else if (familiarCache != null && familiarCache.getFamiliar(familiarId) != null) {
            ClientFamiliarCache.FamiliarDisplayData displayData = familiarCache.getFamiliar(familiarId);
            switch (slotIndex) {
                case 0 -> {
                    questId = displayData.slot1QuestRequirement;
                    xpLevel = displayData.slot1XpRequirement;
                }
                case 1 -> {
                    questId = displayData.slot2QuestRequirement;
                    xpLevel = displayData.slot2XpRequirement;
                }
                // default covers index 2, and also any higher index.
                default -> {
                    questId = displayData.slot3QuestRequirement;
                    xpLevel = displayData.slot3XpRequirement;
                }
            }
        }

        if (questId != null && !questId.isEmpty()) {
            renderQuestBox(poseStack, font, boxX, boxY, familiarId, questId,
                    FamiliarsMenuConfig.ABILITY_QUEST_TITLE_X, FamiliarsMenuConfig.ABILITY_QUEST_TITLE1_Y,
                    FamiliarsMenuConfig.ABILITY_QUEST_DESCRIPTION_X, FamiliarsMenuConfig.ABILITY_QUEST_DESCRIPTION1_Y,
                    FamiliarsMenuConfig.ABILITY_SLOT_HEIGHT);
            return;
        }

        // A locked slot with no quest still names its ability, but in grey.
        String title = hasAbility ? formatId(abilityId) : "Empty Slot";
        drawTitle(poseStack, titleX, titleY, new TextComponent(title), LOCKED_TEXT_COLOR);
        String hint = xpLevel > 0 ? "Locked - unlock with " + xpLevel + " levels" : "Locked";
        drawDescription(poseStack, descriptionX, descriptionY, descriptionHeight, new TextComponent(hint), LOCKED_TEXT_COLOR);
    }

    /**
     * Quest title, goal and progress inside a box, with a thin progress bar along its bottom when
     * the quest has a target.
     */
    private void renderQuestBox(PoseStack poseStack, Font font, int boxX, int boxY, ResourceLocation familiarId,
                                String questId, int titleOffsetX, int titleOffsetY, int descriptionOffsetX,
                                int descriptionOffsetY, int boxHeight) {
        QuestText text = getQuestText(familiarId, questId);

        drawTitle(poseStack, boxX + titleOffsetX, boxY + titleOffsetY, new TextComponent(text.title), text.color);

        // The last 12 px of the box hold the progress line and bar.
        int descriptionHeight = boxHeight - descriptionOffsetY - 12;
        if (text.description != null && !text.description.isEmpty()) {
            drawDescription(poseStack, boxX + descriptionOffsetX, boxY + descriptionOffsetY, descriptionHeight,
                    new TextComponent(text.description), FamiliarsMenuConfig.ABILITY_QUEST_DESCRIPTION_COLOR);
        }

        // The progress line starts 11 px above the bottom. The 2 px bar starts 3 px above it, so
        // it ends 1 px inside the box.
        int progressY = boxY + boxHeight - 11;
        if (text.progressLine != null && !text.progressLine.isEmpty()) {
            float progressScale = 0.75F;
            poseStack.m_85836_();
            // Translating before scaling keeps the position in unscaled pixels; only the text
            // shrinks to 0.75.
            poseStack.m_85837_(boxX + descriptionOffsetX, progressY, 0);
            poseStack.m_85841_(progressScale, progressScale, progressScale);
            font.m_92883_(poseStack, text.progressLine, 0.0F, 0.0F, text.completed ? COMPLETED_COLOR : 0xFFFFFF);
            poseStack.m_85849_();
        }

        if (text.target > 0) {
            int barX = boxX + descriptionOffsetX;
            int barY = boxY + boxHeight - 3;
            // For example progress 3 of 10 over a 104 px bar fills 31 px.
            int filled = (int) (TEXT_WIDTH * Math.min(1.0F, Math.max(0.0F, (float) text.progress / text.target)));
            // The dark background is always drawn full width, and the fill goes on top of it.
            GuiComponent.m_93172_(poseStack, barX, barY, barX + TEXT_WIDTH, barY + 2, 0xFF333333);
            if (filled > 0) {
                GuiComponent.m_93172_(poseStack, barX, barY, barX + filled, barY + 2,
                        text.completed ? 0xFF55FF55 : 0xFF000000 | text.color);
            }
        }
    }

    private QuestText getQuestText(ResourceLocation familiarId, String questId) {
        // Progress and completion are read every frame. The cache only saves rebuilding the text.
        int progress = ClientQuestProgressHandler.getProgress(familiarId, questId);
        boolean completed = ClientQuestProgressHandler.isQuestCompleted(questId, familiarId);
        String key = familiarId + "|" + questId;

        QuestText cached = questTextCache.get(key);
        // The cached text is reused only while progress and completion are unchanged. Changed
        // metadata is picked up only after a refresh method drops the entry.
        if (cached != null && cached.progress == progress && cached.completed == completed) {
            return cached;
        }

        QuestMetadata metadata = ClientQuestMetadataHandler.getQuestMetadata(questId);
        // The copy synced to the client is preferred; the local registry is the fallback.
        if (metadata == null) {
            metadata = QuestActionManager.getInstance().getQuestMetadata(questId);
        }
        QuestText text = new QuestText(questId, metadata, progress, completed);
        questTextCache.put(key, text);
        return text;
    }

    private UUID getPlayerId() {
        Player viewer = this.player != null ? this.player : Minecraft.m_91087_().f_91074_;
        return viewer != null ? viewer.m_142081_() : null;
    }

    private FamiliarRegistryAPI.FamiliarData getFamiliarData(ResourceLocation familiarId) {
        if (familiarCache != null) {
            ClientFamiliarCache.FamiliarDisplayData displayData = familiarCache.getFamiliar(familiarId);
            if (displayData != null) {
                // A new FamiliarData is built on every call, and this is called several times per
                // frame for the same familiar.
                return new FamiliarRegistryAPI.FamiliarData(
                        displayData.entityType,
                        displayData.displayName,
                        displayData.rarity,
                        displayData.scale,
                        displayData.yOffset,
                        displayData.packName,
                        displayData.menuSkins,
                        displayData.description
                );
            }
        }
        return FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);
    }

    private int getFamiliarYOffset(ResourceLocation familiarId) {
        FamiliarRegistryAPI.FamiliarData familiarData = getFamiliarData(familiarId);
        return familiarData != null ? familiarData.getYOffset() : 0;
    }

    private static FamiliarUnlockManager.UnlockRequirement getFamiliarRequirement(UUID playerId, ResourceLocation familiarId) {
        // The server template's cost comes first, as the XP button and the server read it
        FamiliarUnlockManager.UnlockRequirement requirement = FamiliarUnlockManager.getInstance().getUnlockRequirement(SERVER_TEMPLATE_UUID, familiarId);
        // The player's own entry is read only when the server template has none.
        if (requirement == null && playerId != null) {
            requirement = FamiliarUnlockManager.getInstance().getUnlockRequirement(playerId, familiarId);
        }
        return requirement;
    }

    /**
     * Slot requirements are keyed "<path>_slotN" with N from 1, for example mod:fox_slot1.
     */
    private static AbilitySlotUnlockManager.UnlockRequirement getSlotRequirement(UUID playerId, ResourceLocation familiarId,
                                                                                int slotIndex) {
        ResourceLocation slotKey = new ResourceLocation(familiarId.m_135827_(),
                familiarId.m_135815_() + "_slot" + (slotIndex + 1));
        AbilitySlotUnlockManager.UnlockRequirement requirement = AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(SERVER_TEMPLATE_UUID, slotKey);
        if (requirement == null && playerId != null) {
            requirement = AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(playerId, slotKey);
        }
        return requirement;
    }

    /**
     * The registered metadata (with its annotations) when this side has it, else the copy synced
     * from the server.
     */
    private static AbilityMetadata getAbilityMetadata(String abilityId) {
        if (abilityId == null || abilityId.isEmpty()) {
            return null;
        }
        AbilityMetadata metadata = AbilityActionManager.getInstance().getAbilityMetadata(abilityId);
        return metadata != null ? metadata : ClientAbilityMetadataHandler.getAbilityMetadata(abilityId);
    }

    /**
     * The @AbilityCategory value, or null when only a synced copy without annotations is known.
     */
    private static String getAbilityCategory(String abilityId) {
        AbilityMetadata metadata = getAbilityMetadata(abilityId);
        if (metadata == null || metadata.getCategoryAnnotation() == null) {
            return null;
        }
        return metadata.getCategoryAnnotation().value();
    }

    /**
     * Builds the effect line from @AbilityFormat: a "#" in the text is replaced by the number,
     * otherwise the number goes before the text, or after it when stringFirst is set. For example
     * "Heal #" with 4 gives "Heal 4".
     */
    public static String formatAbilityEffect(AbilityMetadata metadata) {
        if (metadata == null) {
            return "";
        }
        String text = metadata.getTargetString();
        // The "empty" marker counts as no text.
        if (text == null || text.equals("empty")) {
            text = "";
        }
        int number = metadata.getTargetInt();
        // A negative number means the ability has no number, so the text is returned alone,
        // possibly "".
        if (number < 0) {
            return text;
        }
        if (text.contains("#")) {
            // Every "#" is replaced, not only the first.
            return text.replace("#", String.valueOf(number));
        }
        if (text.isEmpty()) {
            return String.valueOf(number);
        }
        // For example, "Speed" with 2 gives "2 Speed", or "Speed 2" when stringFirst is set.
        return metadata.isStringFirst() ? text + " " + number : number + " " + text;
    }

    private static void drawTitle(PoseStack poseStack, int x, int y, Component text, int color) {
        FamiliarsMenuDrawTextMethods.drawScaledTextToFitBox(poseStack, text, x, y, TEXT_WIDTH, 9, 1.0F, color);
    }

    private static void drawDescription(PoseStack poseStack, int x, int y, int height, Component text, int color) {
        FamiliarsMenuDrawTextMethods.drawWrappedDescriptionText(poseStack, text, x, y, TEXT_WIDTH, height, color);
    }

    /**
     * Turns a method-style id into words: "collectFlowers" and "collect_flowers" both give
     * "Collect Flowers". A namespace before ":" is dropped.
     */
    public static String formatId(String id) {
        if (id == null || id.isEmpty()) {
            return "";
        }
        // Only the text after the first ':' is kept.
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        // Splits only where a lower-case letter or digit meets an upper-case one, so "giveXPBoost"
        // becomes "give XPBoost".
        String spaced = path.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' ').trim();
        StringBuilder formatted = new StringBuilder();
        for (String word : spaced.split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (formatted.length() > 0) {
                formatted.append(' ');
            }
            formatted.append(Character.toUpperCase(word.charAt(0)));
            // The rest of each word is lowercased, so "give XPBoost" ends up as "Give Xpboost".
            formatted.append(word.substring(1).toLowerCase());
        }
        return formatted.toString();
    }

    /**
     * The ability types the indicator knows, by @AbilityCategory value.
     */
    private enum AbilityType {
        HOTKEY("hotkey", "H", "Hotkey", 0x55FFFF, "Use it with the Hotkey Ability key"),
        ULTIMATE("ultimate", "U", "Ultimate", 0xFF55FF, "Use it with the Ultimate Ability key"),
        TICKING("ticking", "T", "Ticking", 0xFFFF55, "Works every tick while summoned"),
        POTION("potion", "P", "Passive", 0x55FF55, "Always active while summoned"),
        CUSTOM("custom", "C", "Custom", 0xFFAA00, "A special effect while summoned");

        private final String category;
        private final String letter;
        private final String displayName;
        private final int color;
        private final String hint;

        AbilityType(String category, String letter, String displayName, int color, String hint) {
            this.category = category;
            this.letter = letter;
            this.displayName = displayName;
            this.color = color;
            this.hint = hint;
        }

        /**
         * The match is exact and case-sensitive. An unknown category gives null, and no icon or
         * tooltip is shown.
         */
        private static AbilityType of(String category) {
            if (category == null) {
                return null;
            }
            for (AbilityType type : values()) {
                if (type.category.equals(category)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The text shown for one quest of one familiar, built from the quest's metadata and the
     * client's progress. The display flags of @QuestProgress decide the layout: IntxInt_String
     * gives "7/25 Poppy", String_IntxInt gives "Poppy 7/25", and otherwise the goal is the
     * description with "Progress: 7/25" under it.
     */
    private static class QuestText {
        private final String title;
        private final int color;
        private final String description;
        private final String progressLine;
        private final int progress;
        private final int target;
        private final boolean completed;

        private QuestText(String questId, QuestMetadata metadata, int progress, boolean completed) {
            this.progress = progress;
            this.title = formatId(questId);
            this.color = metadata != null ? metadata.getColor() : FamiliarsMenuConfig.ABILITY_TITLE_COLOR;
            // -1 when no metadata is known, which gives no bar and a plain count.
            this.target = metadata != null ? metadata.getTargetInt() : -1;

            String goal = metadata != null ? metadata.getTargetString() : "";
            if (goal == null || goal.equals("empty")) {
                goal = "";
            }
            // A quest counts as done when it is marked complete or the progress reaches a target.
            this.completed = completed || (target > 0 && progress >= target);

            // Progress 7 with target 25 gives "7/25"; with no target it gives "7".
            String count = target > 0 ? progress + "/" + target : String.valueOf(progress);
            // With no target and progress 0, the default layout shows no progress line.
            boolean showCount = target > 0 || progress > 0;

            // Completion overrides the display flags, so a finished quest always shows
            // "Completed!".
            if (this.completed) {
                this.description = goal;
                this.progressLine = "Completed!";
            } else if (metadata != null && metadata.isIntxInt_String()) {
                this.description = "";
                // trim drops the trailing space when there is no goal, leaving just "7/25".
                this.progressLine = (count + " " + goal).trim();
            } else if (metadata != null && metadata.isString_IntxInt()) {
                this.description = "";
                this.progressLine = (goal + " " + count).trim();
            } else {
                this.description = goal;
                this.progressLine = showCount ? "Progress: " + count : "";
            }
        }
    }
}
